/*
 * Configures a supported Wi-Fi device onto the phone's network with ESPTouch, then binds it to the
 * logged-in user's account. The intent's uuid picks the product model, and only one model is
 * accepted. On start, an EsptouchTask runs on an IO thread; the first successful result passes the
 * device address and BSSID to WifiDeviceBindObservable. bindStatusHelper follows progress: this
 * activity posts ack, done or timeout to it and receives onProgress, onFailed and onSuccess as its
 * listener to update the screen. A connectivity receiver keeps the SSID field filled, and
 * onDestroy unregisters it, stops the helper and disposes both subscriptions.
 */
package rsd.ui.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.device.BaseResponseException;
import rsd.device.BindException;
import rsd.device.WifiDeviceBindObservable;
import rsd.device.bind.WifiDeviceUdpBindResponse;
import rsd.version.ProductModel;
import rsd.ui.App;

public class RsdWifiEspBindActivity extends BindBaseActivity implements SmartLinkerManager.SmartLinkerListener {

    /**
     * Launches for a result; RESULT_OK is only set when the user taps the button shown after a
     * successful bind.
     */
    public static void start(Activity activity, String uuid, int requestCode) {
        Intent intent = new Intent(activity, RsdWifiEspBindActivity.class);

        intent.putExtra("uuid", uuid);

        activity.startActivityForResult(intent, requestCode);

    }

    /**
     * Also used as the model code for ProductModel.fromModelCode and sent in the bind request.
     */
    public String uuid;
    public ProductModel deviceType;
    EditText ssidEdit;
    EditText pwdEdit;
    View progressLayout;
    TextView okView;
    TextView progressValue;
    ProgressBar progressBar;
    TextView alertView;
    /**
     * Used here only to read the BSSID of the network the phone is on.
     */
    com.espressif.iot.esptouch.util.EspWifiAdminSimple smartConfigHelper;
    SmartLinkerManager bindStatusHelper;


    /**
     * Any false return makes onCreate finish the activity: missing intent, extras or uuid, or a
     * model other than the supported one.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        uuid = bundle.getString("uuid");
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        deviceType = ProductModel.fromModelCode(uuid);

        return isSupportedDevice(deviceType);
    }

    private boolean isSupportedDevice(ProductModel deviceType) {
        return deviceType == ProductModel.ATARW1A2;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!parseIntent()) {
            finish();
            return;
        }

        setContentView(R.layout.rsd_xiaofei_smartconfig);

        // Views are bound before the receiver is registered because onReceive writes into
        // ssidEdit.
        initViews();

        smartConfigHelper = new com.espressif.iot.esptouch.util.EspWifiAdminSimple(this);
        bindStatusHelper = SmartLinkerManager.create();

        bindStatusHelper.setListener(this);

        registerWifiReceiver();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop network events, stop the progress helper, then dispose the ESPTouch
        // and bind work so no callback reaches the destroyed screen.
        unregisterWifiReceiver();

        if (bindStatusHelper != null) {
            bindStatusHelper.stop();
        }

        cancelEsptouch();
        cancelBind();

        super.onDestroy();
    }

    /* 动态注册监听网络状态的广播 */
    private BroadcastReceiver wifiReceiver;

    private void registerWifiReceiver() {

        try {
            wifiReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on each connectivity change and overwrites whatever the user typed in
                    // the SSID field.
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                    NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null && mWifi.isConnected()) {
                        String ssid = getWifiSsid();
                        ssidEdit.setText(ssid);
                        // Puts the cursor at the end of the filled-in SSID.
                        ssidEdit.setSelection(ssid.length());
                    } else {
                        ssidEdit.setText("无Wifi连接");
                    }
                }
            };
            //注册广播
            registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            // A registration failure is only logged; the SSID field then stays as the user types
            // it.
            e.printStackTrace();
        }

    }

    private void unregisterWifiReceiver() {
        try {
            if (wifiReceiver != null) {
                //注销广播
                unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        } catch (Exception e) {
            // Unregister errors are only logged so teardown carries on.
            e.printStackTrace();
        }
    }

    private void initViews() {
        ssidEdit = findViewById(R.id.ssidEt);
        pwdEdit = findViewById(R.id.pwdEt);

        progressLayout = findViewById(R.id.progressLayout);
        alertView = findViewById(R.id.bind_alertTV);
        okView = findViewById(R.id.ok);
        progressValue = findViewById(R.id.progess_value);
        progressBar = findViewById(R.id.progessBar);

        findViewById(R.id.startBtn).setOnClickListener(v -> onStartClick(v));
    }

    /**
     * Only errors thrown while setting up the task land in this catch and show the retry toast
     * without the progress view; failures of the running task arrive later through
     * onEsptouchError.
     */
    private void onStartClick(View view) {
        hideSoftInput();

        String ssid = ssidEdit.getText().toString();
        String pwd = pwdEdit.getText().toString();

        try {
            startEsptouch(ssid, pwd);
        } catch (Exception e) {

            showShortToastRes(R.string.hiflying_smartlinker_retry);

            return;
        }

        showProgress();

    }

    /**
     * Starts the helper and resets the progress view to 0% with the guide text, hiding the button
     * until a final state.
     */
    private void showProgress() {
        bindStatusHelper.start();
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressValue.setText("0%");
        alertView.setText(R.string.setnet_guide);
        alertView.setTextColor(Color.WHITE);
        okView.setVisibility(View.GONE);
        okView.setOnClickListener(null);
    }

    private io.reactivex.disposables.Disposable esptouchSubscription;

    private void cancelEsptouch() {
        if (esptouchSubscription != null && !esptouchSubscription.isDisposed()) {
            esptouchSubscription.dispose();
            esptouchSubscription = null;
        }
    }

    private void startEsptouch(String ssid, String pwd) {

        // The BSSID is read on the calling thread before the work moves to the IO scheduler.
        final String mac = smartConfigHelper.getWifiConnectedBssid();

        // Disposing a previous run also interrupts its task through doOnDispose.
        cancelEsptouch();

        // take(1) keeps only the first value, so whichever path emits first wins: the per-device
        // listener or the end of executeForResults. Disposal interrupts the running task.
        esptouchSubscription =
                Observable.create((ObservableEmitter<IEsptouchResult> emitter) -> runEsptouch(ssid, mac, pwd, emitter))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .take(1L)
                        .doOnDispose(() -> interruptEsptouch())
                        .subscribe(next -> onEsptouchNext(next),
                                throwable -> onEsptouchError(throwable));
    }

    /**
     * Runs on an IO thread and blocks in executeForResults, which asks for up to five device
     * results.
     */
    private void runEsptouch(String ssid, String mac, String pwd, ObservableEmitter<IEsptouchResult> emitter) throws Exception {
        try {
            if (espTask != null) {
                espTask.interrupt();
            }
        } catch (Throwable th) {
        }

        espTask = new EsptouchTask(ssid, mac, pwd, false, this);
        // The listener may report a device before executeForResults returns, which lets a success
        // end the wait early.
        espTask.setEsptouchListener(result -> onEsptouchResult(emitter, result));

        try {
            List<IEsptouchResult> resultList = espTask.executeForResults(5);
            Log.e(TAG, "resultList:" + resultList);

            // Whichever path is taken, a run without a successful result ends in showTimeout.
            emitter.onNext(resultList != null && !resultList.isEmpty() ? resultList.get(0) : null);

            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Unsuccessful results are ignored; a successful one is emitted, the task is interrupted so
     * the blocking call returns, and the stream completes.
     */
    private void onEsptouchResult(ObservableEmitter<IEsptouchResult> emitter, IEsptouchResult result) {
        Log.e(TAG, "result Listener:" + result);
        if (emitter.isDisposed()) {
            return;
        }

        if (null != result && result.isSuc()) {
            emitter.onNext(result);

            try {
                espTask.interrupt();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            emitter.onComplete();
        }
    }

    /**
     * Shared between the IO thread running the task and the dispose path that interrupts it.
     */
    private EsptouchTask espTask;

    /**
     * Called on dispose; any error while interrupting is swallowed so disposal cannot fail.
     */
    private void interruptEsptouch() throws Exception {
        try {
            if (espTask != null) {
                espTask.interrupt();
            }
            System.out.println("BindDeviceWifiSmartlinkActivity.startEsptouch##interrupt");
        } catch (Throwable th) {
        }
    }

    /**
     * A success first posts the ack to the progress helper, then starts the account bind with the
     * device address and its BSSID as the bind key.
     */
    private void onEsptouchNext(IEsptouchResult result) throws Exception {
        Log.e(TAG, "onNext result:" + result);
        if (null != result && result.isSuc()) {
            // A result with no InetAddress passes a null host address on to the bind step.
            String hostAddress = result.getInetAddress() == null ? null : result.getInetAddress().getHostAddress();

            Log.e(TAG, "onNext result hostAddress:" + hostAddress);

            bindStatusHelper.postAck();

            startSmartLink(hostAddress, result.getBssid());

            return;
        }

        showTimeout();

    }

    private void onEsptouchError(Throwable throwable) throws Exception {
        Log.e(TAG, "onError", throwable);

        showTimeout();
    }

    private void cancelBind() {
        if (smartLinkSubscription != null && !smartLinkSubscription.isDisposed()) {
            smartLinkSubscription.dispose();
            smartLinkSubscription = null;
        }
    }

    private io.reactivex.disposables.Disposable smartLinkSubscription;

    /**
     * Without a token or uuid the bind is not attempted; the helper gets a timeout and the failure
     * alert is shown.
     */
    private void startSmartLink(String esptouchHostAddress, String bindKey) {
        final String token = App.instance.getToken();
        final int userId = App.instance.getUserId();

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uuid)) {
            Log.i("startSmartLinker", "TextUtils.isEmpty(rsdToken) || TextUtils.isEmpty(uuid)");
            bindStatusHelper.postTimeout();

            showAlert(R.string.hiflying_smartlinker_bind_failure);

            return;
        }

        // The port comes from the system property rsd.bind.port, falling back to 38899 when it is
        // unset.
        smartLinkSubscription = Observable.create(new WifiDeviceBindObservable(
                App.instance.getHttpApi(),
                esptouchHostAddress, Integer.getInteger("rsd.bind.port", 38899), uuid, bindKey,
                token, userId
        )).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onBindSuccess(response),
                        throwable -> onBindError(throwable));
    }

    /**
     * Only reports completion to the helper; the success screen is drawn from the onSuccess
     * listener callback.
     */
    private void onBindSuccess(WifiDeviceUdpBindResponse response) throws Exception {
        Log.i("startSmartLinker", "设备绑定成功");
        bindStatusHelper.postDone();
        Log.e(TAG, Thread.currentThread().getName() + "onNext");
    }

    /**
     * Every bind error posts a timeout and shows the failure alert; the error text is also
     * toasted, but only for BindException or BaseResponseException with a non-empty message.
     */
    private void onBindError(Throwable throwable) throws Exception {
        bindStatusHelper.postTimeout();

        Log.i("startSmartLinker", "设备绑定失败");

        showAlert(R.string.hiflying_smartlinker_bind_failure);

        Log.e(TAG, Thread.currentThread().getName() + "onError", throwable);

        if (throwable instanceof BindException || throwable instanceof BaseResponseException) {
            String errMsg = throwable.getMessage();
            if (!TextUtils.isEmpty(errMsg)) {
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used for both an ESPTouch error and a run with no successful result.
     */
    private void showTimeout() {
        showAlert(R.string.hiflying_smartlinker_timeout);
        bindStatusHelper.postTimeout();
    }

    private static final String TAG = "BaseActivity";

    /**
     * Both fields lose focus and the keyboard is hidden with the password field's window token,
     * which serves for both fields in the same window.
     */
    public void hideSoftInput() {
        EditText tokenView = pwdEdit;
        if (ssidEdit.hasFocus()) {
            ssidEdit.clearFocus();
        }
        if (pwdEdit.hasFocus()) {
            pwdEdit.clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tokenView.getWindowToken(), 0);
    }


    /**
     * Listener callback from bindStatusHelper with the percentage to show.
     */
    @Override
    public void onProgress(int progress) {
        if (null != progressBar) {
            progressBar.setProgress(progress);
        }
        progressValue.setText(progress + "%");
    }

    /**
     * Shows the button, which on click returns the screen to its starting state so the user can
     * retry.
     */
    @Override
    public void onFailed() {
        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener(v -> onCancelClick(v));
    }

    /**
     * The progress layout becomes INVISIBLE, keeping its space, and the texts and bar are reset to
     * their start values.
     */
    private void onCancelClick(View view){

        okView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        progressValue.setText("0%");
        alertView.setText(R.string.setnet_guide);
        alertView.setTextColor(Color.WHITE);
        okView.setVisibility(View.GONE);
        okView.setOnClickListener(null);

    }

    /**
     * Asks the central screen to reload its device list, shows 100%, and points the button at
     * onDoneClick.
     */
    @Override
    public void onSuccess() {
        CenterActivity.reloadDeviceList();
        progressBar.setProgress(100);
        progressValue.setText("100%");
        showAlert(R.string.hiflying_smartlinker_bind_success);
        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener((v) -> {
            onDoneClick(v);
        });
    }

    private void onDoneClick(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Uses a colored text that showProgress and onCancelClick set back to white.
     */
    public void showAlert(int resId) {
        alertView.setText(resId);
        alertView.setTextColor(Color.rgb(17, 168, 201));
    }
}
