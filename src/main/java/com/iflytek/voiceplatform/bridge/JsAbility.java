/*
 * Receives calls from the training web page, parses each JSON argument and passes the work on.
 * Audio actions go to the AudioEngine, page and training results go to the TrainCallback through
 * TrainCallbacks, and getInitParam answers through the JsNotifier. setSession must be called
 * before the page asks for init params; otherwise null user, token and mode reach the notifier,
 * which substitutes defaults. Paths and tokens travel hex-encoded in both directions, so they are
 * decoded with EncodeUtils before use. An empty or malformed argument makes a method return
 * without doing anything.
 */
package com.iflytek.voiceplatform.bridge;

import android.webkit.JavascriptInterface;

import com.iflytek.voiceplatform.callback.TrainCallback;
import com.iflytek.voiceplatform.util.EncodeUtils;
import com.iflytek.voiceplatform.model.TrainMode;
import com.iflytek.voiceplatform.request.TrainTaskParser;
import com.iflytek.ys.core.util.json.JsonParseUtils;
import com.iflytek.ys.core.util.log.Logging;
import com.iflytek.ys.core.util.string.StringUtils;
import com.iflytek.ys.core.util.task.TaskUtils;

import org.json.JSONObject;

/**
 * Js ability
 */

class JsAbility implements JsMethods {

    private final TrainCallback callback;
    private final JsNotifier notifier;
    private final AudioEngine audioEngine;

    // saved session
    private String userId;
    private String token;
    private TrainMode trainMode;

    JsAbility(JsNotifier jsNotifier, AudioEngine audioEngine, TrainCallback callback) {
        this.notifier = jsNotifier;
        this.audioEngine = audioEngine;
        this.callback = callback;
    }

    /**
     * Returns null both for an empty string and for text that is not a JSON object, so callers
     * need only one null check; the parse error is logged, not thrown.
     */
    private JSONObject parseJson(String jsonParams) {
        if (StringUtils.isEmpty(jsonParams))
            return null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonParams);
        } catch (Exception e) {
            Logging.e("JsAbility", "getJsonObject()| error happened", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Replaces all three session values at once; until it is called they stay null.
     */
    void setSession(String userId, String token, TrainMode trainMode) {
        this.userId = userId;
        this.token = token;
        this.trainMode = trainMode;
    }

    @Override
    @JavascriptInterface
    public void getInitParam(String jsonParams) {
        Logging.d("JsAbility", "getInitParam()| jsonParams= " + jsonParams);

        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        // optString yields an empty string when id is missing; the id is echoed back so the page
        // can match the reply to its request.
        String id = jsonObject.optString("id");
        // notify
        notifier.notifyInitParam(id, userId, token, trainMode);
    }

    @Override
    @JavascriptInterface
    public void pageFinish(String jsonParams) {
        Logging.d("JsAbility", "pageFinish()| jsonParams= " + jsonParams);

        // The argument is never parsed, so even an empty or malformed string still finishes the
        // page.
        TrainCallbacks.dispatchPageFinish(callback);
    }

    @Override
    @JavascriptInterface
    public void playAudio(String jsonParams) {
        Logging.d("JsAbility", "playAudio()| jsonParams= " + jsonParams);
        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");
        String filePath = jsonObject.optString("filePath");

        // A missing filePath becomes an empty string, which fromHex turns into null before it
        // reaches the engine.
        audioEngine.playAudio(id, EncodeUtils.fromHex(filePath));
    }

    @Override
    @JavascriptInterface
    public void startRecord(String jsonParams) {
        Logging.d("JsAbility", "startRecord()| jsonParams= " + jsonParams);
        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");

        // Only the id is taken from the argument; any other fields are ignored.
        audioEngine.startRecord(id);
    }

    @Override
    @JavascriptInterface
    public void stopPlay(String jsonParams) {
        Logging.d("JsAbility", "stopPlay()| jsonParams= " + jsonParams);
        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");

        audioEngine.stopPlay(id);
    }

    @Override
    @JavascriptInterface
    public void stopRecord(String jsonParams) {
        Logging.d("JsAbility", "stopRecord()| jsonParams= " + jsonParams);
        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");

        audioEngine.stopRecord(id);
    }

    @Override
    @JavascriptInterface
    public void trainError(String jsonParams) {
        Logging.d("JsAbility", "trainError()| jsonParams= " + jsonParams);

        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");
        // A missing errorCode or errorDesc is dispatched as an empty string rather than null.
        String errorCode = jsonObject.optString("errorCode");
        String errorDesc = jsonObject.optString("errorDesc");

        // dispatch
        TrainCallbacks.dispatchTrainError(callback, errorCode, errorDesc);
    }

    @Override
    @JavascriptInterface
    public void trainFinish(String jsonParams) {
        Logging.d("JsAbility", "trainFinish()| jsonParams= " + jsonParams);

        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");

        // The record directory is handed to TaskUtils.clear before the finish callback runs, so
        // that step always comes first. The taskIds array is then turned into TrainTask objects by
        // TrainTaskParser, which reads taskId and type from each entry.
        TaskUtils.clear(audioEngine.getRecordDir());

        // dispatch
        TrainCallbacks.dispatchTrainFinish(callback, JsonParseUtils.parseList(jsonObject, "taskIds",
                TrainTaskParser.INSTANCE));
    }

    @Override
    @JavascriptInterface
    public void uploadFile(String jsonParams) {
        Logging.d("JsAbility", "uploadFile()| jsonParams= " + jsonParams);
        JSONObject jsonObject = parseJson(jsonParams);
        if (jsonObject == null)
            return;

        String id = jsonObject.optString("id");
        String token = jsonObject.optString("token");
        String filePath = jsonObject.optString("filePath");
        String compressCode = jsonObject.optString("compressCode");

        // Both token and filePath arrive hex-encoded and are decoded here; compressCode is passed
        // on exactly as sent.
        audioEngine.uploadFile(id, EncodeUtils.fromHex(token),
                EncodeUtils.fromHex(filePath), compressCode);
    }
}
