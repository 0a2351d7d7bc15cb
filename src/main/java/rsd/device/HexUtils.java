/*
 * Formats bytes as lowercase hex for logging, each byte followed by a space and without zero
 * padding, e.g. {0x0A, 0xBB} gives "a bb ".
 */
package rsd.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class HexUtils {

    public static String toHex(@Nullable byte[] data) {
        // A null array gives null rather than an empty string.
        if(data == null) {
            return null;
        }
        return toHexRange(data, 0, data.length);
    }

    public static String toHexRange(@NonNull byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset, count = i + length; i < count; i++) {
            builder.append(Integer.toHexString(0xFF & data[i]));
            builder.append(" ");
        }
        return builder.toString();
    }
}
