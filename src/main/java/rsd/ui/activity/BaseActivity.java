/*
 * Shared base for the app's screens. It locks the screen to portrait, hooks a toolbar found in the
 * layout up to back navigation, shows one reusable toast, and builds server error texts. It also
 * runs the app-update flow and the text-input dialogs. An update check goes requestAppVersion,
 * then a subscribe handler, then showUpdateDialog. That picks an install dialog when an APK for
 * that version is already stored, or else a download dialog that may warn about mobile data first.
 * Each dialog kind has its own field, so a new dialog replaces the old one and onDestroy can close
 * it, while checkDisposable holds the one pending version request.
 */
package rsd.ui.activity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brirebex.smarthome.base.util.AppInfo;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.cache.api.DeviceApi;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.CheckAppVersionRequest;
import com.brarevo.http.entity.CheckAppVersionResponse;

import java.io.File;

import rsd.ui.App;
import rsd.ui.service.UpdateDownloadService;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;

    protected Toolbar toolbar;
    /**
     * The one version request in flight. cancelUpdateCheck disposes it before a new request starts
     * and when the activity is destroyed, so a late response cannot open a dialog on a closed
     * window.
     */
    protected Disposable checkDisposable;
    /**
     * Each dialog field holds the dialog of its kind that is on screen. The matching show method
     * dismisses it first and onDestroy dismisses it, so at most one of each kind is open.
     */
    private AlertDialog inputDialog;
    private AlertDialog downloadDialog;
    private AlertDialog mobileDataDialog;
    private AlertDialog installDialog;

    /**
     * Lets the content draw behind transparent status and navigation bars.
     */
    public void setupWindow() {

        // requestFeature only takes effect before content is added, so setupWindow has to run
        // before setContentView.
        Window window = getWindow();

        // Hide the window title
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Clear window flags from generated opaque window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Sets the system ui visibility
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Add the draw system flag which is essential
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Sets the statusBar/naviagtionBar color as transparent
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

    }


    /**
     * Show short toast
     */public final void showShortToast(String msg) {
        showToast(msg, false);
    }

    public final void showShortToastRes(int resId) {
        showToast(getString(resId), false);
    }

    /**
     * Show long toast
     */
    public final void showLongToast(String msg) {
        showToast(msg, true);
    }

    public final void showLongToastRes(int resId) {
        showToast(getString(resId), true);
    }

    /**
     * Show generic toast
     */
    final void showToast(String msg, boolean isLong) {
        // Created lazily with the application context so the toast does not keep this activity
        // alive; later calls only change its text and duration.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, isLong ?
                    Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        toast.show();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces portrait for every subclass, skipping the request when portrait is already set.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is looked up after super.setContentView so findViewById can see the inflated
        // layout. Only this int overload does the setup.
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending version check and closes the update and input dialogs so they do not
        // outlive the window.
        cancelUpdateCheck();
        dismissDownloadDialog();
        dismissInstallDialog();
        dismissMobileDataDialog();
        dismissInputDialog();
        super.onDestroy();
    }

    /**
     * Retrieve the action-bar toolbar
     */
    private void setupToolbar() {

        // This local shadows the field. The field is assigned only once a toolbar is found, so it
        // stays null for layouts without R.id.mToolbar.
        Toolbar toolbar = findViewById(R.id.mToolbar);
        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);
        this.toolbar = toolbar;

        ActionBar bar = getSupportActionBar();
        if (bar == null) return;

        bar.setDisplayHomeAsUpEnabled(true);
        // The up arrow calls onBackPressed, so it acts like the system back key.
        toolbar.setNavigationOnClickListener(view1 -> onNavigationClicked(view1));
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }


    /**
     * Get device api service
     */
    public DeviceApi getApiService() {
        return App.instance.getHttpService();
    }

    /**
     * Get cloud api client
     */
    public CloudApi getApiClient() {
        return App.instance.getCloudApi();
    }


    /**
     * Opens the login screen and returns true if no account is logged in
     */
    public boolean checkLoginOrRedirect() {
        // Returns true once LoginActivity has been started, telling the caller to stop its own
        // work; this activity is not finished.
        if (!App.instance.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Event handlers (can be overriden)
     */
    public void onPrepare() {
    }

    public void onReset() {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onLoginStateChanged() {
    }

    public void onRefreshData() {
    }

    /**
     * Request the current app version from server
     */
    private Observable<CheckAppVersionResponse> requestAppVersion() {
        // subscribeOn(io) keeps the network call off the main thread, and observeOn(mainThread)
        // delivers the result where dialogs and toasts may be shown.
        CheckAppVersionRequest params = new CheckAppVersionRequest("1", "201", null);
        return getApiService().checkAppVersion(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void cancelUpdateCheck() {
        // The field is nulled after dispose so the next check sees no pending request.
        if (checkDisposable != null && !checkDisposable.isDisposed()) {
            checkDisposable.dispose();
            checkDisposable = null;
        }
    }

    /**
     * Check application update
     */
    public void checkAppUpdateIfNeeded() {

        // App.instance.initialized works as a one-shot flag. The first call after it is set clears
        // it and runs the check; later calls return at once until something sets it again.
        if (!App.instance.initialized) {
            return;
        } else {
            App.instance.initialized = false;
        }

        cancelUpdateCheck();

        // Silent mode: errors and unsuccessful responses are dropped, and promptAppUpdate receives
        // prompt=false, so no "no update" toast appears.
        checkDisposable = requestAppVersion().subscribe(response -> handleVersionResponse(response), error -> ignoreError(error));
    }

    private void handleVersionResponse(CheckAppVersionResponse response) throws Exception {
        if (response.isSuccess()) {
            promptAppUpdate(response, false);
        }
    }

    private static void ignoreError(Throwable error) throws Exception {
    }

    /**
     * Check application update
     */
    public void checkAppUpdate(boolean prompt) {

        cancelUpdateCheck();

        // Runs every time it is called. A failed or unsuccessful request always shows the "暂无更新！"
        // toast; prompt only controls the toasts inside showUpdateDialog.
        checkDisposable = requestAppVersion().subscribe(response -> handleCheckResult(prompt, response), error -> handleCheckError(error));
    }

    private void handleCheckResult(boolean prompt, CheckAppVersionResponse checkAppVersionResponse) throws Exception {
        Log.e("BaseActivity", "checkAppUpdate checkAppVersionResponse : " + checkAppVersionResponse);
        if (checkAppVersionResponse.isSuccess()) {
            promptAppUpdate(checkAppVersionResponse, prompt);
        } else {
            showNoUpdateToast();
        }
    }

    private void handleCheckError(Throwable e) throws Exception {
        android.util.Log.e("BaseActivity", "checkAppUpdate", e);
        showNoUpdateToast();
    }

    /**
     * Prompt application update dialog
     */
    public void promptAppUpdate(CheckAppVersionResponse checkAppVersionResponse, boolean prompt) {
        // required is always false here, so the beta filter in showUpdateDialog never applies on
        // this path.
        showUpdateDialog(this, checkAppVersionResponse, false, prompt);
    }

    public void showNoUpdateToast() {
        showShortToast("暂无更新！");
    }

    public void showUpdateDialog(final Context context, CheckAppVersionResponse response, boolean required, boolean showToastMsg) {
        if (response == null) {
            Toast.makeText(context, "服务器返回数据错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // A server versioncode that is not a number leaves versionCode at 0, and shows a format
        // warning only when showToastMsg is set.
        Integer versionCode = 0;
        try {
            versionCode = Integer.parseInt(response.getVersioncode());
        } catch (NumberFormatException e) {
            if (showToastMsg) {
                Toast.makeText(context, "检查服务器version Code 格式", Toast.LENGTH_SHORT).show();
            }
        }
        // Only a strictly larger server code counts. Server "205" against installed 201 goes on to
        // a dialog; "201" against 201 returns here, with the "暂无更新！" toast only when showToastMsg
        // is true.
        boolean isBigger = versionCode > AppInfo.getVersionCode(context);
        if (!isBigger) {
            if (showToastMsg) {
                Toast.makeText(context, "暂无更新！", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // With required set, releases whose original name contains "beta" are skipped without any
        // message.
        if (required) {
            String originalname = response.getOriginalname();
            if (originalname != null && originalname.contains("beta")) {
                return;
            }
        }

        // getNecessary()==1 marks a forced update. The dialogs then cannot be cancelled by back or
        // an outside touch, and the shared cancel listener shuts the app down instead of only
        // dismissing.
        final boolean forceUpdate = response.getNecessary() == 1;
        final DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> onUpdateCancelled(forceUpdate, dialog, which);

        // When an APK for this versioncode is already stored, the download step is skipped and the
        // install dialog is shown instead.
        File file = UpdateDownloadService.getApkFile(context, response.versioncode);
        if (file.exists()) {
            // context is cast to Activity here and in the download branch, so callers must pass an
            // Activity.
            showInstallDialog((Activity) context, "程序有更新",
                    "更新版本：" + response.getVersionname() + "\n已在不消耗手机流量情况下下载更新包。" +
                            "\n更新内容：" + response.getRemark() + "\n程序大小：" + response.getAppsize() +
                            "\n发布日期：" + response.getCreateDate() + (forceUpdate ? "\n此版本包含关键更新，不可跳过，请更新，带来不便请谅解" : ""),
                    (dialog, which) -> installDownloadedUpdate(context, file, dialog, which), cancelClickListener, forceUpdate);
        } else {
            showDownloadDialog((Activity) context, "程序有更新",
                    "更新版本：" + response.getVersionname() + "\n更新内容：" + response.getRemark() + "\n" +
                            "程序大小：" + response.getAppsize() + "\n发布日期：" + response.getCreateDate() +
                            (forceUpdate ? "\n此版本包含关键更新，不可跳过，请更新，带来不便请谅解" : ""),
                    (dialog, which) -> onMobileDataDownloadConfirmed(context, response, cancelClickListener, forceUpdate, dialog, which), cancelClickListener, forceUpdate);
        }
    }

    /**
     * For a forced update, cancel finishes every activity and ends the process with
     * System.exit(0); otherwise it only closes the dialog.
     */
    private static void onUpdateCancelled(boolean forceUpdate, DialogInterface dialog, int which) {
        if (forceUpdate) {
            App.instance.finishAllActivities();
            System.exit(0);
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
    }

    private static void installDownloadedUpdate(Context context, File file, DialogInterface dialog, int which) {
        UpdateDownloadService.installApk(context, file);
    }

    private void onMobileDataDownloadConfirmed(Context context, CheckAppVersionResponse response, DialogInterface.OnClickListener cancelClickListener, boolean forceUpdate, DialogInterface dialog, int which) {
        // On mobile data the user must confirm a second dialog before the download starts. It gets
        // the same cancel listener, so cancelling a forced update there still exits. Without
        // mobile data the download starts at once.
        if (isMobileConnected()) {
            showMobileDataWarning((Activity) context,
                    (dialog1, which1) -> startUpdateDownload(context, response, dialog1, which1), cancelClickListener, forceUpdate);
        } else {
            UpdateDownloadService.startDownload(context, response);
        }
    }

    private static void startUpdateDownload(Context context, CheckAppVersionResponse response, DialogInterface dialog, int which) {
        UpdateDownloadService.startDownload(context, response);
    }

    private boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the TYPE_MOBILE network and returns false when there is no info for it.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

    private void dismissMobileDataDialog() {
        // The field is cleared only when the dialog was showing; a dialog closed by its own
        // buttons stays referenced until the next show replaces it.
        if (mobileDataDialog != null && mobileDataDialog.isShowing()) {
            mobileDataDialog.dismiss();
            mobileDataDialog = null;
        }
    }

    private void showMobileDataWarning(Activity host, DialogInterface.OnClickListener downListener,
                                       DialogInterface.OnClickListener cancelClickListener, boolean forceNecessary) {

        dismissMobileDataDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage("使用无线网络下载将会消耗你的数据流量");
        builder.setTitle("正在使用数据流量");

        builder.setNegativeButton("取消", cancelClickListener);
        builder.setPositiveButton("仍然下载", downListener);

        AlertDialog dialog = builder.create();
        // Forced updates turn off cancel by back key and outside touch, so only the two buttons
        // close the dialog.
        if (forceNecessary) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        mobileDataDialog = dialog;
        dialog.show();
    }

    private void dismissInstallDialog() {
        if (installDialog != null && installDialog.isShowing()) {
            installDialog.dismiss();
            installDialog = null;
        }
    }

    private void showInstallDialog(Activity host, String title, String message, DialogInterface.OnClickListener downListener,
                                   DialogInterface.OnClickListener cancelClickListener, boolean forceNecessary) {
        dismissInstallDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setNegativeButton("取消", cancelClickListener);
        builder.setPositiveButton("立即安装", downListener);

        AlertDialog dialog = builder.create();
        if (forceNecessary) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        installDialog = dialog;
        dialog.show();
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    private void showDownloadDialog(Activity host, String title, String message, DialogInterface.OnClickListener downListener,
                                    DialogInterface.OnClickListener cancelClickListener, boolean forceNecessary) {
        // Replaces any download dialog still open before building a new one.
        dismissDownloadDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setNegativeButton("取消", cancelClickListener);
        builder.setPositiveButton("立即下载", downListener);

        AlertDialog dialog = builder.create();
        if (forceNecessary) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        downloadDialog = dialog;
        dialog.show();
    }

    /**
     * With an empty function, the result is message, else the code in server_error_code_format,
     * else server_error. With a function, code "1101" maps to the fixed mismatch text even when a
     * message is present; after that comes message, then function and code, then function alone.
     * For example, function "登录", code "500" and an empty message use
     * server_error_function_code_format with both values.
     */
    public String getErrorMessage(String function, String errorCode, String message) {
        if (TextUtils.isEmpty(function)) {
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
            if (!TextUtils.isEmpty(errorCode)) {
                return getResources().getString(R.string.server_error_code_format, errorCode);
            }
            return getResources().getString(R.string.server_error);
        }
        if (!TextUtils.isEmpty(errorCode)) {
            if (errorCode.equals("1101")) {
                return "帐号密码不匹配";
            }
        }
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        if (!TextUtils.isEmpty(errorCode)) {
            return getResources().getString(R.string.server_error_function_code_format, function, errorCode);
        }

        return getResources().getString(R.string.server_error_function_format, function);
    }

    public void showResponseError(String function, BaseResponse response) {
        // Without a response, a non-empty function string is itself shown as the toast text.
        if (response == null) {
            if (TextUtils.isEmpty(function)) {
                showShortToast(getResources().getString(R.string.server_error));
            } else {
                showShortToast(function);
            }
            return;
        }
        String errorMessage = getErrorMessage(function, response.code, response.msg);
        // An empty result falls back to the generic server error text.
        if (TextUtils.isEmpty(errorMessage)) {
            showShortToast(getResources().getString(R.string.server_error));
        } else {
            showShortToast(errorMessage);
        }
    }

    public void showNetworkPoorToast(String function) {
        // An empty function shows the plain network_poor text; otherwise the function name is put
        // into network_poor_function_format.
        if (TextUtils.isEmpty(function)) {
            showShortToastRes(R.string.network_poor);
        } else {
            showShortToast(getResources().getString(R.string.network_poor_function_format, function));
        }
    }

    public View createInputView(String defaultValue, String hint) {
        // Inflated with no parent; the dialog that takes it as its view supplies the layout
        // params.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_et_input_in_dialog, null, false);
        TextInputLayout textInputIL = view.findViewById(R.id.textInputIL);
        EditText editText = view.findViewById(R.id.editText);
        if (!TextUtils.isEmpty(defaultValue)) {
            editText.setText(defaultValue);
            // Puts the cursor after the default text.
            editText.setSelection(defaultValue.length());
        }
        editText.setHint(hint);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the error set by a confirm handler as soon as the field holds any text;
                // clearing the text again does not bring the error back until the next confirm.
                if (s != null && !TextUtils.isEmpty(s.toString())) {
                    textInputIL.setErrorEnabled(false);
                }
            }
        });

        return view;
    }

    public void dismissInputDialog() {
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    public void showInputDialog(String title, String hint, Consumer<String> consumer) {
        dismissInputDialog();
        // The default hint set by createInputView is replaced right after by the caller's hint.
        View view = createInputView("", getString(R.string.please_input_word));
        TextInputLayout textInputIL = view.findViewById(R.id.textInputIL);
        EditText editText = view.findViewById(R.id.editText);
        editText.setHint(hint);

        // The positive listener is null in the builder and attached after show(). getButton
        // returns null before show, and a builder listener would close the dialog even on empty
        // input.
        inputDialog = new AlertDialog.Builder(this).setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                .create();
        inputDialog.show();
        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onInputConfirmed(editText, textInputIL, consumer, v));
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onInputConfirmed(EditText editText, TextInputLayout textInputIL, Consumer consumer, View view) {
        String name = editText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            textInputIL.setErrorEnabled(true);
            textInputIL.setError(getString(R.string.please_input_word));
        } else {
            // The dialog is dismissed before the consumer runs. Exceptions thrown by the consumer
            // are printed and swallowed, so the dialog stays closed either way.
            dismissInputDialog();
            try {
                consumer.accept(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like showInputDialog, but with the fixed rename title and the default hint.
     */
    public void showRenameDialog(Consumer<String> consumer) {
        dismissInputDialog();
        View view = createInputView("", getString(R.string.please_input_word));
        TextInputLayout textInputIL = view.findViewById(R.id.textInputIL);
        EditText editText = view.findViewById(R.id.editText);

        inputDialog = new AlertDialog.Builder(this).setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dismissRenameDialog(dialog, which))
                .create();
        inputDialog.show();
        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onRenameConfirmed(editText, textInputIL, consumer, v));
    }

    private static void dismissRenameDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onRenameConfirmed(EditText editText, TextInputLayout textInputIL, Consumer consumer, View view) {
        String name = editText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            textInputIL.setErrorEnabled(true);
            textInputIL.setError(getString(R.string.please_input_word));
        } else {
            dismissInputDialog();
            try {
                consumer.accept(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showSaveDialog(boolean cancelToExit, Consumer<String> consumer) {
        dismissInputDialog();
        // A null default leaves the field empty; the hint asks the user to enter a name to save
        // under.
        View view = createInputView(null, getString(R.string.ir_match_save));
        TextInputLayout textInputIL = view.findViewById(R.id.textInputIL);
        EditText editText = view.findViewById(R.id.editText);

        inputDialog = new AlertDialog.Builder(this).setTitle(R.string.ir_match_save_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(cancelToExit ? R.string.exit : R.string.cancel, (dialog, which) -> onSaveCancelled(cancelToExit, dialog, which))
                .create();
        inputDialog.show();
        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSaveConfirmed(editText, textInputIL, consumer, v));
    }

    private void onSaveCancelled(boolean cancelToExit, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (cancelToExit) {
            finish();
        }
    }

    private void onSaveConfirmed(EditText editText, TextInputLayout textInputIL, Consumer consumer, View view1) {
        String name = editText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            textInputIL.setErrorEnabled(true);
            textInputIL.setError(getString(R.string.please_input_word));
        } else {
            dismissInputDialog();
            try {
                consumer.accept(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
