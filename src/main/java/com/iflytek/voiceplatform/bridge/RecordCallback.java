/*
 * Forwards a recording's lifecycle from the record helper to the controller's JsNotifier, using
 * the id the helper passes back rather than the controller's recordingId. Error, cancel and finish
 * all clear recordingId, so stopRecord rejects any later stop for that id.
 */
package com.iflytek.voiceplatform.bridge;

import com.iflytek.voiceplatform.bridge.record.RecordListener;
import com.iflytek.ys.core.util.log.LogUtils;

class RecordCallback implements RecordListener {
    final TrainAudioController controller;

    RecordCallback(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onRecordStart(String id) {
        controller.listener.notifyRecordBegin(id);
    }

    @Override
    public void onRecordError(String id, String errorCode) {
        controller.recordingId = null;
        controller.listener.notifyRecordError(id, errorCode, "record error");
    }

    @Override
    public void onRecordCancel(String id) {
        controller.recordingId = null;
        LogUtils.d("TrainAudioController", "onRecordCancel()| id= " + id);
        // The page receives a cancel as a record error with its own code, not as a separate event.
        controller.listener.notifyRecordError(id, "613", "canceled");

    }

    @Override
    public void onRecordFinish(String id, String filePath) {
        controller.recordingId = null;
        controller.listener.notifyRecordEnd(id, filePath);
    }

}
