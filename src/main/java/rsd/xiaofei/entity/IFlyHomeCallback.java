/*
 * Adapts the SDK's ResponseCallback into a typed callback. Each HTTP reply is either parsed with
 * the app's Gson into T and handed to onSuccess, or turned into an error report. onResponse picks
 * the path by status code. An error body that parses to a Message with text is passed on with its
 * code and message. Everything else, including a network failure through onFailure, ends in
 * onError(Throwable), which shows the default error text. Subclasses supply onSuccess and
 * showDefToast, which does the actual display.
 */
package rsd.xiaofei.entity;

import android.text.TextUtils;
import android.util.Log;

import com.iflytek.home.sdk.callback.ResponseCallback;
import com.iflytek.home.sdk.model.Message;

import retrofit2.Call;
import retrofit2.Response;

import okhttp3.ResponseBody;

import rsd.ui.App;

public abstract class IFlyHomeCallback<T> implements ResponseCallback {

    /**
     * Ready-made texts that subclasses can pass as successShow or errorShow; this class itself
     * never reads them.
     */
    public static final String DEF_SUCCESS_musicControlPlay = "播放成功";
    public static final String DEF_ERROR_musicControlPlay = "播放失败";
    public static final String DEF_ERROR_musicControlPrevious = "播放上一首失败";
    public static final String DEF_ERROR_musicControlStop = "暂停播放失败";
    public static final String DEF_ERROR_musicControlNext = "播放下一首失败";
    public static final String DEF_ERROR_musicControlSetVolume = "设置音量失败";

    public static final String DEF_SUCCESS_musicControlPlayGroup = "播放专辑成功";
    public static final String DEF_ERROR_musicControlPlayGroup = "播放专辑失败";

    private final String tag;
    private final String successShow;
    private final String errorShow;
    /**
     * Target type for Gson parsing, also compared by identity in showDefErrorToast to choose a
     * fallback text.
     */
    private final Class<T> clazz;

    /**
     * Either toast text may be null: showDefSuccessToast then shows nothing, and showDefErrorToast
     * falls back to class-specific text or stays silent.
     */
    protected IFlyHomeCallback(Class<T> clazz) {
        this(clazz, null, null);
    }

    protected IFlyHomeCallback(Class<T> clazz, String successShow) {
        this(clazz, successShow, null);
    }

    protected IFlyHomeCallback(Class<T> clazz, String successShow, String errorShow) {
        tag = clazz.getSimpleName();
        this.clazz = clazz;
        this.successShow = successShow;
        this.errorShow = errorShow;
    }

    private T fromJson(String json) {
        return App.instance.getGson().fromJson(json, clazz);
    }

    /**
     * Returns false when the body parses to null (Gson does this for a null or empty body) or when
     * parsing or onSuccess throws; true means onSuccess has already run.
     */
    private boolean isSuccessful(Response<String> response) {
        String responseBody = response.body();
        Log.e(tag, "response = " + responseBody);
        try {
            final T t = fromJson(responseBody);
            if (t != null) {
                onSuccess(t);
                return true;
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        }
        return false;
    }

    /**
     * Returns true only when the error body parses to a Message with a non-empty message;
     * anything else leaves the caller to report onError(null).
     */
    private boolean unSuccessful(Response<String> response) {
        Log.e(tag, "code = " + response.code());
        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                // string() consumes the body, so it is read once and the text is reused for
                // logging and parsing.
                final String string = body.string();
                Log.e(tag, "errorBody = " + string);
                Message errorMessage = App.instance.getGson().fromJson(string, Message.class);
                if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    onError(errorMessage.getCode(), errorMessage.getMessage());
                    return true;
                }
            } catch (Exception e) {
                Log.e(tag, "errorBody", e);
            }
        }
        return false;
    }

    @Override
    public void onResponse(Response<String> response) {
        // Retrofit's 2xx check on the response, not the private helper of the same name.
        if (response.isSuccessful()) {
            if (isSuccessful(response)) {
                return;
            }
        } else {
            if (unSuccessful(response)) {
                return;
            }
        }
        // 未能解析的响应按错误处理
        onError(null);
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        Log.e(tag, "", t);
        onError(t);
    }

    protected void showDefSuccessToast() {
        if (!TextUtils.isEmpty(successShow)) showDefToast(successShow);
    }

    /**
     * Precedence: an explicit errorShow wins, then three known request types get fixed text, and
     * any other type shows nothing.
     */
    protected void showDefErrorToast() {
        if (!TextUtils.isEmpty(errorShow)) showDefToast(errorShow);
        else if (clazz == LikeMusic.class) showDefToast("收藏失败");
        else if (clazz == UnlikeMusic.class) showDefToast("取消收藏失败");
        else if (clazz == XiaoFeiDeleteDevice.class) showDefToast("删除设备失败");
    }

    public abstract void onSuccess(T t);

    public abstract void showDefToast(String t);

    /**
     * A null or empty message falls back to the default error text, so callers can pass raw server
     * text unchecked.
     */
    public void onError(String code, String message) {
        if (TextUtils.isEmpty(message)) {
            showDefErrorToast();
        } else showDefToast(message);
    }

    /**
     * The throwable is logged only in onFailure and ignored here, so only the default text is
     * shown; subclasses can override this public method to inspect it.
     */
    public void onError(Throwable t) {
        showDefErrorToast();
    }
}
