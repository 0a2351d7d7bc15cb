/*
 * Shows an iFlyHome SDK web page (the "clocks" page) inside a WebView and handles SDK login before
 * it. onViewCreated calls initViews, which configures the WebView, installs a client and a
 * progress-tracking chrome client, initializes the SDK if it is not ready, and then either starts
 * login or opens the page at once. When a login is needed, the login callback registers the
 * WebView with the login URL, keeps the returned registration, and on success opens the page on
 * that same registration. The two clients are kept in fields so every SDK callback hands back the
 * same instances, and onDestroy unregisters the WebView from the SDK.
 */
package rsd.ui.xiaoda;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ClockFragment extends ToastFragment {

    /**
     * Set in initViews and cleared in onDestroy; SDK callbacks registered with it may still run
     * after it is cleared.
     */
    public WebView webView;
    /**
     * Kept as fields because the SDK asks the registered callbacks for its clients, and both
     * registration paths must return these same instances.
     */
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private ProgressBar progressBar;
    /**
     * Page tag handed to openWebPage; only the five values checked in openPage and
     * openPageAfterLogin lead to a page being opened.
     */
    private String type = "clocks";

    public static ClockFragment newInstance() {
        return new ClockFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xiaoda_fragment_clock, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onDestroy() {

        // The null check skips unregistering when the view was never set up or was already
        // released.
        if (webView != null) {
            // Unregister failures are only logged, so super.onDestroy still runs.
            try {
                IFlyHome.INSTANCE.unregister(webView);
            } catch (Exception e) {
                Log.e("XiaoDaClockFragment", "unregister", e);
            }
            webView = null;
        }

        super.onDestroy();
    }

    private void initViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webView);
        // Settings are applied before the clients are installed and before any page is registered
        // or loaded.
        configureWebSettings(webView.getSettings());

        webViewClient = new WebViewClient();
        webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);


                // Hides the bar once loading reaches 85: progress 90 hides it, progress 40 shows
                // it again.
                if (newProgress >= 85) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Initialization runs only when the SDK reports it is not ready, and it must come before
        // the login check below.
        if (!IFlyHome.INSTANCE.isReady()) {
            Log.e("XiaoDaClockFragment", "not Ready");
            IFlyHome.INSTANCE.init(App.instance, "YOUR_IFLYHOME_APP_ID");
        } else {
            Log.e("XiaoDaClockFragment", "isReady");
        }

        if (!IFlyHome.INSTANCE.isLogin()) {
            Log.e("XiaoDaClockFragment", "not Login");
            openLogin();
        } else {
            Log.e("XiaoDaClockFragment", "isLogin");
            openPage();
        }

    }

    private void openLogin() {
        // The boolean returned by the SDK is only logged; nothing here depends on it.
        boolean ret = IFlyHome.INSTANCE.openLogin(new IFlyHomeLoginCallback() {
            // Filled only in openNewPage; onLoginSuccess passes on whatever this holds at that
            // moment.
            private String registration;

            @Override
            public boolean openNewPage(String url) {
                Log.e("XiaoDaClockFragment", "openLogin openNewPage tag = " + url);

                // Registers the WebView with the SDK for the login URL; the returned registration
                // is later used to open the target page.
                registration = IFlyHome.INSTANCE.register(webView, new IFlyHomeCallback() {

                    @Override
                    public void openNewPage(String tag) {
                        Log.e("XiaoDaClockFragment", "iFlyHomeCallback openWebPage tag = " + tag);
                    }

                    @Override
                    public void closePage() {
                        Log.e("XiaoDaClockFragment", "iFlyHomeCallback closePage");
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
                        Log.e("XiaoDaClockFragment", "iFlyHomeCallback updateTitle title = " + title);
                    }

                    @Override
                    public void updateHeaderColor(String color) {
                        super.updateHeaderColor(color);
                        Log.e("XiaoDaClockFragment", "iFlyHomeCallback updateTitle color = " + color);
                    }
                }, url);

                return true;
            }


            @Override
            public void onLoginFailed(int errorType, Throwable tr) {
                Log.e("XiaoDaClockFragment", "onLoginFailed type = " + errorType, tr);
            }

            @Override
            public void onLoginSuccess() {
                Log.e("XiaoDaClockFragment", "onLoginSuccess");
                // On the login path the auth state is refreshed here and once more inside
                // openPageAfterLogin.
                App.instance.refreshAuthState();
                openPageAfterLogin(registration);
            }
        });
        Log.e("XiaoDaClockFragment", "login result = " + ret);
    }

    private void openPage() {
        Log.e("XiaoDaClockFragment", "onNext mType = " + type);
        // The chain sets type to the value it already holds; its only effect is to return without
        // registering when type is none of the five known tags.
        if (TextUtils.equals(type, "skills"))
            type = "skills";
        else if (TextUtils.equals(type, "accounts"))
            type = "accounts";
        else if (TextUtils.equals(type, "clocks"))
            type = "clocks";
        else if (TextUtils.equals(type, "controlled-devices"))
            type = "controlled-devices";
        else if (TextUtils.equals(type, "personal-sounds"))
            type = "personal-sounds";
        else
            return;

        // Registers the WebView without a URL; the registration it returns names the target for
        // openWebPage below.
        final String registration = IFlyHome.INSTANCE.register(webView, new IFlyHomeCallback() {

            @Override
            public void openNewPage(String tag) {
                Log.e("XiaoDaClockFragment", "iFlyHomeCallback openWebPage tag = " + tag);
            }

            @Override
            public void closePage() {
                Log.e("XiaoDaClockFragment", "iFlyHomeCallback closePage");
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
                Log.e("XiaoDaClockFragment", "iFlyHomeCallback updateTitle title = " + title);
            }

            @Override
            public void updateHeaderColor(String color) {
                super.updateHeaderColor(color);
                Log.e("XiaoDaClockFragment", "iFlyHomeCallback updateTitle color = " + color);
            }
        });

        IFlyHome.INSTANCE.openWebPage(registration, type);
    }

    /**
     * Reuses the registration made during login instead of registering the WebView again, and like
     * openPage returns early for an unknown tag.
     */
    private void openPageAfterLogin(String registration) {
        App.instance.refreshAuthState();
        Log.e("XiaoDaClockFragment", "onLoginNext mType = " + type);
        if (TextUtils.equals(type, "skills"))
            type = "skills";
        else if (TextUtils.equals(type, "accounts"))
            type = "accounts";
        else if (TextUtils.equals(type, "clocks"))
            type = "clocks";
        else if (TextUtils.equals(type, "controlled-devices"))
            type = "controlled-devices";
        else if (TextUtils.equals(type, "personal-sounds"))
            type = "personal-sounds";
        else
            return;

        IFlyHome.INSTANCE.openWebPage(registration, type);
    }

    /**
     * The annotation only silences the lint warning about turning on JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Wide viewport together with overview mode makes pages load zoomed out to the screen
        // width.
        settings.setUseWideViewPort(true);
        // The single-column layout algorithm, the built-in zoom controls and support for zoom
        // change how pages are shown and zoomed, not what they load.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
    }

}
