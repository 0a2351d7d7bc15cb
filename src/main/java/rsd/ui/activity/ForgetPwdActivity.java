/*
 * First step of password recovery. The user enters a phone number, which is checked locally for
 * emptiness and mobile format and then sent to the server to learn whether an account exists. Only
 * an existing account moves on to ModifyPwdActivity with the number, and this screen then
 * finishes. A missing account or a failed request shows a toast and leaves the user here. The
 * pending server check is held in userCheckDisposable and cancelled when a new check starts or the
 * activity is destroyed.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirebex.smarthome.base.utils.ValidationUtils;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.UserIsExistsResponse;

public class ForgetPwdActivity extends BaseActivity {

    EditText phoneField;
    private Disposable userCheckDisposable;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.rsd_forgetpwd_act );
        initViews();
    }

    @Override
    protected void onDestroy() {
        disposeCheck();
        super.onDestroy();
    }

    private void initViews() {
        phoneField = findViewById( R.id.phoneEt );
        findViewById( R.id.nextBtn ).setOnClickListener( this::onNextClick );
    }

    private void onNextClick( View view ) {
        validateAndCheck();
    }

    /**
     * Checks run cheapest first: empty input and a bad format are rejected with a toast before any
     * network call is made.
     */
    private void validateAndCheck() {
        String phone = phoneField.getText().toString();
        if( TextUtils.isEmpty( phone ) ) {
            showShortToastRes( R.string.phone_cannot_empty );
            return;
        }

        if( !ValidationUtils.isMobilePhone( phone ) ) {
            showShortToastRes( R.string.phone_unmatch );
            return;
        }

        checkPhone( phone );
    }

    private void disposeCheck() {
        if( this.userCheckDisposable != null && !this.userCheckDisposable.isDisposed() ) {
            this.userCheckDisposable.dispose();
            this.userCheckDisposable = null;
        }
    }

    private void checkPhone( String phone ) {
        // Disposing any earlier check first means repeated taps leave only the latest request able
        // to deliver a result.
        disposeCheck();
        this.userCheckDisposable = getApiClient().userIsExists( phone )
                .subscribeOn( io.reactivex.schedulers.Schedulers.io() )
                .observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
                .subscribe( response -> onCheckResult( phone, response ), this::handleCheckError );
    }

    /**
     * Three outcomes: an existing account moves on, an unknown one shows the number in a register
     * hint, and any other response is shown as a server error with its details.
     */
    private void onCheckResult( String phone, UserIsExistsResponse response ) throws Exception {
        if( response.isExist() ) {
            goToModifyPwd( phone );
        } else if( response.unExist() ) {
            String msg = getResources().getString( R.string.phone_un_exist_register_format, phone );
            showShortToast( msg );
        } else {
            String msg = getResources().getString( R.string.check_user_isexists_error );
            showResponseError( msg, (BaseResponse) response );
        }
    }

    private void handleCheckError( Throwable error ) throws Exception {
        String msg = getResources().getString( R.string.check_user_isexists_error );
        showNetworkPoorToast( msg );
    }

    /**
     * finish() removes this screen, so going back from ModifyPwdActivity does not return to the
     * phone entry.
     */
    private void goToModifyPwd( String phone ) {
        ModifyPwdActivity.start( this, phone );
        finish();
    }
}
