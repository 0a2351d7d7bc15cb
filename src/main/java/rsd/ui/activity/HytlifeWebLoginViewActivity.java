/*
 * Runs a third-party OAuth login in a WebView and links the resulting tokens to the signed-in
 * user. The page at the url extra is loaded after a cookie reset. When the WebView is about to
 * open one of two fixed redirect hosts, shouldOverrideUrlLoading reads code and state, and
 * requestToken exchanges the code for access and refresh tokens. bindAccount binds the current
 * user with the access token; on success the token is stored on App and submitTertoken sends the
 * refresh token to the app server. Each step reports failure by loading a local fail page, with
 * LoginJsBridge exposed to close the activity.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.TertokenData;
import com.brarevo.http.entity.TertokenSRequest;
import com.brarevo.http.entity.User;

import java.util.concurrent.TimeUnit;

import rsd.hytlife.http.ApiConfig;
import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.BindRequest;
import rsd.hytlife.entity.GetRefreshTokenResponse;
import rsd.ui.App;

public class HytlifeWebLoginViewActivity extends BaseActivity {

	/**
	 * Both are filled from the intent extras by parseIntent; url is also the cookie lookup key in
	 * clearCookies and onDestroy.
	 */
	public String url;
	public String title;

	/**
	 * One disposable per network step (token exchange, binding, refresh-token submission); all
	 * three are disposed in onDestroy.
	 */
	Disposable tokenDisposable;

	Disposable bindDisposable;

	Disposable submitDisposable;

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Both values go into extras under the keys parseIntent reads back; an empty url makes the new
	 * activity finish at once.
	 */
	public static void start( Activity activity, String title, String url ) {
		Intent intent = new Intent( activity, HytlifeWebLoginViewActivity.class );
		intent.putExtra( "title", title );
		intent.putExtra( "url", url );
		activity.startActivity( intent );
	}

	/**
	 * Returns false when there is no intent, no extras or an empty url, and onCreate then finishes
	 * before any layout is set, leaving webView null for onDestroy's check; a missing title is
	 * allowed.
	 */
	private boolean parseIntent() {
		Intent intent = getIntent();
		if( intent == null ) {
			return false;
		}

		Bundle extras = intent.getExtras();
		if( extras == null ) {
			return false;
		}

		url = extras.getString( "url" );
		Log.e( "HytlifeWebLogin", "url = " + url );
		if( TextUtils.isEmpty( url ) ) {
			return false;
		}

		title = extras.getString( "title" );
		return true;
	}

	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( !parseIntent() ) {
			finish();
			return;
		}

		setContentView( R.layout.rsd_web_act );
		if( TextUtils.isEmpty( title ) ) {
			setTitle( "网页" );
		} else {
			setTitle( title );
		}

		initWebView();
	}

	@Override
	protected void onDestroy() {
		if( this.webView != null ) {
			// The WebView is hidden and emptied now but destroyed only after the zoom controls
			// timeout plus one second; a 3000 ms timeout would give a 4000 ms delay.
			long delay = ViewConfiguration.getZoomControlsTimeout() + 1000L;

			webView.setVisibility( View.GONE );
			webView.removeAllViews();

			// The subscription is not kept, so it still fires after this activity is destroyed;
			// any error is passed to ignoreDestroyError and dropped.
			Observable.interval( delay, delay, TimeUnit.MILLISECONDS )
					.take( 1L )
					.subscribeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
					.subscribe( this::destroyWebView, HytlifeWebLoginViewActivity::ignoreDestroyError );

			CookieManager manager = CookieManager.getInstance();
			if( manager != null ) {
				// If url still has cookies, they are overwritten with an empty value; the callback
				// only logs whether the write succeeded.
				String cookie = manager.getCookie( url );
				Log.e( "HytlifeWebLogin", "cookie present = " + !TextUtils.isEmpty( cookie ) );
				if( !TextUtils.isEmpty( cookie ) ) {
					manager.setCookie( url, "", new ValueCallback() {
						@Override
						public void onReceiveValue( Object value ) {
							logCookieRemoval( (Boolean) value );
						}

						public void logCookieRemoval( Boolean value ) {
							Log.e( "HytlifeWebLogin", "value = " + value );
						}
					} );
				}
			}
		}

		disposeToken();
		disposeBind();
		disposeSubmit();

		super.onDestroy();
	}

	/**
	 * Any exception from destroy is caught and dropped, so the delayed call cannot crash after the
	 * activity is gone.
	 */
	private void destroyWebView( Long aLong ) throws Exception {
		try {
			if( this.webView != null ) {
				this.webView.destroy();
			}
		} catch( Exception e ) {
		}
	}

	private static void ignoreDestroyError( Throwable error ) throws Exception {
	}

	private void initWebView() {
		webView = findViewById( R.id.webView );
		progressBar = findViewById( R.id.progressBar );
		// Settings and both clients are in place before loadUrl, so the first page already runs
		// with JavaScript and its navigations pass through webViewClient.
		configureWebSettings( this.webView.getSettings() );

		webView.setWebViewClient( webViewClient );
		webView.setWebChromeClient( chromeClient );

		// Cookies are reset before the first load, so the login page starts from the state
		// clearCookies leaves.
		clearCookies();

		webView.loadUrl( url );
	}

	/**
	 * Does nothing when url has no cookies. Otherwise it reads one fixed host's cookie, removes
	 * all cookies, writes that host's saved value back and flushes to storage; the second read
	 * only logs whether it is present.
	 */
	private void clearCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		if( cookieManager == null ) {
			return;
		}

		String cookie = cookieManager.getCookie( this.url );
		Log.e( "HytlifeWebLogin", this.url + " cookie present = " + !TextUtils.isEmpty( cookie ) );
		if( TextUtils.isEmpty( cookie ) ) {
			return;
		}

		String resetCookie = cookieManager.getCookie( "homev2.iflyos.cn" );
		Log.e( "HytlifeWebLogin", "homev2.iflyos.cn1.resetCookie present = " + !TextUtils.isEmpty( resetCookie ) );
		cookieManager.removeAllCookies( HytlifeWebLoginViewActivity::logCookieRemoval );
		cookieManager.setAcceptCookie( true );
		cookieManager.setCookie( "homev2.iflyos.cn", resetCookie );
		cookieManager.flush();

		resetCookie = cookieManager.getCookie( "homev2.iflyos.cn" );
		Log.e( "HytlifeWebLogin", "homev2.iflyos.cn2.resetCookie present = " + !TextUtils.isEmpty( resetCookie ) );
	}

	private static void logCookieRemoval( Boolean value ) {
		Log.e( "HytlifeWebLogin", "removeAllCookies value = " + value );
	}

	@SuppressLint( "SetJavaScriptEnabled" )
	private void configureWebSettings( WebSettings settings ) {
		// JavaScript must be on for the rsdloginjs bridge added in showFailPage and
		// showSuccessPage to be callable from page script.
		settings.setJavaScriptEnabled( true );
		settings.setSupportZoom( true );
		settings.setBuiltInZoomControls( true );
		settings.setUseWideViewPort( true );
		settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
		settings.setLoadWithOverviewMode( true );
	}

	/**
	 * Removes all children of the decor view, which includes the WebView, before finishing; with
	 * no window the call returns and the activity is not finished.
	 */
	@Override
	public void finish() {
		if( getWindow() == null ) {
			return;
		}

		final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		decor.removeAllViews();
		super.finish();
	}

	/**
	 * Back steps through the WebView history first and leaves the activity only when there is no
	 * earlier page.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( ( keyCode == KeyEvent.KEYCODE_BACK ) && this.webView.canGoBack() ) {
			this.webView.goBack();
			return true;
		} else {
			return super.onKeyDown( keyCode, event );
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			super.onPageStarted( view, url, favicon );
			Log.e( "HytlifeWebLogin", "onPageStarted url = " + url );
		}

		@Override
		public void onPageFinished( WebView view, String url ) {
			super.onPageFinished( view, url );
			Log.e( "HytlifeWebLogin", "onPageFinished url = " + url );
		}

		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest request ) {
			return super.shouldInterceptRequest( view, request );
		}

		// This String overload only logs and lets the WebView load every URL itself; the redirect
		// check is in the WebResourceRequest overload below.
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			Log.e( "HytlifeWebLogin", "shouldOverrideUrlLoading url = " + url );
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
			// 授权回调：从回调地址中取出 code 和 state
			Uri uri = request.getUrl();
			String host = uri.getHost();
			// Only navigations to the two fixed redirect hosts are intercepted, and those are
			// never loaded; returning false for any other host lets the WebView load it normally.
			if( "www.baidu.com".equals( host ) || "m.baidu.com".equals( host ) ) {
				String state = uri.getQueryParameter( "state" );
				String code = uri.getQueryParameter( "code" );
				Log.e( "HytlifeWebLogin", "shouldOverrideUrlLoading host = " + host + ",state = " + state + ",code present = " + !TextUtils.isEmpty( code ) );
				// The token exchange starts only when state equals the fixed expected value and a
				// code is present; any mismatch shows the fail page instead.
				if( TextUtils.equals( state, "16" ) && !TextUtils.isEmpty( code ) ) {
					requestToken( code );
				} else {
					showFailPage();
				}
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
			Log.e( "HytlifeWebLogin", "getScheme = " + request.getUrl().getScheme() );
			super.onReceivedError( view, request, error );
		}

		@Override
		public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse ) {
			Log.e( "HytlifeWebLogin", "onReceivedHttpError" );
			super.onReceivedHttpError( view, request, errorResponse );
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
			super.onReceivedError( view, errorCode, description, failingUrl );
			Log.e( "HytlifeWebLogin", "errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl );
		}

		@Override
		public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
			Log.e( "HytlifeWebLogin", "onReceivedSslError" );
			super.onReceivedSslError( view, handler, error );
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
			// Storage quota requests are granted at twice the size asked for; an estimate of 5 MB
			// raises the quota to 10 MB.
			quotaUpdater.updateQuota( estimatedSize * 2 );
		}

		@Override
		public void onReachedMaxAppCacheSize( long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
			quotaUpdater.updateQuota( spaceNeeded * 2 );
		}

		@Override
		public void onProgressChanged( WebView view, int newProgress ) {
			super.onProgressChanged( view, newProgress );
			// The bar is hidden at 85 or above and shown again below 20; in between it keeps its
			// current state, so progress 50 after 90 leaves it hidden.
			if( newProgress >= 85 ) {
				if( progressBar != null ) {
					progressBar.setVisibility( View.GONE );
				}
			} else if( newProgress < 20 ) {
				if( progressBar != null ) {
					progressBar.setVisibility( View.VISIBLE );
				}
			}
		}

		/**
		 * 该方法的作用是获得网页的标题
		 */
		@Override
		public void onReceivedTitle( WebView view, String title ) {
			super.onReceivedTitle( view, title );
		}
	};

	private void disposeToken() {
		if( this.tokenDisposable != null && !this.tokenDisposable.isDisposed() ) {
			this.tokenDisposable.dispose();
			this.tokenDisposable = null;
		}
	}

	private void requestToken( String code ) {
		// Exchanges the authorization code for tokens in a form-encoded request; the redirect
		// address passed here has one of the hosts intercepted in shouldOverrideUrlLoading.
		this.tokenDisposable = App.instance.getHytlifeApi()
				.fetchToken( "application/x-www-form-urlencoded",
						"http://www.baidu.com",
						"authorization_code",
						code,
						"YOUR_CLIENT_ID",
						"YOUR_CLIENT_SECRET" )
				.subscribeOn( io.reactivex.schedulers.Schedulers.io() )
				.observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
				.subscribe( this::onTokenResponse, this::onTokenError );
	}

	private void onTokenResponse( GetRefreshTokenResponse response ) throws Exception {
		// Both tokens must be present: the access token is used for binding, and the refresh token
		// goes to submitTertoken after a successful bind.
		if( TextUtils.isEmpty( response.refresh_token ) || TextUtils.isEmpty( response.access_token ) ) {
			showFailPage();
			return;
		}

		bindAccount( response.access_token, response.refresh_token );
	}

	private void onTokenError( Throwable error ) throws Exception {
		showFailPage();
	}

	private void disposeBind() {
		if( this.bindDisposable != null && !this.bindDisposable.isDisposed() ) {
			this.bindDisposable.dispose();
			this.bindDisposable = null;
		}
	}

	/**
	 * Exposed to page script as rsdloginjs; JavascriptInterface methods are called off the UI
	 * thread, so each one posts finish() to the UI thread.
	 */
	public class LoginJsBridge {

		@JavascriptInterface
		public void loginok() {
			runOnUiThread( this::closeOnSuccess );
		}

		private void closeOnSuccess() {
			HytlifeWebLoginViewActivity.this.finish();
		}

		@JavascriptInterface
		public void loginfail() {
			runOnUiThread( this::closeOnFail );
		}

		private void closeOnFail() {
			HytlifeWebLoginViewActivity.this.finish();
		}
	}

	private void showFailPage() {
		// The bridge is added before loading the local page, since an added interface becomes
		// visible to pages only after a new load.
		this.webView.addJavascriptInterface( new LoginJsBridge(), "rsdloginjs" );
		this.webView.loadUrl( "file:///android_asset/third/third_party_oauth_fail.html" );
	}

	private void showSuccessPage() {
		this.webView.addJavascriptInterface( new LoginJsBridge(), "rsdloginjs" );
		this.webView.loadUrl( "file:///android_asset/third/third_party_oauth_success.html" );
	}

	/**
	 * Returns silently when no user is signed in, leaving the WebView on the page already shown;
	 * otherwise the access token is turned into a bearer header value through
	 * ApiConfig.toBearerToken.
	 */
	private void bindAccount( final String rsdToken, final String refreshToken ) {
		User user = App.instance.getLoginUser();
		if( user == null ) {
			return;
		}

		int userId = user.getId();
		String token = ApiConfig.toBearerToken( rsdToken );

		this.bindDisposable = App.instance.getHytlifeApi()
				.bindDevice( token, new BindRequest( userId ) )
				.subscribeOn( io.reactivex.schedulers.Schedulers.io() )
				.observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
				.subscribe( response -> onBindResult( rsdToken, refreshToken, response ), this::onBindError );
	}

	private void onBindResult( String rsdToken, String refreshToken, BaseResponse response ) throws Exception {
		// On success the result page is shown and the access token stored before the refresh token
		// is submitted; on failure the server message is shown, or a default text when it is
		// empty.
		if( response.isSuccess() ) {
			showSuccessPage();
			App.instance.setRsdToken( rsdToken );

			submitTertoken( refreshToken );
		} else {
			showFailPage();

			if( TextUtils.isEmpty( response.msg ) ) {
				showShortToast( "绑定用户失败！" );
			} else {
				showShortToast( response.msg );
			}
		}
	}

	private void onBindError( Throwable error ) throws Exception {
		showFailPage();
		showShortToast( "绑定用户失败！" );
	}

	private void disposeSubmit() {
		if( this.submitDisposable != null && !this.submitDisposable.isDisposed() ) {
			this.submitDisposable.dispose();
			this.submitDisposable = null;
		}
	}

	private void submitTertoken( String refreshToken ) {
		// Needs the app's own session token; without it the refresh token is not submitted. The
		// refresh token is wrapped in TertokenData and serialized to a JSON string, which
		// TertokenSRequest carries.
		String userToken = App.instance.getToken();
		if( TextUtils.isEmpty( userToken ) ) {
			return;
		}

		String tertoken = App.instance.getGson().toJson( new TertokenData( refreshToken ) );
		this.submitDisposable = getApiService().tertokenS( userToken, new TertokenSRequest( tertoken ) )
				.subscribeOn( io.reactivex.schedulers.Schedulers.io() )
				.observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
				.subscribe( HytlifeWebLoginViewActivity::onTertokenResponse, HytlifeWebLoginViewActivity::ignoreError );
	}

	/**
	 * The submission's result and errors are ignored; the success page is already showing by then.
	 */
	private static void onTertokenResponse( com.brarevo.http.entity.BaseResponse response ) throws Exception {
	}

	private static void ignoreError( Throwable error ) throws Exception {
	}
}
