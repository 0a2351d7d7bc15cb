/*
 * Builds the two framed UDP messages the app sends to a device: a UUID frame and a feed id/access
 * key frame. Both use one layout: two header bytes, one length byte covering the whole frame, two
 * fixed bytes (0x81, then 0x01 or 0x02), the payload, an XOR checksum and two trailer bytes.
 * WifiDeviceBindObservable reuses header and trailer to recognise replies.
 */
package rsd.device;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class FrameCodec {
    public static final byte[] header = new byte[]{(byte) 0xBB, (byte) 0x44};
    public static final byte[] trailer = new byte[]{(byte) 0x44, (byte) 0xBB};

    /**
     * Returns null for a null or empty uuid. For example, "abc" becomes the payload "RSDWIFI:abc"
     * (11 bytes) in a 19-byte frame, with the payload at 5–15, the checksum at 16 and the trailer
     * at 17–18.
     */
    public static byte[] buildUuidFrame(@Nullable String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        uuid = "RSDWIFI:" + uuid;
        byte[] uuidBytes = uuid.getBytes();
        // 信息体 + 8位固定数据（含校验码）
        byte[] frame = new byte[uuidBytes.length + 8];
        frame[0] = header[0];
        frame[1] = header[1];
        frame[2] = (byte) frame.length;
        frame[3] = (byte) 0x81;
        frame[4] = (byte) 0x01;
        System.arraycopy(uuidBytes, 0, frame, 5, uuidBytes.length);
        frame[frame.length - 2] = trailer[0];
        frame[frame.length - 1] = trailer[1];
        // The checksum is written last because it covers bytes already in place; its own slot and
        // the trailer are outside the range it covers.
        frame[frame.length - 3] = checksum(frame);
        return frame;
    }

    public static byte[] buildFeedIdFrame(int feed_id, @Nullable String access_key, int userId) {
        if (TextUtils.isEmpty(access_key) || userId < 0) {
            return null;
        }
        String feedIdAccessKeyData = feed_id + ":" + access_key + ":" + userId;
        byte[] feedIdAccessKeyBytes = feedIdAccessKeyData.getBytes();
        // 信息体 + 8位固定数据（含校验码）
        byte[] frame = new byte[feedIdAccessKeyBytes.length + 8];
        frame[0] = header[0];
        frame[1] = header[1];
        frame[2] = (byte) frame.length;
        frame[3] = (byte) 0x81;
        frame[4] = (byte) 0x02;
        System.arraycopy(feedIdAccessKeyBytes, 0, frame, 5, feedIdAccessKeyBytes.length);
        frame[frame.length - 2] = trailer[0];
        frame[frame.length - 1] = trailer[1];
        frame[frame.length - 3] = checksum(frame);
        return frame;
    }

    /**
     * 异或，从Len~CheckSum前1位
     */
    private static byte checksum(byte[] frame) {
        // XORs bytes 2 through length-4, which are the length byte, the two fixed bytes and the
        // payload.
        byte sum = frame[2];
        for (int i = 3, mEnd = frame.length - 3; i < mEnd; i++) {
            sum = (byte) (sum ^ frame[i]);
        }
        return sum;
    }
}
