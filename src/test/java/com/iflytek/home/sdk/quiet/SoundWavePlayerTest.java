/*
 * Checks that SoundWavePlayer sends to the audio track exactly the samples QuietEncoder produces
 * for the same network settings text. The expected bytes come from encoding the JSON directly with
 * a 16000 sample rate, and the actual bytes are captured by a ShadowAudioTrack data listener. The
 * player is prepared, played, stopped and destroyed in that order.
 */
package com.iflytek.home.sdk.quiet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.iflyos.open.library.EncoderConfig;
import cn.iflyos.open.library.QuietEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundWavePlayerTest {
    @Test
    public void playsEncodedNetworkSettingsThroughAudioTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String settings = "{\"ssid\":\"HomeWifi\",\"password\":\"12345678\"}";
        QuietEncoder encoder = new QuietEncoder(new EncoderConfig(app, "audible"), 16000);
        encoder.send(settings.getBytes());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // emit fills the buffer and returns how many bytes it wrote; the loop drains it until it
        // returns zero or less, collecting the whole encoded signal.
        for (int len; (len = encoder.emit(buffer)) > 0; ) {
            expected.write(buffer, 0, len);
        }
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));

        SoundWavePlayer player = new SoundWavePlayer(app);
        CountDownLatch prepared = new CountDownLatch(1);
        // The latch counts down in prepare's callback, and play is called only after that callback
        // fires, within five seconds.
        player.prepare(settings, p -> prepared.countDown());
        assertTrue(prepared.await(5, TimeUnit.SECONDS));
        player.play();
        // Polls up to 500 times at 10 ms, about five seconds, stopping at the first captured
        // write.
        for (int i = 0; i < 500 && written.isEmpty(); i++) {
            Thread.sleep(10);
        }
        player.stop();
        player.destroy();

        assertFalse(written.isEmpty());
        // Only the first write is compared with the whole expected stream, so the player must hand
        // the complete encoded signal to the track in a single write.
        assertArrayEquals(expected.toByteArray(), written.get(0));
    }
}
