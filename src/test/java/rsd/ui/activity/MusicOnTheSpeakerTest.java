/*
 * Covers music playback on a speaker bound to the account, driven from the hub's find tab.
 * hubWithSpeaker builds the logged-in hub and can activate, bind and authorise a new speaker
 * through the XiaoFeiWebLoginActivity sign-in. Each test then clicks through SongsListActivity,
 * XiaoFeiPlayActivity or MusicCollectActivity. Results are read from App.getMusicControlState
 * through state, which changes only some time after a click, so every check polls with
 * AppRun.until instead of asserting straight away.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.DeviceActivatResponse;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.adapter.songs.SongItem;
import rsd.ui.adapter.songs.SongsQuickAdapter;
import rsd.xiaofei.entity.MusicControlState;
import standin.StandIns;

/** Music on the stand-in speaker from the hub's find tab: charts, now playing, favourites. */
@RunWith(RobolectricTestRunner.class)
public class MusicOnTheSpeakerTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }


    @Test
    public void chartLoadsMoreSongsAndPlaysOneOnTheSpeaker() throws Exception {
        CenterActivity hub = hubWithSpeaker("13800081001", true);
        SongsListActivity chart = openChart(hub);
        RecyclerView songs = chart.findViewById(R.id.recyclerView);
        // Scrolling to row 9, the last of the first ten, must fetch the next page and bring the
        // list to 20.
        songs.scrollToPosition(9);
        AppRun.until("the second page", () -> songs.getAdapter().getItemCount() == 20);
        songs.scrollToPosition(12);
        // Row 12 is the thirteenth song of chart 1, so the player must show Song 1-13.
        row(songs, 12).findViewById(R.id.itemView).performClick();
        AppRun.until("played", () -> "播放成功".equals(ShadowToast.getTextOfLatestToast()));
        XiaoFeiPlayActivity play = AppRun.nextOf(XiaoFeiPlayActivity.class);
        assertEquals("Song 1-13", ((TextView) play.findViewById(R.id.songNameTv)).getText().toString());
    }

    @Test
    public void nowPlayingPausesSkipsSetsTheVolumeAndLikes() throws Exception {
        CenterActivity hub = hubWithSpeaker("13800081002", true);
        // Play all starts the chart; its player is closed so that the hub's player bar can be
        // tested as the way back in.
        openChart(hub).findViewById(R.id.playAllTv).performClick();
        AppRun.nextOf(XiaoFeiPlayActivity.class).finish();
        hub.findViewById(R.id.playerLayout).performClick();
        XiaoFeiPlayActivity play = AppRun.nextOf(XiaoFeiPlayActivity.class);
        // state() can be null until the first state arrives, so only this first wait checks for
        // null.
        AppRun.until("playing 1-1", () -> state() != null && state().music_player.playing && "1-1".equals(state().music.id));

        play.findViewById(R.id.playPauseIv).performClick();
        AppRun.until("paused", () -> !state().music_player.playing);
        play.findViewById(R.id.nextIv).performClick();
        AppRun.until("the next song", () -> "1-2".equals(state().music.id) && state().music_player.playing);
        assertEquals("Song 1-2", ((TextView) play.findViewById(R.id.songNameTv)).getText().toString());

        SeekBar volume = play.findViewById(R.id.voiceSeekBar);
        // A tap at 30 percent of the track, measured inside the padding, must bring the speaker to
        // volume 30.
        float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.3f;
        touch(volume, MotionEvent.ACTION_DOWN, x);
        touch(volume, MotionEvent.ACTION_UP, x);
        AppRun.until("volume 30", () -> state().speaker.volume == 30);
        // Each volume key moves by 5, as the waits show: 30 up to 35, then back to 30, and the
        // seek bar must follow the key change too.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppRun.until("volume 35", () -> state().speaker.volume == 35);
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppRun.until("volume 30 again", () -> state().speaker.volume == 30 && volume.getProgress() == 30);
        // 98 percent lands above 95, and one key step up must then stop at 100 rather than pass
        // it.
        float high = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.98f;
        touch(volume, MotionEvent.ACTION_DOWN, high);
        touch(volume, MotionEvent.ACTION_UP, high);
        AppRun.until("volume above 95", () -> state().speaker.volume > 95);
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppRun.until("volume 100", () -> state().speaker.volume == 100);

        // The like button toggles: the first tap likes and the second unlikes, each confirmed by
        // the speaker's state.
        play.findViewById(R.id.likeIv).performClick();
        AppRun.until("liked", () -> state().music.liked);
        play.findViewById(R.id.likeIv).performClick();
        AppRun.until("unliked", () -> !state().music.liked);
    }

    @Test
    public void favouriteCollectionPlaysOnTheSpeaker() throws Exception {
        CenterActivity hub = hubWithSpeaker("13800081003", true);
        RecyclerView songs = openChart(hub).findViewById(R.id.recyclerView);
        // Liking row 1, Song 1-2, makes it the only favourite, so the favourites list must start
        // with it.
        row(songs, 1).findViewById(R.id.collectView).performClick();
        AppRun.until("liked", () -> ((SongItem) ((SongsQuickAdapter) songs.getAdapter()).getItem(1)).song.liked);
        hub.findViewById(R.id.myLayout).performClick();
        // Row 1 of the "My" menu opens MusicCollectActivity.
        myMenuRow(hub, 1).performClick();
        MusicCollectActivity favourites = AppRun.nextOf(MusicCollectActivity.class);
        RecyclerView collections = favourites.findViewById(R.id.recyclerView);
        row(collections, 0).findViewById(R.id.itemView).performClick();
        AppRun.until("played", () -> "播放成功".equals(ShadowToast.getTextOfLatestToast()));
        XiaoFeiPlayActivity play = AppRun.nextOf(XiaoFeiPlayActivity.class);
        assertEquals("Song 1-2", ((TextView) play.findViewById(R.id.songNameTv)).getText().toString());

        // unliked, the song leaves the favourites at their next pull
        play.findViewById(R.id.likeIv).performClick();
        AppRun.until("unliked", () -> !state().music.liked);
        AppRun.pull(favourites.findViewById(R.id.swipeRefreshLayout));
        // The emptied list shows up as a null first item.
        AppRun.until("no favourites", () -> ((SongsQuickAdapter) collections.getAdapter()).getItem(0) == null);
    }

    @Test
    public void withoutASpeakerTheScreensSaySoAndPlayNothing() throws Exception {
        CenterActivity hub = hubWithSpeaker("13800081004", false);
        hub.findViewById(R.id.findLayout).performClick();
        // Without a bound speaker the find tab shows the no-speaker name, and neither a song tap
        // nor the player bar may start a screen or show a toast.
        assertEquals(hub.getString(R.string.rsd_no_xiaofei_device),
                ((TextView) hub.findViewById(R.id.curXiaoFeiNameTv)).getText().toString());
        RecyclerView songs = openChart(hub).findViewById(R.id.recyclerView);
        row(songs, 0).findViewById(R.id.itemView).performClick();
        hub.findViewById(R.id.playerLayout).performClick();
        // Draining the main looper first means both null checks also cover anything the clicks
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWithNothingQueuedShowsTheSpeakersRefusal() throws Exception {
        CenterActivity hub = hubWithSpeaker("13800081005", true);
        hub.findViewById(R.id.findLayout).performClick();
        hub.findViewById(R.id.playerLayout).performClick();
        XiaoFeiPlayActivity play = AppRun.nextOf(XiaoFeiPlayActivity.class);
        play.findViewById(R.id.playPauseIv).performClick();
        // With nothing queued, the play button reaches the speaker, and the speaker's error text
        // becomes the toast.
        AppRun.until("the refusal", () -> "nothing is playing".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The hub after the RSD login and the iFLYOS sign-in; with a speaker, one fresh from the
     * stand-in is bound to the RSD account before the hub and added to the iFLYOS account after
     * the sign-in, and the hub has selected it.
     */
    private static CenterActivity hubWithSpeaker(String phone, boolean speaker) throws Exception {
        AppRun.registerAndSaveLogin(phone, "secret");
        AppRun.launch();
        JSONObject info = new JSONObject(StandIns.iflyos().newSpeaker());
        if (speaker) {
            // Activation needs the login token, so this waits for the RSD login first; the UUID is
            // the fixed prefix plus the speaker's sn, and deviceActivat also gets that UUID
            // through AccountHelper.encryptPassword as its last argument.
            AppRun.until("the RSD login", App.instance::isLoggedIn);
            String uuid = "ATARWBA4" + info.getString("sn");
            DeviceActivatResponse device = App.instance.getHttpService().deviceActivat(uuid, App.instance.getToken(),
                    "TAR", "A4", "WB", info.getString("mac"), AccountHelper.encryptPassword(uuid)).blockingFirst();
            // Binding uses the feed id, id and access key returned by activation, so the two calls
            // must run in this order.
            App.instance.getCloudApi().bindDevice(new BindDeviceRequest(String.valueOf(device.result.feed_id),
                    App.instance.getToken(), device.result.id, device.result.access_key, "")).blockingFirst();
        }
        // The hub opens first and starts XiaoFeiWebLoginActivity itself.
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        WebView webView = login.findViewById(R.id.webView);
        // The Browser from XiaoFeiWebLoginActivityTest submits the sign-in form and returns the
        // redirect URL, which the screen's client must claim.
        XiaoFeiWebLoginActivityTest.Browser browser = new XiaoFeiWebLoginActivityTest.Browser();
        String redirect = browser.submit(webView, "phone", phone, "password", "pw" + phone);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        AppRun.until("signed in", login::isFinishing);
        if (speaker) {
            // Posting the speaker's authURL with the signed-in browser adds the speaker to that
            // account; the answer must be the auth result URL.
            assertTrue(browser.post(info.getString("authURL")).startsWith("iflyos://auth_result"));
        }
        // Returns RESULT_OK for the sign-in the hub started for a result, after which the hub
        // loads the speakers.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Waits until the device list has loaded and, with a speaker, one is selected.
        AppRun.until("the speakers", () -> App.instance.getDeviceInfo().userDevices != null
                && (!speaker || App.instance.getSelectedDeviceId() != null));
        // Clears the setup's toasts, so tests that expect no toast or wait for a particular one
        // start clean.
        ShadowToast.reset();
        return hub;
    }

    private static SongsListActivity openChart(CenterActivity hub) throws Exception {
        hub.findViewById(R.id.findLayout).performClick();
        // The first image in row 2 of the find tab opens the chart.
        row(hub.findViewById(R.id.findRecyclerView), 2).findViewById(R.id.imageIv1).performClick();
        SongsListActivity chart = AppRun.nextOf(SongsListActivity.class);
        RecyclerView songs = chart.findViewById(R.id.recyclerView);
        // At least ten rows means the first page has arrived.
        AppRun.until("the first page", () -> songs.getAdapter().getItemCount() >= 10);
        return chart;
    }

    private static View row(RecyclerView list, int position) {
        AppRun.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View myMenuRow(CenterActivity hub, int position) {
        return row(hub.findViewById(R.id.myRecyclerView), position);
    }

    private static MusicControlState state() {
        return App.instance.getMusicControlState();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x, at mid height, make a tap at that point of the bar.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }
}
