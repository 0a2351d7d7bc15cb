/*
 * The encoding is reversible, not a hash: NO_WRAP keeps the Base64 on one line, so "abc" becomes
 * "YWJj".
 */
package rsd.crypto;

import android.util.Base64;

/**
 * 密码编码：UTF-8 字节的 Base64，空值返回 null。
 */
public class PasswordCodec {

    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        return Base64.encodeToString(password.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
