/*
 * Acts as a launch screen that waits for two things before opening CenterActivity: a two-second
 * timer and an automatic login with the saved LoginRequest. startTimer and checkLogin both start
 * from onCreate and run side by side. Each path, on success or failure, sets its own flag
 * (timerFinished or loginChecked) and calls navigateIfReady, so whichever finishes second triggers
 * navigation. Both results arrive on the main thread, so the two flags are only touched there.
 * onDestroy disposes both subscriptions so no callback runs after the screen is gone.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.getui.demo.DemoIntentService;
import com.getui.demo.DemoPushService;
import com.igexin.sdk.PushManager;
import com.brarevo.http.entity.LoginRequest;
import com.brarevo.http.entity.LoginResponse;

import java.util.concurrent.TimeUnit;

import rsd.account.AccountHelper;
import rsd.ui.App;

public class FirstActivity extends BaseActivity {

	Disposable timerDisposable;
	boolean timerFinished;

	private boolean loginChecked;
	private Disposable loginDisposable;

	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setupWindow();

		PushManager.getInstance().initialize( this.getApplicationContext(), DemoPushService.class );
		PushManager.getInstance().registerPushIntentService( this.getApplicationContext(), DemoIntentService.class );

		startTimer();
		checkLogin();
	}

	private void cancelTimer() {
		if( this.timerDisposable != null && !this.timerDisposable.isDisposed() ) {
			this.timerDisposable.dispose();
			this.timerDisposable = null;
		}
	}

	private void startTimer() {
		cancelTimer();

		// An interval whose initial delay equals its period, plus take(1), emits exactly one tick
		// and then completes; a start at t=0 calls onTimerFired at t=2s.
		this.timerDisposable = Observable.interval( 2L, 2L, TimeUnit.SECONDS )
				.take( 1L )
				.observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
				.subscribe( this::onTimerFired, this::onTimerError );
	}

	private void onTimerFired( Long aLong ) throws Exception {
		cancelTimer();
		this.timerFinished = true;
		navigateIfReady();
	}

	/**
	 * A timer failure still counts as finished, so a broken timer never blocks navigation.
	 */
	private void onTimerError( Throwable error ) throws Exception {
		this.timerFinished = true;
		navigateIfReady();
	}

	// 计时结束且登录检查完成后进入主界面
	private void navigateIfReady() {
		if( this.timerFinished && this.loginChecked ) {
			Intent intent = new Intent( this, CenterActivity.class );
			startActivity( intent );
		}
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		cancelLogin();
		super.onDestroy();
	}

	private void cancelLogin() {
		if( this.loginDisposable != null && !this.loginDisposable.isDisposed() ) {
			this.loginDisposable.dispose();
			this.loginDisposable = null;
		}
	}

	public void checkLogin() {
		final LoginRequest loginRequest = AccountHelper.getSavedLoginRequest( getApplicationContext() );

		// With no saved credentials there is nothing to verify, so the check is marked done at
		// once and navigation waits only for the timer.
		if( loginRequest == null ) {
			this.loginChecked = true;
			navigateIfReady();
			return;
		}

		cancelLogin();
		this.loginDisposable = getApiClient().login( loginRequest )
				.subscribeOn( io.reactivex.schedulers.Schedulers.io() )
				.observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
				.subscribe( loginResponse -> onLoginResult( loginRequest, loginResponse ), this::onLoginError );
	}

	private void onLoginResult( LoginRequest loginRequest, LoginResponse response ) throws Exception {
		// On success the session is registered with App and the request is saved again; on a
		// rejected login only the stored password is cleared; either way navigation proceeds.
		if( response.isSuccess() ) {
			App.instance.onLogin( response );
			AccountHelper.saveCredentials( getApplicationContext(), loginRequest );
		} else {
			AccountHelper.clearPassword( getApplicationContext() );
		}
		this.loginChecked = true;
		navigateIfReady();
	}

	/**
	 * A failed request also marks the check done, so the user still reaches CenterActivity when
	 * the automatic login could not run.
	 */
	private void onLoginError( Throwable error ) throws Exception {
		this.loginChecked = true;
		navigateIfReady();
	}
}
