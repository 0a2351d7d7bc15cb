/*
 * Computes MD5 digests of strings, byte arrays and streams, as the raw 16 bytes or as 32 lowercase
 * hex characters with every byte padded to two digits. getMd5Str hashes through md5(byte[]), while
 * md5(String) and md5(InputStream) use their own MessageDigest. Failures are printed rather than
 * thrown: md5(String) then gives an empty string, and the other methods give null.
 */
package com.brarevo.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {


    /**
     * Unlike the md5 methods, this lets an unknown algorithm name escape as
     * NoSuchAlgorithmException.
     */
    public static MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    public static String  getMd5Str(String str) {
        // The text is encoded with the platform default charset before hashing, and a null str
        // throws NullPointerException here.
        byte[] digest = md5(str.getBytes());
        if (digest==null){
            return null;
        }
        String strDes="";
        StringBuilder sb = new StringBuilder(strDes);
        for (byte value : digest) {
            // Bytes are signed, so values above 127 arrive negative; adding 256 maps them back,
            // e.g. -1 becomes 255 and prints as "ff".
            int bt = value;
            if (bt < 0) {
                bt += 256;
            }
            // Pads single-digit values so each byte takes two characters, e.g. 10 prints as "0a",
            // not "a".
            if (bt < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(bt));
        }

        return sb.toString();
    }


    public static byte[] md5(byte[] data) {

        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = getDigest("MD5");
            // 计算后获得字节数组,这就是那128位了
            md.update(data);
            // 一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String md5(String password) {
        StringBuilder hash = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashedBytes = digest.digest(password.getBytes());
            for (int i = 0; i < hashedBytes.length; i++) {
                // Masking with 0xFF does the same sign correction as the +256 in getMd5Str.
                String hex = Integer.toHexString(0xFF & hashedBytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "" + hash.toString();
    }

    /**
     * Hashes the stream in 8192-byte chunks and closes it in finally, so the caller gives up the
     * stream; any exception, including one from a null stream, is printed and yields null.
     */
    public static String md5(InputStream is) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}
