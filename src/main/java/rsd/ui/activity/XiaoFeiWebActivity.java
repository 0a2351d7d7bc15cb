/*
 * Hosts IFlyHome SDK web pages in a WebView. The page is either an authorization page for binding
 * a device or one of five account pages chosen by a type string. start() sends users who are not
 * logged in to XiaoFeiWebLoginActivity, and startBind() launches the bind flow for a result.
 * onCreate checks the intent extras; setupWebView then initializes the SDK if needed and either
 * runs login(), whose success leads to openPageAfterLogin, or goes straight to openPage. Both
 * paths register the WebView with the SDK, and onDestroy unregisters it. The bind outcome goes
 * back to the caller as extras on a RESULT_OK intent.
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
import com.iflytek.home.sdk.callback.AuthResultCallback;
import com.iflytek.home.sdk.callback.IFlyHomeCallback;
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.TextUtils;

import rsd.ui.App;
import rsd.xiaofei.entity.XiaoFeiSmartConfigInfo;

public class XiaoFeiWebActivity extends BaseActivity {
    /**
     * Read from the intent and applied as the screen title only when it is non-empty.
     */
    private String title;
    /**
     * Either "bind" or one of the five page types; it selects the branch in openPage and
     * openPageAfterLogin.
     */
    private String type;
    /**
     * Parsed from the "info" JSON extra. It is non-null whenever type is "bind" once parseIntent
     * has returned true.
     */
    private XiaoFeiSmartConfigInfo configInfo;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Kept as fields so the SDK callbacks can return these same instances from getWebViewClient
     * and getWebChromeClient.
     */
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    /**
     * Does not check login. If the user is not logged in, setupWebView runs the login flow on this
     * screen before authorizing.
     */
    public static void startBind(Activity activity, String info, int requestCode) {
        Intent intent = new Intent(activity, XiaoFeiWebActivity.class);
        intent.putExtra("type", "bind");
        intent.putExtra("info", info);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context, String type) {
        // An empty type launches nothing.
        if (TextUtils.isEmpty(type)) return;
        if (!IFlyHome.INSTANCE.isLogin()) {
            // The login screen reopens this activity with the same type once login succeeds.
            XiaoFeiWebLoginActivity.start(context, type);
            return;
        }
        Intent intent = new Intent(context, XiaoFeiWebActivity.class);
        // Only the five page types that openPage handles get a title. Any other type is passed on
        // without one.
        if (TextUtils.equals(type, "skills")) {
            intent.putExtra("title", "技能");
        } else if (TextUtils.equals(type, "accounts")) {
            intent.putExtra("title", "小飞");
        } else if (TextUtils.equals(type, "clocks")) {
            intent.putExtra("title", "我的闹钟");
        } else if (TextUtils.equals(type, "controlled-devices")) {
            intent.putExtra("title", "被控设备");
        } else if (TextUtils.equals(type, "personal-sounds")) {
            intent.putExtra("title", "个性音库");
        }
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Returns true when type is non-empty and either is not "bind", or is "bind" with an info
     * string that Gson parses into a non-null config. An empty info gives false. Malformed JSON
     * throws inside fromJson, is logged, and also gives false.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return false;
        title = bundle.getString("title");
        String type = bundle.getString("type");
        if (TextUtils.isEmpty(type)) return false;
        if (TextUtils.equals("bind", type)) {
            this.type = type;
            String info = bundle.getString("info");
            if(TextUtils.isEmpty(info))return false;
            try {
                configInfo = App.instance.getGson().fromJson(info, XiaoFeiSmartConfigInfo.class);
                Log.e("XiaoFeiWebActivity","configInfo = " + configInfo);
                if(configInfo != null) return true;
            } catch (Exception e) {
                Log.e("XiaoFeiWebActivity", "configInfo", e);
            }
        }else{
            this.type = type;
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means an invalid launch never touches the views or the
        // SDK.
        if (!parseIntent()) {
            finish();
            return;
        }
        setContentView(R.layout.rsd_xiaofei_web_act);

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Exceptions from unregister are logged so they do not interrupt destruction.
            try {
                IFlyHome.INSTANCE.unregister(webView);
            } catch (Exception e) {
                Log.e("XiaoFeiWebActivity", "unregister", e);
            }
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because it looks up the progress bar and WebView in the
     * layout.
     */
    private void setupWebView() {
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        configureWebSettings(webView.getSettings());

        webViewClient = new WebViewClient();
        webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides at 85 percent, not 100, so it disappears shortly before the page
                // reports full load.
                if (newProgress >= 85) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Initialization happens here, before the isLogin check and the SDK calls that follow it.
        if (!IFlyHome.INSTANCE.isReady()) {
            Log.e("XiaoFeiWebActivity", "not Ready");
            IFlyHome.INSTANCE.init(this, "YOUR_IFLYHOME_CLIENT_ID");
        } else {
            Log.e("XiaoFeiWebActivity", "isReady");
        }

        // Logged-in users get the page directly. Otherwise login() shows the login page first and
        // continues in openPageAfterLogin.
        if (!IFlyHome.INSTANCE.isLogin()) {
            Log.e("XiaoFeiWebActivity", "not Login");
            login();
        } else {
            Log.e("XiaoFeiWebActivity", "isLogin");
            openPage();
        }
    }


    private void login() {
        // When the SDK asks for a page through openNewPage, the WebView is registered under the
        // tag it supplies. The tag that register returns is kept for opening the target page after
        // login, and returning true reports the request as handled.
        boolean result = IFlyHome.INSTANCE.openLogin(new IFlyHomeLoginCallback() {
            // Set in openNewPage. It stays null if onLoginSuccess arrives without an earlier
            // openNewPage call.
            private String registerTag;

            @Override
            public boolean openNewPage(String tag) {
                Log.e("XiaoFeiWebActivity", "openLogin openNewPage tag = " + tag);
                registerTag = IFlyHome.INSTANCE.register(webView, new IFlyHomeCallback() {
                    @Override
                    public void openNewPage(String tag) {
                        Log.e("XiaoFeiWebActivity", "iFlyHomeCallback openWebPage tag = " + tag);
                    }

                    @Override
                    public void closePage() {
                        Log.e("XiaoFeiWebActivity", "iFlyHomeCallback closePage");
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
                        Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle title = " + title);
                    }

                    @Override
                    public void updateHeaderColor(String color) {
                        super.updateHeaderColor(color);
                        Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle color = " + color);
                    }
                }, tag);
                return true;
            }

            @Override
            public void onLoginFailed(int type, Throwable e) {
                Log.e("XiaoFeiWebActivity", "onLoginFailed type = " + type, e);
            }

            @Override
            public void onLoginSuccess() {
                Log.e("XiaoFeiWebActivity", "onLoginSuccess");
                App.instance.refreshAuthState();
                // Passes the tag from the login registration so the target page opens in the
                // WebView that is already registered.
                openPageAfterLogin(registerTag);
            }
        });
        Log.e("XiaoFeiWebActivity", "login result = " + result);
    }

    /**
     * Runs when already logged in. configInfo is non-null for "bind" because parseIntent rejects
     * a bind intent without it.
     */
    private void openPage() {
        Log.e("XiaoFeiWebActivity", "onNext mType = " + type);
        if (TextUtils.equals(type, "bind")) {
            Log.e("XiaoFeiWebActivity", "onNext bind");
            // Registered without a tag; the authorization page below is opened directly on the
            // WebView.
            IFlyHome.INSTANCE.register(webView, new IFlyHomeCallback() {
                @Override
                public void openNewPage(String tag) {
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback openWebPage tag = " + tag);
                }

                @Override
                public void closePage() {
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback closePage");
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
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle title = " + title);
                }

                @Override
                public void updateHeaderColor(String color) {
                    super.updateHeaderColor(color);
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle color = " + color);
                }
            });
            // Success returns type 1 with the device sn and mac, and failure returns type 2 with
            // the message. Both use RESULT_OK, so the caller must tell them apart by the "type"
            // extra.
            IFlyHome.INSTANCE.openAuthorizePage(webView, configInfo.authURL, new AuthResultCallback() {
                @Override
                public void onSuccess() {
                    Log.e("XiaoFeiWebActivity", "openAuthorizePage success");
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("sn", configInfo.sn);
                    intent.putExtra("mac", configInfo.mac);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailed(String message) {
                    Log.e("XiaoFeiWebActivity", "openAuthorizePage onFailed message = " + message);
                    Intent intent = new Intent();
                    intent.putExtra("type", 2);
                    intent.putExtra("failed_message", message);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (TextUtils.equals(type, "skills")
                || TextUtils.equals(type, "accounts")
                || TextUtils.equals(type, "clocks")
                || TextUtils.equals(type, "controlled-devices")
                || TextUtils.equals(type, "personal-sounds")
                ) {
            // The tag returned by register identifies this WebView when openWebPage loads the page
            // named by type.
            String registerTag = IFlyHome.INSTANCE.register(webView, new IFlyHomeCallback() {
                @Override
                public void openNewPage(String tag) {
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback openWebPage tag = " + tag);
                }

                @Override
                public void closePage() {
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback closePage");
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
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle title = " + title);
                }

                @Override
                public void updateHeaderColor(String color) {
                    super.updateHeaderColor(color);
                    Log.e("XiaoFeiWebActivity", "iFlyHomeCallback updateTitle color = " + color);
                }
            });
            IFlyHome.INSTANCE.openWebPage(registerTag, type);
        }
    }

    /**
     * Same branching as openPage, but reached after login. Keep the two type lists and
     * the result extras in step.
     */
    private void openPageAfterLogin(String registerTag) {
        Log.e("XiaoFeiWebActivity", "onLoginNext mType = " + type);
        App.instance.refreshAuthState();
        if (TextUtils.equals(type, "bind")) {
            Log.e("XiaoFeiWebActivity", "onLoginNext bind");
            // No register call here, because the WebView was already registered during login's
            // openNewPage.
            IFlyHome.INSTANCE.openAuthorizePage(webView, configInfo.authURL, new AuthResultCallback() {
                @Override
                public void onSuccess() {
                    Log.e("XiaoFeiWebActivity", "openAuthorizePage success");
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("sn", configInfo.sn);
                    intent.putExtra("mac", configInfo.mac);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailed(String message) {
                    Log.e("XiaoFeiWebActivity", "openAuthorizePage onFailed message = " + message);
                    Intent intent = new Intent();
                    intent.putExtra("type", 2);
                    intent.putExtra("failed_message", message);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else if (TextUtils.equals(type, "skills")
                || TextUtils.equals(type, "accounts")
                || TextUtils.equals(type, "clocks")
                || TextUtils.equals(type, "controlled-devices")
                || TextUtils.equals(type, "personal-sounds")
                ) {
            // type is also the page name passed to the SDK.
            IFlyHome.INSTANCE.openWebPage(registerTag, type);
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
}
