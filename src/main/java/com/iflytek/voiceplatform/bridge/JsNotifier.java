/*
 * Sends native events back to the training page. It builds one JSON object per event and runs a
 * javascript: URL that calls the page function of the same name, passing that JSON as a
 * single-quoted string. Every call is posted to the main thread through PostUrlTask, so these
 * methods may be called from any thread. File paths, tokens and file URLs are hex-encoded, which
 * matches how JsAbility decodes the values the page sends back.
 */
package com.iflytek.voiceplatform.bridge;

import android.webkit.WebView;

import com.iflytek.voiceplatform.SdkConfig;
import com.iflytek.voiceplatform.response.JsonParamBuilder;
import com.iflytek.voiceplatform.util.EncodeUtils;
import com.iflytek.voiceplatform.model.TrainMode;
import com.iflytek.ys.core.thread.MainThreadHandler;
import com.iflytek.ys.core.util.log.Logging;
import com.iflytek.ys.core.util.system.PackageUtils;

import org.json.JSONObject;

/**
 * Js notifier
 */

class JsNotifier {
    /**
     * Read by PostUrlTask when the posted script runs.
     */
    final WebView webView;

    public JsNotifier(WebView webView) {
        this.webView = webView;
    }

    private void dispatchToJs(String methodName, JSONObject jsonObject) {
        // A null object becomes an empty argument, producing a call such as notifyPlayEnd('').
        String json = jsonObject == null ? "" : jsonObject.toString();
        // escape for a single-quoted JS string literal
        json = json.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so a'b arrives as a\'b; in the
        // reverse order the backslash added for the quote would be doubled again, closing the
        // literal early.
        String url = "javascript:" + methodName + "('" + json + "')";
        // WebView methods must run on the main thread, so loading is posted rather than done on
        // the calling thread.
        MainThreadHandler.getInstance().post(new PostUrlTask(this, url));
    }

    void notifyRecordBegin(String id) {
        Logging.d("JSNotifier", "notifyRecordBegin()| id= " + id);
        dispatchToJs("notifyRecordBegin", JsonParamBuilder.create().putParam("id", id)
                .getParams());
    }

    void notifyRecordEnd(String id, String filePath) {
        Logging.d("JSNotifier", "notifyRecordEnd()| id= " + id + " filePath= " + filePath);
        // A null or empty path hex-encodes to null, and putParam then leaves the filePath key out.
        dispatchToJs("notifyRecordEnd",
                JsonParamBuilder.create().putParam("id", id)
                        .putParam("filePath", EncodeUtils.toHex(filePath)).getParams());
    }

    void notifyRecordError(String id, String errorCode, String errorDesc) {
        Logging.d("JSNotifier", "notifyRecordError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);
        dispatchToJs("notifyRecordError", JsonParamBuilder.create().putParam("id", id)
                .putParam("errorCode", errorCode)
                .putParam("errorDesc", errorDesc)
                .getParams());
    }

    /**
     * Notify init param
     */
    void notifyInitParam(String id, String userId, String token, TrainMode trainMode) {
        // Only whether the token is null is logged, never its value.
        Logging.d("JSNotifier", "notifyInitParam()| id= " + id + " userId= " + userId + " token= " + (token == null ? "null" : "***") + " trainMode= " + trainMode);

        // Null session values are replaced, so the page always gets a mode: trainMode falls back
        // to PERSON_VOICE, sent as "0". An empty token hex-encodes to null, so putParam drops the
        // token key entirely, while an empty userId is still sent as an empty string.
        userId = userId == null ? "" : userId;
        token = token == null ? "" : token;
        trainMode = trainMode == null ? TrainMode.PERSON_VOICE : trainMode;

        // Besides the session, the page receives the app credentials from SdkConfig and the host
        // package name with its md5 signature.
        dispatchToJs("notifyInitParam", JsonParamBuilder.create().putParam("id", id)
                .putParam("appId", SdkConfig.getAppId())
                .putParam("appKey", SdkConfig.getAppKey())
                .putParam("userId", userId)
                .putParam("token", EncodeUtils.toHex(token))
                .putParam("trainMode", trainMode.getValue())
                .putParam("pkgName", SdkConfig.getContext().getPackageName())
                .putParam("pkgSign", PackageUtils.getSignature(SdkConfig.getContext(), "md5"))
                .getParams());
    }

    /**
     * Notify play begin
     */
    void notifyPlayBegin(String id) {
        Logging.d("JSNotifier", "notifyPlayBegin()| id= " + id);
        dispatchToJs("notifyPlayBegin", JsonParamBuilder.create().putParam("id", id)
                .getParams());
    }

    /**
     * Notify upload success
     */
    void notifyUploadSuccess(String id, String fileUrl) {
        Logging.d("JSNotifier", "notifyUploadSuccess()| id= " + id + " fileUrl= " + fileUrl);

        // A null fileUrl hex-encodes to null and leaves the fileUrl key out.
        dispatchToJs("notifyUploadSuccess",
                JsonParamBuilder.create().putParam("id", id)
                        .putParam("fileUrl", EncodeUtils.toHex(fileUrl)).getParams());
    }

    void notifyPlayError(String id, String errorCode, String errorDesc) {
        Logging.d("JSNotifier", "notifyPlayError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);
        dispatchToJs("notifyPlayError", JsonParamBuilder.create().putParam("id", id)
                .putParam("errorCode", errorCode)
                .putParam("errorDesc", errorDesc)
                .getParams());
    }

    void notifyPlayEnd(String id) {
        Logging.d("JSNotifier", "notifyPlayEnd()| id= " + id);
        dispatchToJs("notifyPlayEnd", JsonParamBuilder.create().putParam("id", id)
                .getParams());
    }

    void notifyUploadError(String id, String errorCode, String errorDesc) {
        Logging.d("JSNotifier", "notifyUploadError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);

        dispatchToJs("notifyUploadError", JsonParamBuilder.create().putParam("id", id)
                .putParam("errorCode", errorCode)
                .putParam("errorDesc", errorDesc)
                .getParams());
    }

    void notifyPlayInterrupted(String id) {
        Logging.d("JSNotifier", "notifyPlayInterrupted()| id= " + id);

        dispatchToJs("notifyPlayInterrupted",
                JsonParamBuilder.create().putParam("id", id).getParams());
    }
}
