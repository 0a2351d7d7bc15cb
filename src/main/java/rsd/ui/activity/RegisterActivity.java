/*
 * Runs the sign-up screen: the user asks for an SMS verification code for a phone number, then
 * submits name, phone, password, confirmation and code to create an account. Clicks on the send
 * button pass a phone check and a 60-second throttle. Each accepted click asks the server whether
 * the number is already registered, requests a code only if it is not, and starts a countdown on
 * the button label. Every failure path calls resetSendButton, which re-arms the clicks and clears
 * the countdown. The register button validates the fields locally, posts the request behind a
 * progress dialog, and on success opens LoginActivity and finishes. Each network call lives in its
 * own Disposable field, is cancelled before a replacement starts, and is cancelled in onDestroy.
 */
package rsd.ui.activity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.brirebex.smarthome.base.utils.ValidationUtils;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.RegisterRequest;
import com.brarevo.http.entity.SendVerifyCodeRequest;
import com.brarevo.http.entity.SendVerifyCodeResponse;
import com.brarevo.http.entity.UserIsExistsResponse;

import java.util.concurrent.TimeUnit;

import rsd.account.AccountHelper;

public class RegisterActivity extends BaseActivity {

    EditText nameEdit;
    EditText phoneEdit;
    EditText pwdEdit;
    EditText vycodeEdit;
    EditText confirmPwdEdit;
    TextView sendVycodeText;
    ProgressDialog progressDialog;
    /**
     * Subscription to the send-button click stream; replaced each time resetSendButton runs.
     */
    private Disposable verifyTimerSubscription;
    /**
     * Subscription driving the once-a-second label countdown.
     */
    private Disposable countdownSubscription;
    /**
     * In-flight "does this phone exist" request.
     */
    private Disposable userCheckSubscription;
    /**
     * In-flight request asking the server to send the code.
     */
    private Disposable sendCodeSubscription;
    /**
     * In-flight registration request.
     */
    private Disposable registerSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_register_act);
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Disposing every stream first stops late callbacks from touching views or showing toasts
        // after the activity is gone. Dismissing the dialog keeps it from outliving the window.
        cancelSendClicks();
        cancelCountdown();
        cancelUserCheck();
        cancelSendCodeRequest();
        cancelRegisterRequest();
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Binds the form views, then arms the send button and wires the register button. This must run
     * after setContentView, and sendVycodeText must be bound before resetSendButton uses it.
     */
    private void initViews() {

        nameEdit = findViewById(R.id.nameEt);
        phoneEdit = findViewById(R.id.phoneEt);
        pwdEdit = findViewById(R.id.pwdEt);
        vycodeEdit = findViewById(R.id.vycodeEt);
        nameEdit = findViewById(R.id.nameEt);
        confirmPwdEdit = findViewById(R.id.confirmPwdEt);
        sendVycodeText = findViewById(R.id.sendVycodeTv);

        nameEdit.requestFocus();

        resetSendButton();

        // The register button has no throttle; repeated taps are handled by registerUser
        // cancelling the previous request.
        findViewById(R.id.registerBtn).setOnClickListener(this::onRegisterClick);
    }

    private void onRegisterClick(View view){
        submitRegistration();
    }

    private void cancelSendClicks() {
        // Disposes and clears the field only while the stream is live. A stream that already ended
        // keeps its reference, and later checks skip it because isDisposed is true.
        if (verifyTimerSubscription != null && !verifyTimerSubscription.isDisposed()) {
            verifyTimerSubscription.dispose();
            verifyTimerSubscription = null;
        }
    }

    private void resetSendButton() {
        // Restores the idle label before the countdown is cancelled, so the button never stays on
        // a "retry in N" text.
        sendVycodeText.setText(R.string.send_vycode);

        // The old subscription must go, or every click would fire onVerifyTimerTick once per live
        // stream. The new subscription also starts a fresh throttle window, so the next valid
        // click is accepted at once.
        cancelSendClicks();

        cancelCountdown();

        // clicks on the send button are ignored for 60 seconds after a valid one
        verifyTimerSubscription = RxView.clicks(sendVycodeText)
                .filter(click -> isPhoneValid(click))
                .throttleFirst(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(click -> {
                    // Because the filter comes before throttleFirst, a click with a bad phone only
                    // shows a toast and does not use up the 60-second window.
                    onVerifyTimerTick(click);
                }, RegisterActivity::ignoreVerifyTimerError);
    }

    /**
     * Filter predicate that ignores the click object. Through getValidPhone it may show a toast as
     * a side effect.
     */
    private boolean isPhoneValid(final Object click) throws Exception {
        return hasPhoneNumber();
    }

    /**
     * The countdown starts at the click, before the server answers. Failure paths reset it through
     * resetSendButton.
     */
    private void onVerifyTimerTick(final Object click) throws Exception {
        // The phone has just passed the filter, so requestVerifyCode reads the same valid text
        // again. The countdown then starts at once, without waiting for the network.
        requestVerifyCode();
        startCountdown();
    }

    /**
     * Having an error consumer keeps RxJava from passing the error to its global handler. An error
     * still ends the click stream until resetSendButton subscribes again.
     */
    private static void ignoreVerifyTimerError(Throwable e) throws Exception {

    }

    private void cancelCountdown() {
        if (countdownSubscription != null && !countdownSubscription.isDisposed()) {
            countdownSubscription.dispose();
            countdownSubscription = null;
        }
    }

    private void startCountdown() {
        // Cancels any running countdown so two timers never write to the same label. With an
        // initial delay of 0, tick 0 fires immediately. take(61) emits ticks 0 through 60 and then
        // completes.
        cancelCountdown();

        // one tick per second, 60 down to 0
        countdownSubscription = Observable.interval(0L, 1000L, TimeUnit.MILLISECONDS)
                .take(60 + 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onCountdownTick(tick), RegisterActivity::ignoreCountdownError);
    }

    private void onCountdownTick(final Long tick) throws Exception {
        // Example: tick 15 gives remainTime 45, so the label shows the retry format with 45. Tick
        // 60 gives 0, which restores the plain send text just before the stream completes.
        int remainTime = 60 - tick.intValue();
        if (remainTime < 1) {
            sendVycodeText.setText(R.string.send_vycode);
        } else {
            sendVycodeText.setText(getResources().getString(R.string.retry_send_vycode_format, remainTime));
        }
    }

    /**
     * Empty handler so a timer error does not reach RxJava's global handler; the label simply
     * stops updating.
     */
    private static void ignoreCountdownError(Throwable e) throws Exception {


    }

    /**
     * Reading the phone this way can show a toast when the number is empty or malformed.
     */
    private boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(getValidPhone());
    }

    private String getValidPhone() {
        // Returns null with no toast if the view is not bound yet.
        if (phoneEdit == null) {
            return null;
        }
        String phone = phoneEdit.getText().toString();
        // The empty check comes first so the user gets a separate message for a blank field and
        // for a malformed number.
        if (TextUtils.isEmpty(phone)) {
            showShortToastRes(R.string.phone_cannot_empty);
            return null;
        } else if (!ValidationUtils.isMobilePhone(phone)) {
            showShortToastRes(R.string.phone_unmatch);
            return null;
        } else {
            return phone;
        }
    }

    private void requestVerifyCode() {
        String phone = getValidPhone();
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        // The existence check runs before any code is sent, so an already-registered number never
        // triggers an SMS.
        checkUserExists(phone);
    }


    private void cancelUserCheck() {
        if (userCheckSubscription != null && !userCheckSubscription.isDisposed()) {
            userCheckSubscription.dispose();
            userCheckSubscription = null;
        }
    }

    public void checkUserExists(String phone) {
        cancelUserCheck();


        // The request runs on the IO scheduler and results arrive on the main thread, where toasts
        // and resetSendButton can touch views.
        userCheckSubscription = getApiClient().userIsExists(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    onUserExistsResult(phone, response);
                }, throwable -> onUserCheckError(throwable));
    }

    private void onUserExistsResult(String phone, UserIsExistsResponse userIsExists) throws Exception {

        // Three outcomes. Not existing leads to sending a code with the phone and type 1. Existing
        // shows the registered message. Anything else shows the server's code and msg. The last
        // two reset the button.
        if (userIsExists.unExist()) {
            sendVerifyCode(new SendVerifyCodeRequest(phone, 1));
        } else if (userIsExists.isExist()) {
            showPhoneRegistered();
        } else {
            showSendCodeError(userIsExists.code, userIsExists.msg);
        }
    }

    private void onUserCheckError(Throwable throwable) throws Exception {
        // A transport failure during the check is reported the same way as a failed send,
        // including the button reset.
        onSendCodeError(throwable);
    }



    /**
     * Clearing the countdown through resetSendButton makes the button usable again right
     * away.
     */
    public void showPhoneRegistered() {

        showShortToastRes(R.string.phone_is_exist_register);

        resetSendButton();

    }

    public void showSendCodeError(String code, String msg) {
        // getErrorMessage receives the generic failure text together with the server's code and
        // msg.
        showShortToast(getErrorMessage(getResources().getString(R.string.send_verify_code_error), code, msg));

        resetSendButton();
    }

    public void onSendCodeError(Throwable e) {
        // Only the generic text is shown; the throwable itself is not used.
        showNetworkPoorToast(getResources().getString(R.string.send_verify_code_error));

        resetSendButton();

    }



    private void cancelSendCodeRequest() {
        if (sendCodeSubscription != null && !sendCodeSubscription.isDisposed()) {
            sendCodeSubscription.dispose();
            sendCodeSubscription = null;
        }
    }

    private void sendVerifyCode(SendVerifyCodeRequest request) {
        // Drops any previous send request so only the latest response drives the UI.
        cancelSendCodeRequest();



        sendCodeSubscription = getApiClient().sendVerifyCode(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    onSendCodeResponse(response);
                }, throwable -> onSendCodeRequestError(throwable));
    }

    private void onSendCodeResponse(SendVerifyCodeResponse response) throws Exception {
        // On success the countdown keeps running, so the button stays in cooldown. The other
        // branches reset it.
        if (response.isSuccess()) {
            showSendCodeSuccess();
        } else if (response.isExist()) {
            showPhoneRegistered();
        } else {
            showSendCodeError(response.code, response.msg);
        }

    }

    private void onSendCodeRequestError(Throwable throwable) throws Exception {
        onSendCodeError(throwable);
    }

    public void showSendCodeSuccess() {
        showShortToastRes(R.string.send_verify_success_tips);
    }


    /**
     * Checks run in a fixed order: name, phone, password, confirmation, code. The first failure
     * shows its toast and returns, so no request is sent until all of them pass.
     */
    private void submitRegistration() {

        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showShortToast(getResources().getString(R.string.name_cannot_empty));
            return;
        }

        // Catches names made only of spaces. For example, "   " is not empty but trims to "", so
        // it is rejected, while "a b" passes.
        if (name.contains(" ") && TextUtils.isEmpty(name.trim())) {
            showShortToast(getResources().getString(R.string.name_cannot_contain_empty));
            return;
        }

        // The phone is validated again here, independent of the send-code flow.
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showShortToast(getResources().getString(R.string.phone_cannot_empty));
            return;
        } else if (!ValidationUtils.isMobilePhone(phone)) {
            showShortToast(getResources().getString(R.string.phone_unmatch));
            return;
        }

        String pwd = pwdEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            showShortToast(getResources().getString(R.string.pwd_cannot_empty));
            return;
        }

        String confirmPwd = confirmPwdEdit.getText().toString();
        if (TextUtils.isEmpty(confirmPwd)) {
            showShortToast(getResources().getString(R.string.confirm_pwd_cannot_empty));
            return;
        } else if (!confirmPwd.equals(pwd)) {
            showShortToast(getResources().getString(R.string.two_pwd_unmatch));
            return;
        }

        String vycode = vycodeEdit.getText().toString();
        if (TextUtils.isEmpty(vycode)) {
            showShortToast(getResources().getString(R.string.vycode_cannot_empty));
            return;
        }

        registerUser(AccountHelper.buildRegisterRequest(name, phone, pwd, vycode));
    }




    private void cancelRegisterRequest() {
        if (registerSubscription != null && !registerSubscription.isDisposed()) {
            registerSubscription.dispose();
            registerSubscription = null;
        }
    }

    public void registerUser(RegisterRequest registerRequest) {

        // A second tap disposes the earlier request, so only the newest response is handled.
        cancelRegisterRequest();



        registerSubscription = getApiClient().register(registerRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    showProgress();
                }).subscribe(resp -> {
                    onRegisterResponse(registerRequest, resp);
                }, throwable -> onRegisterRequestError(throwable));
    }

    private void onRegisterResponse(RegisterRequest registerRequest,BaseResponse resp) throws Exception {
        // The dialog is closed before branching, so it disappears on both success and server
        // rejection.
        dismissProgress();
        if (resp.isSuccess()) {
            // Takes the number from the request that was sent rather than re-reading the field.
            onRegisterSuccess(registerRequest.mobilephone);
        } else {
            showRegisterFailure(resp.code, resp.msg);
        }
    }

    private void onRegisterRequestError(Throwable throwable) throws Exception {
        // The error path closes the dialog too; otherwise it would stay up after a failed call.
        dismissProgress();
        showRegisterNetworkError(throwable);
    }



    public void onRegisterSuccess(String phone) {
        showShortToastRes(R.string.register_success);

        goToLogin(phone);
    }

    private void goToLogin(String phone) {
        LoginActivity.start(this, phone);
        // Finishing removes this screen, so going back from login does not return to the filled
        // form.
        finish();
    }

    public void showRegisterFailure(String code, String msg) {
        showShortToast(getErrorMessage(getResources().getString(R.string.register_failure), code, msg));
    }

    public void showRegisterNetworkError(Throwable e) {
        showNetworkPoorToast(getResources().getString(R.string.register_failure));

    }

    public void showProgress() {
        // Closes any current dialog before creating a new one, so at most one is visible. The
        // field then points to the newest dialog.
        dismissProgress();
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.loading));
        this.progressDialog.show();
    }

    public void dismissProgress() {
        // Hides the dialog only when it is showing; the reference is kept and replaced by the next
        // showProgress.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

}
