/*
 * Phone-and-password login screen. attemptLogin validates the fields and builds a LoginRequest
 * through AccountHelper, and login sends it while a progress dialog is shown, handling the
 * response on the main thread. A successful login saves the credentials, registers the session
 * with App and reloads CenterActivity's device list. It then either opens a second web login
 * through XiaoFeiWebLoginActivity or goes straight to CenterActivity; onActivityResult finishes
 * the screen when that second login returns and opens CenterActivity only on RESULT_OK. A rejected
 * login clears the stored password.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.home.sdk.IFlyHome;
import com.brirebex.smarthome.base.utils.ValidationUtils;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.LoginRequest;
import com.brarevo.http.entity.LoginResponse;

import rsd.account.AccountHelper;
import rsd.ui.App;

public class LoginActivity extends BaseActivity {

    EditText usernameField;
    EditText passwordField;

    private Disposable loginDisposable;

    /**
     * The name extra is added only when non-empty; without it getUserNameExtra returns null and
     * the form starts blank.
     */
    public static void start( Context context, String userName ) {
        Intent intent = new Intent( context, LoginActivity.class );
        if( !TextUtils.isEmpty( userName ) ) {
            intent.putExtra( "userName", userName );
        }
        context.startActivity( intent );
    }

    private String getUserNameExtra( Intent intent ) {
        if( intent == null ) {
            return null;
        }

        Bundle extras = intent.getExtras();
        if( extras == null ) {
            return null;
        }

        return extras.getString( "userName" );
    }

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setupWindow();
        setContentView( R.layout.rsd_login_act );
        initViews();
        fillUserName( getUserNameExtra( getIntent() ) );
    }

    /**
     * If this instance receives a new intent, the form is refilled from that intent rather than
     * from the one it was created with.
     */
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        fillUserName( getUserNameExtra( intent ) );
    }

    /**
     * Both branches clear the password, and focus goes to the first field left empty: a passed
     * name puts the cursor in the password box.
     */
    private void fillUserName( String userName ) {
        Log.e( "BaseActivity", "userName:" + userName );

        if( TextUtils.isEmpty( userName ) ) {
            usernameField.setText( "" );
            passwordField.setText( "" );
            usernameField.requestFocus();
        } else {
            usernameField.setText( userName );
            passwordField.setText( "" );
            passwordField.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops a late response from calling hideLoading or navigating; the dialog
        // is then dismissed so it does not outlive the window.
        disposeLogin();
        hideLoading();
        super.onDestroy();
    }

    private void initViews() {
        usernameField = findViewById( R.id.usernameEt );
        passwordField = findViewById( R.id.pwdEt );
        findViewById( R.id.loginBtn ).setOnClickListener( this::onLoginClick );
        findViewById( R.id.registerBtn ).setOnClickListener( this::onRegisterClick );
        findViewById( R.id.forgetPwdBtn ).setOnClickListener( this::onForgetClick );

        // 监听账户框内容改变事件
        usernameField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
            }
        } );

        //点击键盘的完成键时触发登录事件
        passwordField.setOnEditorActionListener( this::onEditorAction );
    }

    private void onLoginClick( View view ) {
        attemptLogin();
    }

    private void onRegisterClick( View view ) {
        goToRegister();
    }

    private void onForgetClick( View view ) {
        goToForgetPwd();
    }

    /**
     * Only the Done action starts a login; returning false for other actions leaves them to the
     * default handling.
     */
    private boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent ) {
        if( id == EditorInfo.IME_ACTION_DONE ) {
            attemptLogin();
            return true;
        }
        return false;
    }

    private void goToRegister() {
        Intent intent = new Intent( this, RegisterActivity.class );
        startActivity( intent );
    }

    private void goToForgetPwd() {
        Intent intent = new Intent( this, ForgetPwdActivity.class );
        startActivity( intent );
    }

    /**
     * Checks run in order and stop at the first failure with a toast: empty name, a name that is
     * neither a mobile number nor the one fixed exception, empty password, then a password length
     * outside 6 to 20, so 5 or 21 characters are rejected while 6 and 20 pass.
     */
    private void attemptLogin() {

        String username = usernameField.getText().toString();
        if( TextUtils.isEmpty( username ) ) {
            showShortToastRes( R.string.username_not_empty );
            return;
        }

        if( !ValidationUtils.isMobilePhone( username ) && !TextUtils.equals( "19999999999", username ) ) {
            showShortToastRes( R.string.phone_unmatch );
            return;
        }

        String pwd = passwordField.getText().toString();
        if( TextUtils.isEmpty( pwd ) ) {
            showShortToastRes( R.string.pwd_not_empty );
            return;
        }

        if( pwd.length() < 6 || pwd.length() > 20 ) {
            showShortToastRes( R.string.pwd_length_wrong );
            return;
        }

        final LoginRequest loginRequest = AccountHelper.buildLoginRequest( getApplicationContext(), username, pwd );
        login( loginRequest );
    }

    private void disposeLogin() {
        if( this.loginDisposable != null && !this.loginDisposable.isDisposed() ) {
            this.loginDisposable.dispose();
            this.loginDisposable = null;
        }
    }

    public void login( final LoginRequest loginRequest ) {
        // Any earlier request is disposed and the dialog replaced, so a double tap leaves only one
        // request and one dialog.
        disposeLogin();
        showLoading();

        this.loginDisposable = getApiClient().login( loginRequest )
                .subscribeOn( io.reactivex.schedulers.Schedulers.io() )
                .observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
                .subscribeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
                .subscribe( loginResponse -> onLoginResult( loginRequest, loginResponse ), this::onLoginError );
    }

    private void onLoginResult( LoginRequest loginRequest, LoginResponse response ) throws Exception {
        hideLoading();

        // On success the credentials are saved before the session is registered with App; on a
        // rejected login the stored password is cleared and the server's code and message are
        // shown.
        if( response.isSuccess() ) {
            AccountHelper.saveCredentials( getApplicationContext(), loginRequest );
            App.instance.onLogin( response );
            onLoginSuccess();
        } else {
            AccountHelper.clearPassword( getApplicationContext() );
            showLoginError( response.code, response.msg );
        }
    }

    /**
     * Failures with no response land here and get the poor-network toast instead of a server
     * message.
     */
    private void onLoginError( Throwable error ) throws Exception {
        hideLoading();
        onLoginFailure( error );
    }

    public void onLoginSuccess() {
        showShortToast( "登录成功" );

        // The device list is reloaded before either branch below navigates.
        CenterActivity.reloadDeviceList();

        // When IFlyHome.INSTANCE reports no login, the second login starts for result with request
        // code 1, which onActivityResult checks; this screen stays open until it returns.
        if (!IFlyHome.INSTANCE.isLogin()) {
            // 登录小飞
            XiaoFeiWebLoginActivity.startForResult(this, 1);
        } else {
            Intent intent = new Intent(this, CenterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * getErrorMessage combines the generic login error text with the server code and message.
     */
    public void showLoginError( String code, String msg ) {
        String errorMsg = getErrorMessage( getResources().getString( R.string.login_error ), code, msg );
        showShortToast( errorMsg );
    }

    public void onLoginFailure( Throwable error ) {
        String msg = getResources().getString( R.string.login_error );
        showNetworkPoorToast( msg );
    }

    ProgressDialog loadingDialog;

    /**
     * Any previous dialog is dismissed first, so only one is ever showing.
     */
    public void showLoading() {
        hideLoading();

        loadingDialog = new ProgressDialog( this );
        loadingDialog.setMessage( getString( R.string.loading ) );
        loadingDialog.show();
    }

    public void hideLoading() {
        if( loadingDialog != null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Only request code 1 from onLoginSuccess is handled; any result other than RESULT_OK
        // closes the screen without opening CenterActivity.
        if( requestCode == 1 ) { //小飞账号登录
            //如果用户没有登录成功，就销毁当前页
            if( resultCode != Activity.RESULT_OK ) {
                finish();
            } else {
                //登录成功后跳转到主页面
                Intent intent = new Intent( this, CenterActivity.class );
                startActivity( intent );
                finish();
            }
        }
    }
}
