/*
 * Lets a user whose phone number arrives as an intent extra set a new password after confirming it
 * with a verification code sent to that number. start launches the screen only for a non-empty
 * phone, and onCreate finishes at once if the extra can't be read back. The send button is a
 * throttled RxBinding click stream that triggers the code request and a 60-second on-screen
 * countdown, while the commit button validates the three fields locally before sending the modify
 * request. Each of the four RxJava subscriptions lives in its own field, is replaced before reuse
 * and is disposed in onDestroy. A successful change opens the login screen with the same phone and
 * closes this one.
 */
package rsd.ui.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.ModifyPwdRequest;
import com.brarevo.http.entity.SendVerifyCodeRequest;
import com.brarevo.http.entity.SendVerifyCodeResponse;

import java.util.concurrent.TimeUnit;

import rsd.account.AccountHelper;

/**
 * 修改密码
 */
public class ModifyPwdActivity extends BaseActivity {

    /**
     * Returns without starting anything when phone is null or empty, so the caller gets no
     * feedback in that case.
     */
    public static void start(Context context, String phone) {
        if(TextUtils.isEmpty(phone)) {
            return;
        }

        Intent intent = new Intent(context, ModifyPwdActivity.class);
        // The key "phone" must match the one readPhoneExtra reads back.
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    private String phone;

    /**
     * Copies the "phone" extra into the field and reports whether it was present and non-empty; on
     * false the field keeps its previous value, which is null on a fresh instance.
     */
    private boolean readPhoneExtra() {
        Intent intent = getIntent();
        if(intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if(bundle == null) {
            return false;
        }

        String phone = bundle.getString("phone");
        if(TextUtils.isEmpty(phone)) {
            return false;
        }

        this.phone = phone;

        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below relies on phone, so the screen closes before inflating any layout when
        // the extra is missing or empty.
        if(!readPhoneExtra()) {
            finish();
            return;
        }

        setContentView(R.layout.rsd_modifypwd_act);

        // initViews must run first because setupSendButton and the focus call use the views it
        // looks up.
        initViews();
        setupSendButton();
        pwdEdit.requestFocus();
    }

    private Disposable sendClickSubscription;

    @Override
    protected void onDestroy() {
        // Disposing all four subscriptions stops results that would otherwise update views or show
        // toasts after the activity is gone.
        cancelSendClicks();
        cancelCountdown();
        cancelVerifyCodeRequest();
        cancelModifyRequest();

        super.onDestroy();
    }

    private void initViews() {
        pwdEdit = findViewById(R.id.pwdEt);
        confirmPwdEdit = findViewById(R.id.confirmPwdEt);
        vycodeEdit = findViewById(R.id.vycodeEt);
        sendVycodeText = findViewById(R.id.sendVycodeTv);
        findViewById(R.id.commitBtn).setOnClickListener(this::onCommitClick);
    }

    EditText pwdEdit;

    EditText confirmPwdEdit;

    EditText vycodeEdit;

    TextView sendVycodeText;

    private void onCommitClick(View v) {
        submitModifyPwd();
    }

    private void cancelSendClicks() {
        // The null and disposed checks let this be called any number of times, including before
        // any subscription exists.
        if(sendClickSubscription != null && !sendClickSubscription.isDisposed()) {
            sendClickSubscription.dispose();
            sendClickSubscription = null;
        }
    }

    private void setupSendButton() {
        sendVycodeText.setText(R.string.send_vycode);

        // Clearing the previous click stream and countdown first keeps a second call from leaving
        // two streams attached to the same view.
        cancelSendClicks();
        cancelCountdown();

        // Clicks on the send button are throttled to one per 60 seconds
        sendClickSubscription = RxView.clicks(sendVycodeText)
                .throttleFirst(60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSendClick, ModifyPwdActivity::onSendClickError);
    }

    /**
     * Each accepted click both sends the request and restarts the countdown, so the 60-second
     * label mirrors the throttle window during which further clicks are dropped.
     */
    private void onSendClick(Object event) throws Exception {
        requestVerifyCode(phone);

        startCountdown();
    }

    private static void onSendClickError(Throwable error) throws Exception {

    }

    private Disposable tickSubscription;

    private void cancelCountdown() {
        if(tickSubscription != null && !tickSubscription.isDisposed()) {
            tickSubscription.dispose();
            tickSubscription = null;
        }
    }

    private void startCountdown() {
        cancelCountdown();

        // Emits 0, 1, ..., 60 one second apart, the first immediately, then completes because of
        // take(61); interval runs on the computation scheduler, so observeOn moves the label
        // updates onto the main thread.
        tickSubscription = Flowable.interval(0L, 1000L, TimeUnit.MILLISECONDS)
                .take(61L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTick, ModifyPwdActivity::onTickError);
    }

    private void onTick(Long time) throws Exception {
        // Turns the tick count into seconds left: tick 0 shows 60, tick 59 shows 1, and the last
        // tick 60 gives 0, which restores the plain send label.
        int second = 60 - time.intValue();
        if(second < 1) {
            sendVycodeText.setText(R.string.send_vycode);
        } else {
            sendVycodeText.setText(getResources().getString(R.string.retry_send_vycode_format, second));
        }
    }

    private static void onTickError(Throwable error) throws Exception {

    }

    private Disposable verifyCodeSubscription;

    private void cancelVerifyCodeRequest() {
        if(verifyCodeSubscription != null && !verifyCodeSubscription.isDisposed()) {
            verifyCodeSubscription.dispose();
            verifyCodeSubscription = null;
        }
    }

    private void requestVerifyCode(String phone) {
        // Drops any in-flight code request so only the latest response reaches the handlers.
        cancelVerifyCodeRequest();

        SendVerifyCodeRequest request = new SendVerifyCodeRequest(phone, 2);
        // The network call runs on the io scheduler and its result is delivered on the main
        // thread, where the toasts are shown.
        verifyCodeSubscription = getApiClient().sendVerifyCode(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVerifyCodeResponse, this::onVerifyCodeError);
    }

    private void onVerifyCodeResponse(SendVerifyCodeResponse response) throws Exception{
        // A success flag only produces a toast; a failed response falls through to
        // showResponseError with a default message.
        if(response.isSuccess()) {
            showShortToastRes(R.string.send_verify_success_tips);
            return;
        }

        String defErrorMessage = getResources().getString(R.string.send_verify_code_error);
        showResponseError(defErrorMessage, response);
    }

    /**
     * Transport failures, as opposed to a failed response, use the network-poor toast with the
     * same default text.
     */
    private void onVerifyCodeError(Throwable error) throws Exception {
        String defErrorMessage = getResources().getString(R.string.send_verify_code_error);
        showNetworkPoorToast(defErrorMessage);
    }

    private Disposable modifyPwdSubscription;

    private void cancelModifyRequest() {
        if(modifyPwdSubscription != null && !modifyPwdSubscription.isDisposed()) {
            modifyPwdSubscription.dispose();
            modifyPwdSubscription = null;
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty password, empty confirmation,
     * mismatch, then empty code, each with its own toast; for example "abc" and "abd" pass the
     * first two checks and stop at the exact, case-sensitive comparison.
     */
    private void submitModifyPwd() {
        String pwd = pwdEdit.getText().toString();
        if(TextUtils.isEmpty(pwd)) {
            String hint = getResources().getString(R.string.pwd_cannot_empty);
            showShortToast(hint);
            return;
        }

        String confirmPwd = confirmPwdEdit.getText().toString();
        if(TextUtils.isEmpty(confirmPwd)) {
            String hint = getResources().getString(R.string.confirm_pwd_cannot_empty);
            showShortToast(hint);
            return;
        }

        if(!confirmPwd.equals(pwd)) {
            String hint = getResources().getString(R.string.two_pwd_unmatch);
            showShortToast(hint);
            return;
        }

        String vycode = vycodeEdit.getText().toString();
        if(TextUtils.isEmpty(vycode)) {
            String hint = getResources().getString(R.string.vycode_cannot_empty);
            showShortToast(hint);
            return;
        }

        // A previous modify request is dropped only after all checks pass, so a rejected tap
        // leaves an earlier request running.
        cancelModifyRequest();

        ModifyPwdRequest request = AccountHelper.buildModifyPwdRequest(phone, pwd, vycode);
        // Same threading as the code request: io for the call, main thread for the result.
        modifyPwdSubscription = getApiClient().modifyPwd(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onModifyResponse(response), this::onModifyError);
    }

    private void onModifyResponse(BaseResponse response) throws Exception{
        // Only a successful response leaves the screen; a failure keeps the entered fields so the
        // user can try again.
        if(response.isSuccess()) {
            showShortToastRes(R.string.modifypwd_success);
            navigateToLogin();
            return;
        }

        String defErrorMessage = getResources().getString(R.string.modifypwd_failure);
        showResponseError(defErrorMessage, response);
    }

    private void onModifyError(Throwable error) throws Exception {
        String defErrorMessage = getResources().getString(R.string.modifypwd_failure);
        showNetworkPoorToast(defErrorMessage);
    }

    /**
     * Passes the phone on to the login screen and finishes this one, so Back does not return to
     * the change form.
     */
    private void navigateToLogin() {
        LoginActivity.start(this, phone);

        finish();
    }
}
