/*
 * Drives VoiceTrainerImpl through the bridge calls the training page would make and checks every
 * reply the page receives. A WebView subclass records each URL loaded into it, and awaitJs scans
 * those URLs for javascript: calls to pull out a notification and its JSON argument. Recording,
 * playback, upload and finish run in the page's order, and each step reuses the hex-encoded file
 * path returned by the previous step. Tests run in name order, so the uninitialised start runs
 * before SdkConfig.initialize.
 */
package com.iflytek.voiceplatform.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.iflytek.voiceplatform.SdkConfig;
import com.iflytek.voiceplatform.callback.TrainCallback;
import com.iflytek.voiceplatform.common.jsbridge.JsBridge;
import com.iflytek.voiceplatform.model.TrainMode;
import com.iflytek.voiceplatform.model.TrainTask;
import com.iflytek.voiceplatform.util.EncodeUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandIns;

/** The training page's JS calls, made as the page makes them, against the trainer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // SdkConfig keeps its settings: the uninitialised case runs first
public class VoiceTrainerImplTest {
    /**
     * Each callback appends one line, so the assertions compare the exact sequence of events,
     * including their arguments as text.
     */
    private final List<String> results = new ArrayList<>();
    private final TrainCallback callback = new TrainCallback() {
        @Override
        public void onPageFinish() {
            results.add("pageFinish");
        }

        @Override
        public void onTrainFinish(List<TrainTask> taskList) {
            results.add("trainFinish " + taskList);
        }

        @Override
        public void onTrainError(String code, String desc) {
            results.add("trainError " + code + " " + desc);
        }
    };
    // what the page receives: every URL the bridge loads into the WebView
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void startBeforeInitializeReportsError() {
        // SdkConfig has not been initialised yet, so start must report through onTrainError, and
        // the list must hold that single error and nothing else.
        new VoiceTrainerImpl().start(new WebView(RuntimeEnvironment.getApplication()), "user1", "token1",
                TrainMode.PERSON_VOICE, callback);
        assertEquals(Arrays.asList("trainError 600100 initialize not called?"), results);
    }

    @Test
    public void trainingPageRecordsPlaysBackAndUploads() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric denies permissions unless they are granted, so both are granted before the
        // trainer starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Every read fills the requested range with byte 7 and reports all of it as read, so every
        // recorded sample is 7, which the check on byte 44 of the WAV relies on.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        SdkConfig.initialize(app, "5f3a9c21", "demo-app-key");
        // Each URL is recorded before the real load, which is how awaitJs sees the bridge's
        // javascript: calls into the page.
        WebView webView = new WebView(app) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
                super.loadUrl(url);
            }
        };

        new VoiceTrainerImpl().start(webView, "user1", "token1", TrainMode.PERSON_VOICE, callback);
        // The first load is the page itself: the rsd.trainer.url base plus the hash route, with
        // appId, platform and callback each hex-encoded through EncodeUtils.
        assertEquals(System.getProperty("rsd.trainer.url") + "/trainh5/#/?appId=" + EncodeUtils.toHex("5f3a9c21")
                + "&platform=" + EncodeUtils.toHex("android") + "&callback=" + EncodeUtils.toHex("0"), loaded.get(0));

        // getInitParam is answered twice: synchronously with code OK, then asynchronously through
        // notifyInitParam, which carries the appId in plain text.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        assertEquals("OK", new JSONObject(bridge.call("JsAbility", "getInitParam", "{\"id\":\"1\"}")).getString("code"));
        assertEquals("5f3a9c21", awaitJs("notifyInitParam").getString("appId"));

        // The page's own calls go through the object registered as ysvp_sdk_js_callback, and each
        // request carries an id field.
        JsMethods page = (JsMethods) shadowOf(webView).getJavascriptInterface("ysvp_sdk_js_callback");
        page.startRecord("{\"id\":\"2\"}");
        awaitJs("notifyRecordBegin");
        // The pause gives the recorder time to read some samples, so the file holds data past its
        // header.
        Thread.sleep(50);
        page.stopRecord("{\"id\":\"2\"}");
        // File paths cross the bridge hex-encoded in both directions: the path is decoded to read
        // the file and is passed back to later calls still in hex.
        String wavHex = awaitJs("notifyRecordEnd").getString("filePath");
        String wav = EncodeUtils.fromHex(wavHex);
        byte[] recorded = Files.readAllBytes(Paths.get(wav));
        // A WAV file starts with RIFF at offset 0 and WAVEfmt at offset 8, and the canonical
        // header is 44 bytes long, so byte 44 is the first sample.
        assertEquals("RIFF", new String(recorded, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(recorded, 8, 8, "US-ASCII"));
        assertTrue(recorded.length > 44 && recorded[44] == 7);

        // ShadowMediaPlayer plays only sources it has been told about; a 200 ms duration and no
        // preparation delay let both play notifications arrive within awaitJs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(200, 0));
        page.playAudio("{\"id\":\"3\",\"filePath\":\"" + wavHex + "\"}");
        awaitJs("notifyPlayBegin");
        awaitJs("notifyPlayEnd");

        // The token and the path go hex-encoded; the fileUrl that comes back is fetched over HTTP
        // and must hold the recorded bytes unchanged.
        page.uploadFile("{\"id\":\"4\",\"token\":\"" + EncodeUtils.toHex("token1") + "\",\"filePath\":\"" + wavHex
                + "\",\"compressCode\":\"0\"}");
        String fileUrl = EncodeUtils.fromHex(awaitJs("notifyUploadSuccess").getString("fileUrl"));
        byte[] stored = new OkHttpClient().newCall(new Request.Builder().url(fileUrl).build()).execute().body().bytes();
        assertArrayEquals(recorded, stored);

        // trainFinish reaches the callback directly, and the list must hold only that event, so no
        // error or page-finish call happened during the whole run.
        page.trainFinish("{\"id\":\"5\",\"taskIds\":[{\"taskId\":\"t1\",\"type\":1}]}");
        assertEquals(Arrays.asList("trainFinish [TrainTask{id='t1', type=1}]"), results);
    }

    /** Runs the main looper until the bridge calls the page's JS function; returns its argument. */
    private JSONObject awaitJs(String function) throws Exception {
        // A call appears as javascript:name('json'), so the prefix ends at the opening quote.
        String prefix = "javascript:" + function + "('";
        // Up to 500 rounds, each advancing the looper by 50 ms and then sleeping 10 ms of real
        // time so background threads can post their results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Scans a snapshot array, so loads added during the scan do not disturb it; the first
            // matching call wins, so a function called twice yields its earliest argument.
            for (String url : loaded.toArray(new String[0])) {
                if (url.startsWith(prefix)) {
                    // Drops the prefix and the last two characters, the closing quote and
                    // parenthesis, e.g. javascript:f('{"a":1}') leaves {"a":1}.
                    String arg = url.substring(prefix.length(), url.length() - 2);
                    // Reverses the escaping of single quotes and backslashes so the text parses as
                    // JSON.
                    return new JSONObject(arg.replace("\\'", "'").replace("\\\\", "\\"));
                }
            }
            Thread.sleep(10);
        }
        // The failure lists every loaded URL, showing what was called instead.
        throw new AssertionError(function + " not called; loaded " + loaded);
    }
}
