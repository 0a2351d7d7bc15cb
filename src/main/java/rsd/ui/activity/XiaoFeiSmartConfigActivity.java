/*
 * Runs a network setup and binding flow for a device from one screen. Pressing start sends the
 * entered network name and password from a background ConfigThread through Neeze, while
 * UdpListener waits for the device to answer over UDP. A valid answer stops both, checks who
 * administers the device, and opens XiaoFeiWebActivity. Its result comes back through
 * onActivityResult, which checks the admin again, then activates and binds the device in that
 * order. Each step reports through the SmartLinkerManager stored in controller, and all background
 * work is cancelled in onDestroy.
 */
package rsd.ui.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.broadcom.neeze.Neeze;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.cache.api.DeviceApi;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.brarevo.http.entity.DeviceAdminRequest;
import com.brarevo.http.entity.DeviceAdminResponse;
import com.brarevo.http.entity.PadDeviceBindResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.xiaofei.entity.XiaoFeiSmartConfigInfo;

/**
 * The onProgress, onFailed and onSuccess callbacks come from the SmartLinkerManager that registers
 * this activity as its listener in onCreate.
 */
public class XiaoFeiSmartConfigActivity extends BindBaseActivity implements SmartLinkerManager.SmartLinkerListener{
    EditText ssidInput;
    EditText pwdInput;
    View progressLayout;
    ProgressBar progressBar;
    TextView progressValue;
    TextView alertText;
    TextView okView;
    SmartLinkerManager controller;

    /**
     * Only one sender thread is tracked at a time; startConfig flags any earlier one to stop
     * before it replaces it.
     */
    private ConfigThread configThread;
    /**
     * Each Disposable below guards one asynchronous stage, so a stage can be cancelled and
     * restarted without leaving an earlier request alive.
     */
    private Disposable udpSubscription;
    private Disposable adminSubscription;
    private Disposable activateSubscription;
    private Disposable bindSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_xiaofei_smartconfig);

        // The receiver fills ssidInput from its first callback, so initViews must have run before
        // any broadcast reaches it on the main thread.
        registerNetworkReceiver();
        initViews();

        controller = SmartLinkerManager.create();
        controller.setListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops connectivity callbacks from writing into the views while the
        // rest of the teardown runs.
        unregisterNetworkReceiver();
        controller.stop();
        // Stops the sender loop and disposes the UDP listener, which also lets listen leave its
        // loop and close its channel and selector.
        stopConfiguring();
        // Disposing the pending admin, activate and bind requests keeps their main-thread
        // callbacks from reaching an activity that has been destroyed.
        cancelAdminQuery();
        cancelActivate();
        cancelBind();
        super.onDestroy();
    }

    private void initViews() {
        ssidInput = findViewById(R.id.ssidEt);
        pwdInput = findViewById(R.id.pwdEt);
        progressLayout = findViewById(R.id.progressLayout);
        alertText = findViewById(R.id.bind_alertTV);
        okView = findViewById(R.id.ok);
        progressValue = findViewById(R.id.progess_value);
        progressBar = findViewById(R.id.progessBar);

        findViewById(R.id.startBtn).setOnClickListener(this::onStartClicked);
        findViewById(R.id.hasWifiBtn).setOnClickListener(this::onNoEncryptionClicked);
    }

    private void onStartClicked(View view) {
        String ssid = ssidInput.getText().toString();
        String pwd = pwdInput.getText().toString();

        hideSoftInput();

        // The "_Bb_" prefix is added here, so the sender receives the prefixed name rather than
        // the raw text from the field.
        startConfig("_Bb_" + ssid, pwd);
        showConfiguring();
    }

    private void onNoEncryptionClicked(View view) {
        hideSoftInput();

        // This button ignores both input fields and always sends the fixed "_XF_NO_encryption"
        // name with an empty password.
        startConfig("_XF_NO_encryption", "");
        showConfiguring();
    }

    public void hideSoftInput() {
        // Clearing focus from the password field first means it no longer holds the keyboard when
        // the window token is used to hide it.
        if (pwdInput.hasFocus()) {
            pwdInput.clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pwdInput.getWindowToken(),0);
    }

    private void showConfiguring() {
        // Starting the controller here is what drives the later onProgress, onFailed and onSuccess
        // callbacks for this attempt.
        controller.start();
        progressLayout.setVisibility(View.VISIBLE);

        progressBar.setProgress(0);
        progressValue.setText("0%");

        alertText.setText(R.string.setnet_guide);
        alertText.setTextColor(Color.WHITE);
        okView.setVisibility(View.GONE);
        // Removing the listener keeps a hidden OK view from firing a retry or done action left
        // over from an earlier attempt.
        okView.setOnClickListener(null);
    }

    private void stopConfiguring() {
        if (configThread != null) {
            // The flag is volatile, so the sender thread sees it and returns after its current
            // send; the thread is never interrupted or joined.
            configThread.stopped = true;
            configThread = null;
        }

        // The reference is cleared only after a real dispose; an already disposed subscription is
        // left in the field, and startConfig treats that as absent.
        if (udpSubscription != null && !udpSubscription.isDisposed()) {
            udpSubscription.dispose();
            udpSubscription = null;
        }
    }

    private void startConfig(String ssid, String pwd) {
        // The packet interval is set on the library each time before a new sender thread starts.
        Neeze.SetPacketInterval(20);
        if (configThread != null) {
            configThread.stopped = true;
            configThread = null;
        }
        // wifiIpAddress is handed over once, so the new thread keeps the value it held when start
        // was pressed.
        configThread = new ConfigThread(ssid, pwd, wifiIpAddress);
        configThread.start();

        // The listener is subscribed only when none is active, so pressing start again restarts
        // the sender but keeps the existing 60 second listening window.
        if (udpSubscription == null || udpSubscription.isDisposed()) {
            udpSubscription = Observable.create(new UdpListener())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDeviceFound, this::onUdpError);
        }
    }

    /**
     * Runs on the main thread with the raw JSON text as pair.first and its parsed form as
     * pair.second, after UdpListener has already completed.
     */
    private void onDeviceFound(android.support.v4.util.Pair pair) throws Exception {
        // The field is cleared before stopConfiguring, so only the sender thread is stopped there;
        // the UDP stream has already completed by this point.
        udpSubscription = null;
        stopConfiguring();
        controller.postAck();

        // UdpListener emits only entries whose sn is non-empty and starts with "ZX", so sn is
        // never null here. For example, "ZX01" becomes "ATARWBA4ZX01".
        String sn = withProductPrefix(((XiaoFeiSmartConfigInfo)pair.second).sn);
        // The web page opens when the device is not bound, is bound to the current user, or the
        // admin query fails; only a binding to another user stops the flow.
        checkAdmin(sn, s -> {
            openWebPage(pair, s);
        });
    }

    private void openWebPage(Pair pair, String s) throws Exception {
        // Request code 1 is the value onActivityResult checks, so the two must stay equal. The
        // page is given the raw JSON, not the prefixed sn.
        XiaoFeiWebActivity.startBind(this,(String)pair.first, 1);
    }

    /**
     * Reached when listen throws, including the TimeoutException raised after 60 seconds without a
     * valid answer.
     */
    private void onUdpError(Throwable throwable) throws Exception {
        udpSubscription = null;
        stopConfiguring();
        controller.postTimeout();

        showAlert(R.string.hiflying_smartlinker_timeout);
    }

    @Override
    public void onProgress(int progress) {
        // progressBar is checked for null but progressValue is not, so both views are assumed to
        // exist once initViews has run.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        progressValue.setText(progress + "%");
    }

    @Override
    public void onFailed() {
        // Failure only shows the OK view with a retry action; sending was already stopped by the
        // path that reported the failure.
        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener(this::onRetryClicked);
    }

    /**
     * Retry only resets the views and hides the progress area. Sending starts again only when a
     * start button is pressed.
     */
    private void onRetryClicked(View view) {
        okView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.INVISIBLE);

        progressBar.setProgress(0);
        progressValue.setText("0%");

        alertText.setText(R.string.setnet_guide);
        alertText.setTextColor(Color.WHITE);
        okView.setVisibility(View.GONE);
        okView.setOnClickListener(null);
    }

    @Override
    public void onSuccess() {
        // Refreshes the lists kept by CenterActivity before this screen reports success, so they
        // reflect the newly bound device.
        CenterActivity.refreshXiaofei();
        CenterActivity.reloadDeviceList();

        progressBar.setProgress(100);
        progressValue.setText("100%");

        showAlert(R.string.hiflying_smartlinker_bind_success);
        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener(this::onDoneClicked);
    }

    private void onDoneClicked(View view) {
        finish();
    }

    /**
     * Opens a non-blocking UDP socket on the given port and emits the first device answer it
     * accepts, then completes. It fails with a TimeoutException after about 60 seconds.
     */
    public static class UdpListener implements ObservableOnSubscribe<Pair<String, XiaoFeiSmartConfigInfo>> {
        /**
         * The port comes from the system property "rsd.speaker.port", or 1222 when that property
         * is not set.
         */
        int port = Integer.getInteger("rsd.speaker.port", 1222);

        UdpListener() {}

        @Override
        public void subscribe(ObservableEmitter e) {
            Log.e("Listen", "in");
            // Any failure, including the timeout, is passed downstream as onError, so the activity
            // sees it in onUdpError.
            try {
                listen(e);
            } catch (Exception e1) {
                Log.e("Listen", "exit", e1);
                e.onError(e1);
            }
            Log.e("Listen", "exit");
        }

        private void listen(ObservableEmitter e) throws Exception {
            DatagramChannel channel = null;
            Selector selector = null;

            try {
                channel = DatagramChannel.open();
                // Broadcast is enabled and the socket binds to the port on all local addresses, so
                // answers sent to the broadcast address also arrive.
                channel.socket().setBroadcast(true);
                channel.socket().bind(new InetSocketAddress(port));
                channel.configureBlocking(false);
                selector = Selector.open();
                channel.register(selector, SelectionKey.OP_READ);

                // One 1024-byte buffer is reused for every datagram. DatagramChannel.receive drops
                // whatever does not fit, so longer answers arrive cut off.
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                long start = System.currentTimeMillis();
                // After onComplete the emitter reports itself disposed, so this loop also ends
                // once a device has been emitted, and not only when the subscriber disposes.
                while(!e.isDisposed()) {
                    // Waits at most one second, so disposal and the timeout are checked about once
                    // a second even when no packets arrive.
                    int numberKey = selector.select(1000);
                    Log.e("Listen", "select = " + numberKey);
                    // With start at 0, a check at 60001 ms gives used = 60001, which is over 60000
                    // and throws. The abs keeps a backwards clock step from producing a negative
                    // value.
                    long used = Math.abs(System.currentTimeMillis() - start);
                    if (used > 60 * 1000) {
                        throw new TimeoutException("");
                    }
                    if (numberKey > 0) {
                        Set<SelectionKey> keys = selector.selectedKeys();
                        Iterator<SelectionKey> iterator = keys.iterator();
                        while(iterator.hasNext()) {
                            SelectionKey key = iterator.next();
                            // Selected keys must be removed by hand, or the same key would be
                            // handled again on the next select.
                            iterator.remove();
                            Log.e("Listen", "isValid:" + key.isValid() + ",isReadable:" + key.isReadable() + ",isWritable:" + key.isWritable()
                                    + ",isAcceptable:" + key.isAcceptable() + ",isConnectable:" + key.isConnectable());
                            if (key.isValid()) {
                                if (key.isReadable()) {
                                    try {
                                        // A packet that fails to read, fails to parse as JSON, or
                                        // has a missing or non-"ZX" sn is logged or skipped, and
                                        // listening goes on.
                                        byte[] datas = readPacket(buffer, key);
                                        String data = new String(datas);

                                        XiaoFeiSmartConfigInfo configInfo = App.instance.getGson().fromJson(data, XiaoFeiSmartConfigInfo.class);
                                        Log.e("Listen", "handleData:dataStr="+data);
                                        if (configInfo != null) {
                                            if (!TextUtils.isEmpty(configInfo.sn) && configInfo.sn.startsWith("ZX")) {
                                                e.onNext(new Pair(data, configInfo));
                                                // Exactly one answer is ever emitted. The break
                                                // leaves the key loop, and the outer loop then ends
                                                // because the emitter is disposed.
                                                e.onComplete();
                                                break;
                                            }
                                        }
                                    } catch (Exception e1) {
                                        Log.e("Listen", "read", e1);
                                    }
                                }

                            }
                        }
                    }
                }
            } finally {
                // Each close has its own try, so a failure closing the channel does not stop the
                // selector from closing, and close errors are swallowed.
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (Exception e1) {
                }
                try {
                    if (selector != null) {
                        selector.close();
                    }
                } catch (Exception e1) {
                }
            }
        }

        /**
         * clear readies the buffer for a new datagram, and flip then limits it to the received
         * bytes. The returned array therefore holds only this packet, while the log shows the
         * whole 1024-byte backing array.
         */
        private byte[] readPacket(ByteBuffer buffer, SelectionKey key) throws IOException {
            DatagramChannel channel = (DatagramChannel)key.channel();
            buffer.clear();
            channel.receive(buffer);
            Log.e("Listen", "" + bytesToHex(buffer.array()));
            buffer.flip();
            byte[] datas = new byte[buffer.remaining()];
            buffer.get(datas, 0, datas.length);
            return datas;
        }
    }

    public void showAlert(int resId) {
        alertText.setText(resId);
        // Alerts use a fixed rgb(17,168,201) colour, unlike the white guide text set in
        // showConfiguring and onRetryClicked.
        alertText.setTextColor(Color.rgb(17,168,201));
    }

    public static String bytesToHex(@Nullable byte[] bytes) {
        // A null array gives null instead of an empty string.
        return bytes==null ? null : bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(@NonNull byte[] bytes, int offset, int length) {
        StringBuilder buffer = new StringBuilder();
        int end = offset+length;
        for (int i = offset;i<end;i++) {
            // Masking with 0xFF keeps negative bytes positive. Digits are not zero-padded, so
            // {0x05, (byte)0xF0} gives "5 f0 " with a trailing space.
            buffer.append(Integer.toHexString(bytes[i]&0xFF)).append(" ");
        }
        return buffer.toString();
    }

    private BroadcastReceiver networkReceiver;

    private void registerNetworkReceiver() {
        try {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent arg1) {
                    // Only the Wi-Fi network's state is checked; other connectivity changes still
                    // run this, and the field shows "无Wifi连接" when Wi-Fi is not connected.
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if(networkInfo != null && networkInfo.isConnected()){
                        String netWiFiSSID = getWifiSsid();
                        ssidInput.setText(netWiFiSSID);
                        // Puts the cursor at the end of the name that was filled in.
                        ssidInput.setSelection(netWiFiSSID.length());
                    }else{
                        ssidInput.setText("无Wifi连接");
                    }
                }
            };
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            // The null check and reset make a second call do nothing; errors such as a receiver
            // that was never registered are only printed.
            if(networkReceiver!=null){
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String withProductPrefix(String sn) {
        // The prefix is added only when missing, so applying it twice gives the same value. A null
        // sn would throw here.
        return sn.startsWith("ATARWBA4") ? sn : ("ATARWBA4" + sn);
    }

    private void cancelAdminQuery() {
        if (adminSubscription != null && !adminSubscription.isDisposed()) {
            adminSubscription.dispose();
            adminSubscription = null;
        }
    }

    /**
     * The query runs on the io scheduler and the callbacks run on the main thread. Only one admin
     * query is live at a time, because checkAdminAfterBind shares adminSubscription.
     */
    private void checkAdmin(String deviceSn, Consumer<String> consumer) {
        cancelAdminQuery();

        String token = App.instance.loginResponse.token;
        DeviceAdminRequest request = new DeviceAdminRequest(token, null, deviceSn);
        adminSubscription = getApiClient().deviceAdmin(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rsp -> onAdminResponse(consumer, deviceSn, rsp), error -> onAdminError(consumer, deviceSn, error));
    }

    private void onAdminResponse(Consumer consumer, String deviceSn, DeviceAdminResponse response) throws Exception {
        // An unsuccessful response or a device that is not bound falls through to the consumer,
        // the same as a device already owned by this user.
        if (response.isSuccess()) {
            if (response.isBind()) {
                //设备已经存在
                if (!TextUtils.equals(App.instance.loginResponse.user.getLoginname(), response.adminphone)) {
                    showShortToast("该设备已经与其他用户("+response.adminphone+")绑定!");

                    //设备已被其他用户绑定
                    controller.postTimeout();
                    showAlert(R.string.hiflying_smartlinker_bind_failure);
                    return;
                } else {
                    showShortToast("当前设备已经添加");
                }

            }
        }

        consumer.accept(deviceSn);
    }

    /**
     * A failed query is not treated as a failure; the flow goes on with the same sn.
     */
    private static void onAdminError(Consumer consumer, String deviceSn, Throwable throwable) throws Exception {
        consumer.accept(deviceSn);
    }

    /**
     * Used after the web page reports a bind. Here an existing binding ends the flow: another
     * owner fails it, and the same owner finishes it with postDone, without activating again.
     */
    private void checkAdminAfterBind(String deviceSn, Consumer<String> consumer) {
        cancelAdminQuery();

        String token = App.instance.loginResponse.token;
        DeviceAdminRequest request = new DeviceAdminRequest(token, null, deviceSn);
        adminSubscription = getApiClient().deviceAdmin(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rsp -> onAdminBindResponse(consumer, deviceSn, rsp), error -> onAdminBindError(consumer, deviceSn, error));
    }
    private void onAdminBindResponse(Consumer consumer, String deviceSn, DeviceAdminResponse response) throws Exception {
        if (response.isSuccess()) {
            if (response.isBind()) {
                //设备已经存在
                if (!TextUtils.equals(App.instance.loginResponse.user.getLoginname(), response.adminphone)) {
                    showShortToast("该设备已经与其他用户("+response.adminphone+")绑定!");

                    //设备已被其他用户绑定
                    controller.postTimeout();
                    showAlert(R.string.hiflying_smartlinker_bind_failure);
                } else {
                    showShortToast("当前设备已经添加");
                    controller.postDone();
                }

                return;
            }
        }

        // Reached only when the query failed or the device is not bound, so the caller's next
        // step, activation or a failure report, runs.
        consumer.accept(deviceSn);
    }
    /**
     * As in onAdminError, a failed query still hands the sn to the next step.
     */
    private static void onAdminBindError(Consumer consumer, String deviceSn, Throwable throwable) throws Exception {
        consumer.accept(deviceSn);
    }

    private void cancelActivate() {
        if (activateSubscription != null && !activateSubscription.isDisposed()) {
            activateSubscription.dispose();
            activateSubscription = null;
        }
    }

    /**
     * The id card value is derived from the sn by AccountHelper.encryptPassword. An empty or null
     * MAC is sent as an empty string.
     */
    private void activateDevice(String deviceSn, String macAddr) {
        cancelActivate();

        String token = App.instance.loginResponse.token;
        String idcard = AccountHelper.encryptPassword(deviceSn);
        DeviceApi deviceApi = getApiService();
        // The fixed "TAR", "A4" and "WB" arguments are sent on every activation request.
        activateSubscription = deviceApi.deviceActivat(deviceSn, token, "TAR", "A4", "WB", TextUtils.isEmpty(macAddr)? "":macAddr, idcard)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rsp -> onActivateResponse(deviceSn, rsp), this::onActivateError);
    }

    private void onActivateResponse(String deviceSn, DeviceActivatResponse response) throws Exception {
        if (response.isSuccess()) {
            // A successful activation goes straight on to binding with the id, feed id and access
            // key it returned; feed_id is turned into a string for the bind request.
            bindDevice(deviceSn, response.result.id, String.valueOf(response.result.feed_id), response.result.access_key);
        } else {
            controller.postTimeout();
            showAlert(R.string.hiflying_smartlinker_bind_failure);
        }
    }

    private void onActivateError(Throwable throwable) throws Exception {
        controller.postTimeout();
        showAlert(R.string.hiflying_smartlinker_bind_failure);
    }

    private void cancelBind() {
        if (bindSubscription != null && !bindSubscription.isDisposed()) {
            bindSubscription.dispose();
            bindSubscription = null;
        }
    }

    /**
     * Only one bind request is live at a time; a new call disposes any earlier one first.
     */
    private void bindDevice(String deviceSn, String pdid, String feedId, String key) {
        cancelBind();
        String token = App.instance.loginResponse.token;
        // The bind request always carries an empty string as its last argument.
        BindDeviceRequest request = new BindDeviceRequest(feedId, token, pdid, key, "");
        bindSubscription = getApiClient().bindDevice(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rsp -> onBindResponse(deviceSn, rsp), this::onBindError);
    }

    private void onBindResponse(String deviceSn, PadDeviceBindResponse response) throws Exception {
        if (response.isSuccess()) {
            controller.postDone();
        } else {
            // For code "4000" the admin is checked again: an existing binding settles the result,
            // and otherwise onPadBindFailed reports failure.
            if ("4000".equals(response.code)) {
                checkAdminAfterBind(deviceSn, this::onPadBindFailed);
            } else {
                controller.postTimeout();
                showAlert(R.string.hiflying_smartlinker_bind_failure);
                // Other failure codes also show the server's message as a short toast.
                showShortToast(response.msg);
            }
        }
    }

    /**
     * The sn is ignored; this only reports the failure.
     */
    private void onPadBindFailed(String deviceSn) throws Exception {
        controller.postTimeout();
        showAlert(R.string.hiflying_smartlinker_bind_failure);
    }

    private void onBindError(Throwable error) throws Exception {
        controller.postTimeout();
        showAlert(R.string.hiflying_smartlinker_bind_failure);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("XiaoFeiSmartConfigAct", "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Only request code 1, the one used for XiaoFeiWebActivity, is handled; other codes go to
        // the superclass alone.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing "type" extra defaults to 2, so only an explicit 1 counts as
                    // success.
                    int type = data.getIntExtra("type", 2);
                    Log.e("XiaoFeiSmartConfigAct", "retType = " + type);
                    if (type == 1) {
                        //绑定成功

                        String sn = data.getStringExtra("sn");
                        String mac = data.getStringExtra("mac");
                        Log.e("XiaoFeiSmartConfigAct", "sn = " + sn + ", mac = " + mac);
                        // An empty sn is a failure even when the page reported success, because
                        // withProductPrefix and the later requests need it.
                        if (TextUtils.isEmpty(sn)) {
                            controller.postTimeout();
                            showAlert(R.string.hiflying_smartlinker_bind_failure);
                        } else {
                            // The prefixed sn goes through the admin check first; only a device
                            // with no binding, or a failed query, goes on to activation with the
                            // returned MAC.
                            checkAdminAfterBind(withProductPrefix(sn), retSn -> onRetryBind(mac, retSn));
                        }

                    } else {
                        //绑定失败
                        String failMsg = data.getStringExtra("failed_message");
                        // The page's failure message is shown when present, but the failure is
                        // reported either way.
                        if (!TextUtils.isEmpty(failMsg)) {
                            showShortToast(failMsg);
                        }
                        controller.postTimeout();
                        showAlert(R.string.hiflying_smartlinker_bind_failure);
                    }
                } else {
                    controller.postTimeout();
                    showAlert(R.string.hiflying_smartlinker_bind_failure);
                }
            } else {
                controller.postTimeout();
                showAlert(R.string.hiflying_smartlinker_bind_failure);
            }
        }
    }

    /**
     * Argument order differs from the lambda: the MAC comes first here, while activateDevice takes
     * the sn first.
     */
    private void onRetryBind(String mac, String deviceSn) throws Exception {
        activateDevice(deviceSn, mac);
    }

    /**
     * Calls the library's send method over and over with the same arguments on its own thread,
     * until another thread sets stopped.
     */
    public static class ConfigThread extends Thread {
        /**
         * volatile makes a write from the main thread visible to the loop without locking.
         */
        public volatile boolean stopped = false;

        public final String ssid;
        public final String password;
        /**
         * Fixed for the thread's life in practice; startConfig builds a new thread instead of
         * changing it.
         */
        public int ipAddress;

        public ConfigThread(String ssid, String password, int ipAddress) {
            this.ssid = ssid;
            this.password = password;
            this.ipAddress = ipAddress;
        }

        @Override
        public void run() {
            Log.e("ConfigThread", "in");
            try {
                // Waits briefly before the first send. An interrupt here is only printed, and
                // sending still begins.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (!stopped) {
                // There is no pause in the loop, so the thread stays busy sending until the flag
                // is set.
                Neeze.a(ssid, password, ipAddress);
            }
            Log.e("ConfigThread", "exit");

            // Setting the flag again after the loop has no effect on this thread, since it always
            // ends right here.
            stopped = true;
        }
    }
}
