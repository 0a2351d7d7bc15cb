/*
 * Shows a web page in a WebView, with the URL and window title taken from intent extras, and
 * finishes at once when no URL is given. A chrome client shows or hides a progress bar as the page
 * loads, and the back key walks the WebView's history before leaving. On teardown the WebView is
 * hidden and emptied, then destroyed on a delayed timer, and finish clears the window's views
 * before closing.
 */
package rsd.ui.activity;

import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brirebex.smarthome.iflyzte.R;

import java.util.concurrent.TimeUnit;

public class RsdWebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Started with startActivity, so no result is returned to the caller.
     */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, RsdWebViewActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("url", url);

        activity.startActivity(intent);
    }

    public String url;
    public String title;

    /**
     * Returns false when the intent, its extras or the URL is missing; the title may be empty.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        url = bundle.getString("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        title = bundle.getString("title");

        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!parseIntent()) {
            finish();
            return;
        }

        setContentView(R.layout.rsd_web_act);

        // A missing title falls back to a fixed default label.
        if (TextUtils.isEmpty(title)) {
            setTitle("网页");
        } else {
            setTitle(title);
        }

        initWebView();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The delay is the zoom controls timeout plus one second; with a 3000 ms timeout the
            // WebView is destroyed after 4000 ms. interval with take(1) emits once after that
            // delay and completes, acting as a one-shot timer.
            final long TIME = ViewConfiguration.getZoomControlsTimeout() + 1000L;

            webView.setVisibility(View.GONE);
            webView.removeAllViews();

            // destroy the WebView only after the zoom controls have timed out
            Observable.interval(TIME, TIME, TimeUnit.MILLISECONDS)
                    .take(1L)
                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(next -> {
                        // Errors from destroy are swallowed, since the activity is already going
                        // away.
                        try {
                            if (webView != null) {
                                webView.destroy();
                            }
                        } catch (Exception ex) {
                        }
                    }, throwable -> ignoreError(throwable));
        }

        super.onDestroy();
    }

    /**
     * Supplying this empty handler keeps errors from the delayed destroy out of RxJava's global
     * error handling.
     */
    private static void ignoreError(Throwable throwable) throws Exception {
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        WebSettings webSettings = webView.getSettings();

        configureSettings(webSettings);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);
    }

    /**
     * Built as a field initializer, so it exists before initWebView attaches it.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Two thresholds give hysteresis: the bar shows below 20 and hides at 85 or more; at
            // 50 it keeps whatever state it had.
            if (newProgress >= 85) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else if (newProgress < 20) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    };

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings(WebSettings webSettings) {
        // JavaScript and built-in zoom are on, and the wide viewport with overview mode fits the
        // page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    public void finish() {
        // Clears the decor view's children before finishing; when there is no window it returns
        // without finishing.
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) window.getDecorView();
        viewGroup.removeAllViews();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history while it can; otherwise the default back handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {   //表示按返回键
            webView.goBack();   //后退
            return true;    //已处理
        }
        return super.onKeyDown(keyCode, event);
    }
}
