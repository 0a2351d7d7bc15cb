/*
 * Converts strings to and from the uppercase hex of their encoded bytes, which is how paths and
 * tokens cross the web bridge. The toHex and fromHex wrappers fix the charset and turn any failure
 * into null. Empty input also gives null.
 */
package com.iflytek.voiceplatform.util;

import com.iflytek.ys.core.util.log.Logging;
import com.iflytek.ys.core.util.string.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * Encode util
 */

public class EncodeUtils {

    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * To hex
     */
    public static String toHex(String str) {
        return toHexString(str, "utf8");
    }

    /**
     * To hex string
     */
    public static String toHexString(String str, String charset) {
        try {
            return encodeHex(str, charset);
        } catch (Exception e) {
            Logging.e("EncodeUtils", "str2HexStrOpt()| error happened", e);
        }
        return null;
    }

    /**
     * From hex
     */
    public static String fromHex(String str) {
        return fromHexString(str, "utf8");
    }

    /**
     * From hex string
     */
    public static String fromHexString(String str, String charset) {
        try {
            return decodeHex(str, charset);
        } catch (Exception e) {
            Logging.e("EncodeUtils", "hexStr2StrOpt()| error happened", e);
        }
        return null;
    }

    public static String encodeHex(String value, String charset) throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(charset))
            return null;

        StringBuilder strBuilder = new StringBuilder("");

        byte[] bytes = value.getBytes(charset);

        for (int i = 0; i < bytes.length; i++) {
            // Masking before shifting keeps the index between 0 and 15 even though Java bytes are
            // signed. For example "A" (0x41) becomes "41", and the UTF-8 bytes 0xC3 0xA9 of é
            // become "C3A9".
            strBuilder.append(HEX_DIGITS[(bytes[i] & 0xf0) >> 4]);
            strBuilder.append(HEX_DIGITS[bytes[i] & 0xf]);
        }

        return strBuilder.toString();
    }

    public static String decodeHex(String hexStr, String charset) throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(hexStr) || StringUtils.isEmpty(charset))
            return null;

        // Uppercasing first lets lowercase input decode too, so "4a" gives byte 0x4A, the letter
        // J.
        char[] hexchars = hexStr.toUpperCase().toCharArray();

        // Two digits make one byte, so an odd trailing digit is ignored.
        byte[] bytes = new byte[hexStr.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            int pos = i * 2;
            bytes[i] = (byte) ("0123456789ABCDEF".indexOf(hexchars[pos]) * 16 + "0123456789ABCDEF"
                    .indexOf(hexchars[pos + 1]) & 0xFF);
        }

        return new String(bytes, charset);
    }
}
