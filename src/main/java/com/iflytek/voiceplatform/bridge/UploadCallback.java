/*
 * Turns the upload request's JSON response into an upload success or error notification for one
 * train id. A missing body or a response the parser cannot handle is reported under one fixed
 * code. A response marked as failed passes its own code and description through, and only a
 * successful one goes on to read audio_url.
 */
package com.iflytek.voiceplatform.bridge;

import com.iflytek.voiceplatform.response.BaseResponse;
import com.iflytek.voiceplatform.response.BaseResponseParser;
import com.iflytek.ys.core.request.RequestListener;

import org.json.JSONObject;

class UploadCallback implements RequestListener<JSONObject> {
    final TrainAudioController controller;
    private String trainId;

    public UploadCallback(TrainAudioController controller, String trainId) {
        this.controller = controller;
        this.trainId = trainId;
    }

    @Override
    public void onUploadError(String code, String desc, long seq) {
        this.controller.listener.notifyUploadError(trainId, code, desc);
    }

    @Override
    public void onResponse(JSONObject result, long seq) {
        if (result == null) {
            onUploadError("600106", "", seq);
            return;
        }

        BaseResponse response = BaseResponseParser.parse(result);
        if (response == null) {
            onUploadError("600106", "", seq);
            return;
        }

        if (!response.isSuccess()) {
            onUploadError(response.getRetCode(), response.getRetDesc(), seq);
            return;
        }

        // optString returns an empty string when audio_url is absent, so a success can carry an
        // empty URL.
        String audioUrl = result.optString("audio_url");
        this.controller.listener.notifyUploadSuccess(trainId, audioUrl);
    }
}
