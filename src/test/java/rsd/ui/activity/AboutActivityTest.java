/*
 * Walks from the hub's My menu to the about screen, then checks the version label, the rate and
 * agreement rows and logout. It also checks that the agreement page steps back through its WebView
 * history before it closes. openAbout and row navigate by adapter position and wait until each row
 * has been bound.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J38 the about screen from the hub's "My" menu, J39 the agreement page it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void aboutShowsVersionRatesOpensAgreementAndLogsOut() throws Exception {
        AppRun.registerAndSaveLogin("13800040201", "secret43");
        AppRun.launch();
        AboutActivity about = openAbout(AppRun.nextOf(CenterActivity.class));
        assertEquals("版本号:1.0(1)", ((TextView) about.findViewById(R.id.vesionTv)).getText().toString());

        RecyclerView rows = about.findViewById(R.id.recyclerView);
        // Row 0 sends an ACTION_VIEW for this package's store page instead of starting one of the
        // app's screens.
        row(rows, 0).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.brirebex.smarthome.iflyzte"), rate.getData());

        // Row 1 opens RsdWebViewActivity on a page under the cloud's /html/protocol/ path, and
        // that page is fetched to check its content.
        row(rows, 1).performClick();
        RsdWebViewActivity page = AppRun.nextOf(RsdWebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("rsd.cloud.url") + "/html/protocol/"));
        // The try block closes the response; the body must contain the agreement text.
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(served.body().string().contains("Service agreement"));
        }

        // Logout finishes the screen and ends the session at once, with no looper run in between.
        about.findViewById(R.id.logoutBtn).performClick();
        assertTrue(about.isFinishing());
        assertFalse(App.instance.isLoggedIn());
    }

    @Test
    public void agreementPageGoesBackThroughItsHistoryThenCloses() throws Exception {
        // Launched without any saved login, yet the hub and the about screen still open.
        AppRun.launch();
        row(openAbout(AppRun.nextOf(CenterActivity.class)).findViewById(R.id.recyclerView), 1).performClick();
        RsdWebViewActivity page = AppRun.nextOf(RsdWebViewActivity.class);
        WebView web = page.findViewById(R.id.webView);
        String agreement = shadowOf(web).getLastLoadedUrl();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("服务协议", page.getTitle().toString());

        // the user followed a link on the page: the WebView's history holds both pages
        shadowOf(web).pushEntryToHistory(agreement);
        shadowOf(web).pushEntryToHistory(System.getProperty("rsd.cloud.url") + "/html/protocol/privacy.html");
        // While the WebView can go back, it consumes the back key: onKeyDown returns true, goBack
        // is called once and the activity stays open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // no history left: the back key is the activity's own, which closes the page
        assertFalse(web.canGoBack());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    private static AboutActivity openAbout(CenterActivity hub) throws Exception {
        // The My tab has to be shown first; its row 4 is the about entry.
        hub.findViewById(R.id.myLayout).performClick();
        row(hub.findViewById(R.id.myRecyclerView), 4).performClick();
        return AppRun.nextOf(AboutActivity.class);
    }

    private static View row(RecyclerView rows, int position) {
        // Rows are bound during layout on the main looper, so the wait ends once a holder exists
        // at that position.
        AppRun.until("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
