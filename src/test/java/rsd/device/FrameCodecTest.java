/*
 * Checks the byte layout of the frames FrameCodec builds, and that it returns null when a frame
 * would have no content.
 */
package rsd.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameCodecTest {
    @Test
    public void uuidFrameCarriesLengthTypeBodyAndXorChecksum() {
        byte[] frame = FrameCodec.buildUuidFrame("ATARW1A2");
        byte[] body = "RSDWIFI:ATARW1A2".getBytes();
        // The frame is the body plus eight bytes: length at index 2, 0x81 at 3, 1 at 4, the body
        // from 5, the checksum third from last and 0xBB last.
        assertEquals(body.length + 8, frame.length);
        // For ATARW1A2 the body is 16 bytes, so the frame is 24 bytes long and frame[2] holds 24.
        assertEquals(frame.length, frame[2]);
        assertEquals((byte) 0x81, frame[3]);
        assertEquals(1, frame[4]);
        assertArrayEquals(body, Arrays.copyOfRange(frame, 5, 5 + body.length));
        // XORs every byte from the length byte up to the one just before the checksum, leaving out
        // the checksum and the two bytes after it.
        byte sum = 0;
        for (int i = 2; i < frame.length - 3; i++) sum ^= frame[i];
        assertEquals(sum, frame[frame.length - 3]);
        assertEquals((byte) 0xBB, frame[frame.length - 1]);
    }

    @Test
    public void framesWithoutContentAreNotBuilt() {
        // An empty uuid, a null key or a negative last argument each give null instead of a frame.
        assertNull(FrameCodec.buildUuidFrame(""));
        assertNull(FrameCodec.buildFeedIdFrame(7, null, 1));
        assertNull(FrameCodec.buildFeedIdFrame(7, "key", -1));
    }
}
