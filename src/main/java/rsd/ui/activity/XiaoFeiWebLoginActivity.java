/*
 * Runs only the IFlyHome login in a WebView, then hands off according to the type extra. onCreate
 * reads the extras, prepares the window and WebView, initializes the SDK if needed and opens the
 * login page, whose callback registers the WebView under the tag the SDK supplies. On login
 * success, openPageAfterLogin refreshes the auth state and picks one of three routes: no type
 * returns RESULT_OK, "XiaoFeiApiTest" starts the API test screen, and any other type reopens
 * XiaoFeiWebActivity with that type. It finishes itself in each case. onDestroy unregisters the
 * WebView.
 */
package rsd.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.IFlyHomeCallback;
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.TextUtils;

import rsd.ui.App;

public class XiaoFeiWebLoginActivity extends BaseActivity {
    private String title;
    /**
     * Decides where openPageAfterLogin goes. It is null for launches through startForResult.
     */
    private String type;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * An empty type launches nothing. XiaoFeiWebActivity.start uses this when the user is not
     * logged in.
     */
    public static void start(Context context, String type) {
        if (TextUtils.isEmpty(type)) return;
        Intent intent = new Intent(context, XiaoFeiWebLoginActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Sends no extras, so type stays null and a successful login ends with setResult(RESULT_OK).
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, XiaoFeiWebLoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A missing intent or missing extras leave the current fields unchanged; they are not cleared.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        title = bundle.getString("title");
        type = bundle.getString("type");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("XiaoFeiWebLogin","onCreate");
        parseIntent(getIntent());
        Log.e("XiaoFeiWebLogin","onCreate1");
        setupWindow();

        setContentView(R.layout.rsd_xiaofei_weblogin_act);
        setupWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("XiaoFeiWebLogin","onNewIntent");
        // Only the extras change. The running login continues, and its success uses the new type.
        parseIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.e("XiaoFeiWebLogin","onDestroy");
        if (webView != null) {
            try {
                IFlyHome.INSTANCE.unregister(webView);
            } catch (Exception e) {
                Log.e("XiaoFeiWebLogin", "unregister", e);
            }
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Unlike XiaoFeiWebActivity, this starts login without checking isLogin.
     */
    private void setupWebView() {
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        configureWebSettings(webView.getSettings());

        WebViewClient webViewClient = new WebViewClient();
        // These local clients are captured by the callback below, which hands the same instances
        // to the SDK.
        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress >= 85) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        if (!IFlyHome.INSTANCE.isReady()) {
            Log.e("XiaoFeiWebLogin", "not Ready");
            IFlyHome.INSTANCE.init(this, "YOUR_IFLYHOME_CLIENT_ID");
        } else {
            Log.e("XiaoFeiWebLogin", "isReady");
        }

        login(webView, new IFlyHomeCallback() {
            @Override
            public void openNewPage(String tag) {
                Log.e("XiaoFeiWebLogin", "iFlyHomeCallback openWebPage tag = " + tag);
            }

            @Override
            public void closePage() {
                Log.e("XiaoFeiWebLogin", "iFlyHomeCallback closePage");
            }

            @Override
            public WebViewClient getWebViewClient() {
                return webViewClient;
            }

            @Override
            public WebChromeClient getWebChromeClient() {
                return webChromeClient;
            }

            @Override
            public void updateTitle(String title) {
                super.updateTitle(title);
                Log.e("XiaoFeiWebLogin", "iFlyHomeCallback updateTitle title = " + title);
            }

            @Override
            public void updateHeaderColor(String color) {
                super.updateHeaderColor(color);
                Log.e("XiaoFeiWebLogin", "iFlyHomeCallback updateTitle color = " + color);
            }
        });
    }

    /**
     * Every branch finishes this screen after setting a result or starting the next one.
     */
    private void openPageAfterLogin() {
        App.instance.refreshAuthState();
        if (TextUtils.isEmpty(type)) {
            setResult(RESULT_OK);
            finish();
        } else {
            if (TextUtils.equals("XiaoFeiApiTest", type)) {
                // Returns early so the XiaoFeiWebActivity start below is skipped.
                XiaoFeiApiTestActivity.start(this);
                finish();
                return;
            }
            // The user is logged in by now, so start() opens the web page and does not come back
            // here.
            XiaoFeiWebActivity.start(this, type);
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
    }

    private void login(WebView webView, IFlyHomeCallback callback) {
        boolean result = IFlyHome.INSTANCE.openLogin(new IFlyHomeLoginCallback() {
            @Override
            public boolean openNewPage(String tag) {
                Log.e("XiaoFeiWebLogin", "openLogin openNewPage tag = " + tag);
                // The tag from the SDK ties this WebView to the login page, and returning true
                // reports the request as handled.
                IFlyHome.INSTANCE.register(webView, callback, tag);
                return true;
            }

            @Override
            public void onLoginFailed(int type, Throwable e) {
                // Failure is only logged; the screen stays open and no result is set.
                Log.e("XiaoFeiWebLogin", "onLoginFailed type = " + type, e);
            }

            @Override
            public void onLoginSuccess() {
                Log.e("XiaoFeiWebLogin", "onLoginSuccess");
                App.instance.refreshAuthState();
                openPageAfterLogin();
            }
        });
        Log.e("XiaoFeiWebLogin", "login result = " + result);
    }
}
