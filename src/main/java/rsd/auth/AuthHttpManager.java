/*
 * Runs a background authorization of the logged-in phone number against an auth service and
 * records in SharedPreferences which phone succeeded, so that later calls skip the work. checkAuth
 * validates local state, then starts an RxJava chain that runs authenticate on the IO scheduler
 * and delivers the outcome on the main thread to onAuthResult or onAuthError. authDisposable is
 * the shared in-flight marker: checkAuth sets it when the chain starts and either callback clears
 * it, so overlapping calls return early. The API client is created lazily and reused.
 */
package rsd.auth;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import retrofit2.Response;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;

import rsd.auth.entity.IotsAuthUrlResponse;
import rsd.auth.entity.IotsResponse;
import rsd.auth.http.AuthApiClient;
import rsd.auth.http.AuthConfig;
import rsd.ui.App;

/**
 * 认证逻辑管理类，提供认证操作、状态检查和保存状态等方法封装
 */
public class AuthHttpManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AuthHttpManager instance;
    private AuthApiClient authService;
    /**
     * Non-null while an authorization run is pending. checkAuth will not start another run until a
     * callback resets it.
     */
    private Disposable authDisposable;

    public static AuthHttpManager getInstance() {
        if (instance == null) {
            instance = new AuthHttpManager();
        }
        return instance;
    }

    private AuthHttpManager() {
    }

    /**
     * 保存在本地的accessToken
     */
    private String getAccessToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("accessToken", null);
    }

    /**
     * 判断当前手机号是否授权成功
     */
    private boolean isAuthRsd(Context context, @NonNull String phoneNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = sp.getString("authRsdPhone", null);
        // phoneNumber is non-null here, so a missing entry gives false.
        return TextUtils.equals(phone, phoneNumber);
    }

    /**
     * 存储当前手机号授权状态
     */
    private void saveAuthRsdPhone(Context context, @NonNull String phoneNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("authRsdPhone", phoneNumber);
        editor.apply();
    }

    /**
     * 清除当前手机号授权状态
     */
    public void clearAuthRsdPhone(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // An empty string never equals the non-empty trimmed phone that checkAuth passes, so the
        // next checkAuth runs authorization again.
        editor.putString("authRsdPhone", "");
        editor.apply();
    }

    private AuthApiClient getAuthService() {
        if (authService == null) {
            // Built once with the configured base URL, the shared Gson and the timeouts.
            // authenticate uses both its Retrofit service and its raw OkHttp client.
            authService = new AuthApiClient(AuthConfig.baseUrl, App.instance.getGson(), AuthConfig.connectTimeout, AuthConfig.readTimeout);
        }
        return authService;
    }

    /**
     * 当前登录账号未授权时，在后台线程执行授权，成功后保存手机号
     */
    public void checkAuth(final Context context) {
        Log.e("AuthHttpManager", "authRsd = " + authDisposable);
        if (authDisposable != null) {
            return;
        }
        final String loginName = App.instance.getLoginName();
        Log.e("AuthHttpManager", "loginName = " + loginName);
        // Blank names are rejected, and the trimmed name then serves as the phone number.
        if (TextUtils.isEmpty(loginName) || TextUtils.isEmpty(loginName.trim())) {
            return;
        }
        final String phoneNumber = loginName.trim();
        if (isAuthRsd(context, phoneNumber)) {
            Log.e("AuthHttpManager", "isAuthRsd(context, phone)");
            return;
        }
        final String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final String accessToken = getAccessToken(context);
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        // The stored token is sent with the Bearer scheme on every API call that authenticate
        // makes.
        final String fullAccessToken = "Bearer " + accessToken;
        final AuthApiClient authService = getAuthService();

        // The result callbacks run on the main thread, so authDisposable is reset there.
        // onAuthResult saves the phone only when a non-empty value arrives.
        authDisposable = Observable.create((ObservableOnSubscribe<String>) emitter -> authenticate(authService, fullAccessToken, phoneNumber, token, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(authorizedPhone -> onAuthResult(context, authorizedPhone), e -> onAuthError(e));
    }

    /**
     * 授权逻辑：先检查状态，已授权直接返回；未授权则获取认证链接并请求授权，再检查一次状态
     */
    private void authenticate(AuthApiClient authService, String accessToken, String loginName, String token, ObservableEmitter<String> emitter) throws Exception {
        // A failure in this first state check is swallowed and treated as not authorized, so the
        // run still tries the full flow.
        boolean isAuth = false;
        try {
            isAuth = checkAuthState(authService, accessToken);
        } catch (Exception e) {
        }
        Log.e("AuthHttpManager", "isAuth = " + isAuth);
        if (isAuth) {
            emitter.onNext(loginName);
            emitter.onComplete();
            return;
        }
        String authUrl;
        try {
            authUrl = fetchAuthUrl(authService, accessToken);
            Log.e("AuthHttpManager", "authUrl = " + authUrl);
            // A missing or empty URL ends the run with a null result, so no phone is saved.
            if (TextUtils.isEmpty(authUrl)) {
                emitter.onNext(null);
                emitter.onComplete();
                return;
            }
        } catch (Exception e) {
            emitter.onError(e);
            return;
        }
        try {
            // The app token is appended as an extra query parameter, which relies on the returned
            // URL already having a query part.
            Request request = new Request.Builder()
                    .url(authUrl + "&rsdtoken=" + token)
                    .get()
                    .build();
            okhttp3.Response response = authService.httpClient.newCall(request).execute();
            // The body is closed at once because only the status is used. isSuccessful reads the
            // status code, which is still available after close.
            response.close();
            if (!response.isSuccessful()) {
                emitter.onNext(null);
                emitter.onComplete();
                return;
            }
        } catch (Exception e) {
            emitter.onError(e);
            return;
        }
        try {
            // A second state check confirms that the GET took effect; only then is the phone
            // emitted as the result.
            if (checkAuthState(authService, accessToken)) {
                emitter.onNext(loginName);
                emitter.onComplete();
            } else {
                emitter.onNext(null);
                emitter.onComplete();
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    private void onAuthResult(Context context, String phoneNumber) throws Exception {
        // Cleared first so that a later checkAuth can start a new run.
        authDisposable = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            saveAuthRsdPhone(context, phoneNumber);
        }
    }

    private void onAuthError(Throwable e) throws Exception {
        // The error is dropped and the marker is cleared, so authorization is tried again on the
        // next checkAuth.
        authDisposable = null;
    }

    /**
     * 检查当前账号的授权状态
     */
    private boolean checkAuthState(@NonNull AuthApiClient authService, @NonNull String accessToken) throws IOException {
        // This is a blocking call, so it must run on the background thread where authenticate
        // runs.
        Response<List<IotsResponse.Item>> response = authService.service.getIots(accessToken).execute();
        if (response.isSuccessful()) {
            List<IotsResponse.Item> items = response.body();
            if (items == null || items.isEmpty()) {
                return false;
            }
            for (IotsResponse.Item item : items) {
                // Only the first non-null item with id 144 decides, and it counts as authorized
                // when auth_state is set at all. A failed HTTP status, an empty list or no
                // matching item gives false.
                if (item == null || item.id != 144) {
                    continue;
                }
                return item.auth_state != null;
            }
        }
        return false;
    }

    /**
     * 获取认证链接，获取后再去执行认证操作
     */
    private String fetchAuthUrl(@NonNull AuthApiClient authService, @NonNull String accessToken) throws IOException {
        Response<IotsAuthUrlResponse> response = authService.service.getIotsAuthUrl(accessToken).execute();
        if (response.isSuccessful()) {
            IotsAuthUrlResponse urlResponse = response.body();
            // A non-success status or an empty body yields null, which makes authenticate stop
            // with a null result.
            return urlResponse != null ? urlResponse.auth_url : null;
        }
        return null;
    }

}
