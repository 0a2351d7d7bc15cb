/*
 * Builds the request objects for login, registration and password change, and keeps the account
 * name, stored password form and a device id in the default SharedPreferences. Every request
 * carries a check field that is an MD5 digest over its other fields. Login and saved-login
 * requests both carry the device id, which getDeviceId derives once from device data and then
 * reuses from storage. saveCredentials writes what getSavedLoginRequest later reads back, and
 * clearPassword blanks the password so that no saved request is returned.
 */
package rsd.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarevo.http.entity.LoginRequest;
import com.brarevo.http.entity.Md5Utils;
import com.brarevo.http.entity.ModifyPwdRequest;
import com.brarevo.http.entity.RegisterRequest;

import rsd.crypto.PasswordCodec;

/**
 * 注册与登录账号辅助类
 */
public class AccountHelper {

    /**
     * 对用户密码进行加密。
     */
    public static String encryptPassword(String plaintextPassword) {
        // Returns null when the codec gives null. Otherwise the codec output is digested, the
        // fixed suffix is appended, and the result is digested again.
        String enPwd = PasswordCodec.encode(plaintextPassword);
        if (enPwd == null) {
            return null;
        }
        return Md5Utils.getMd5Str(Md5Utils.getMd5Str(enPwd) + "brirebex");
    }

    /**
     * 生成登录请求使用的数据
     */
    public static LoginRequest buildLoginRequest(Context context, String userName, String password) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setMachineid(getDeviceId(context));
        loginRequest.setLoginname(userName);
        // The password is encrypted once and that same value goes into both the request and the
        // check, so the check is MD5 of the login name followed by the encrypted password.
        String psw = EncryptUtil.encrypt(password);
        loginRequest.setPassword(psw);
        loginRequest.setCheck(Md5Utils.md5(loginRequest.getLoginname() + psw));
        loginRequest.setType("2");
        return loginRequest;
    }

    /**
     * 获取当前设备的ID。
     */
    public static String getDeviceId(Context context) {
        // A stored id always wins, so the derived id is computed at most once per preference store
        // and stays the same even if the inputs below change.
        String deviceId = getStoredDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        // Starts with "35" and appends one digit per Build field: that field's length modulo 10.
        // For example, a BOARD of length 7 and a BRAND of length 12 contribute 7 and 2. The twelve
        // fields give a 14-character string.
        String template = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                +Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wm.getConnectionInfo().getMacAddress();
        // The template, Android id and Wi-Fi MAC string are concatenated and digested. The result
        // is stored before returning, so later calls take the early return above.
        deviceId = Md5Utils.md5(template + androidId + mac);
        saveDeviceId(context, deviceId);
        return deviceId;
    }

    /**
     * 获取保存在本地的登录数据。
     *
     * @param context 上下文。
     * @return 保存在本地的登录数据。
     */
    public static LoginRequest getSavedLoginRequest(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sp.getString("rsdAccount", null);
        String pwd = sp.getString("rsdPwd", null);
        // Returns null if either value is missing or empty. Since clearPassword stores an empty
        // password, this returns null after it until credentials are saved again.
        if (com.brarevo.http.entity.TextUtils.isEmpty(name) || com.brarevo.http.entity.TextUtils.isEmpty(pwd)) {
            return null;
        }
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.machineid = getDeviceId(context);
        loginRequest.loginname = name;
        // When saveCredentials was given a request from buildLoginRequest, the stored password is
        // already the encrypted form, so this check matches the one computed there.
        loginRequest.password = pwd;
        loginRequest.check = Md5Utils.md5(name + pwd);
        return loginRequest;
    }

    /**
     * 获取保存在本地的设备号。
     *
     * @param context 上下文。
     * @return 保存在本地的设备号。
     */
    public static String getStoredDeviceId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("rsdDeviceId", null);
    }

    /**
     * 保存设备号。
     *
     * @param context  上下文。
     * @param deviceId 设备号。
     */
    public static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("rsdDeviceId", deviceId);
        edit.apply();
    }

    /**
     * 保存用户名与密码。
     *
     * @param context      上下文。
     * @param loginRequest 要保存的用户名与密码。
     */
    public static void saveCredentials(Context context, LoginRequest loginRequest) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // Stores the request's password field as is, which is the encrypted form rather than the
        // plaintext.
        edit.putString("rsdAccount", loginRequest.loginname);
        edit.putString("rsdPwd", loginRequest.password);
        edit.apply();
    }

    /**
     * 从保存在本地的用户名与密码中删除密码。
     *
     * @param context 上下文。
     */
    public static void clearPassword(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("rsdPwd", "");
        edit.apply();
    }

    public static ModifyPwdRequest buildModifyPwdRequest(String phoneNumber, String newPwd, String vcode) {
        ModifyPwdRequest modifyPwdRequest = new ModifyPwdRequest();
        modifyPwdRequest.phone = phoneNumber;
        modifyPwdRequest.np = EncryptUtil.encrypt(newPwd);
        modifyPwdRequest.vcode = vcode;
        // The check covers the phone, the plaintext new password and the code, while np carries
        // the encrypted password.
        modifyPwdRequest.check = Md5Utils.getMd5Str(phoneNumber + newPwd + vcode);
        return modifyPwdRequest;
    }

    public static RegisterRequest buildRegisterRequest(String name, String phone, String pwd, String vcode) {
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.realname = name;
        registerRequest.password = EncryptUtil.encrypt(pwd);
        registerRequest.mobilephone = phone;
        registerRequest.vcode = vcode;
        // Unlike the password-change check, this one digests the encrypted password, concatenated
        // in the order name, password, phone, code.
        registerRequest.check = Md5Utils.getMd5Str(registerRequest.realname + registerRequest.password +
                registerRequest.mobilephone + registerRequest.vcode);
        return registerRequest;
    }
}
