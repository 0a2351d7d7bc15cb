/*
 * Delegates to Md5Utils.getMd5Str, so the result is exactly that helper's output.
 */
package rsd.account;

import com.brarevo.http.entity.Md5Utils;

/**
 * 密码与令牌在上传前的加密：32位小写MD5。
 */
public class EncryptUtil {

    public static String encrypt(String text) {
        return Md5Utils.getMd5Str(text);
    }
}
