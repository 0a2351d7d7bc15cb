/*
 * Watches phone-state changes for a TrainAudioController and cancels its recording as soon as a
 * call starts ringing; idle and off-hook events do nothing.
 */
package com.iflytek.voiceplatform.bridge;

import com.iflytek.ys.core.util.log.LogUtils;

class IncomingCallCallback implements PhoneStateCallback {
    final TrainAudioController controller;

    IncomingCallCallback(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onCallIdle(String incomingNumber) {
    }

    @Override
    public void onCallOffhook(String incomingNumber) {
    }

    @Override
    public void onCallRinging(String incomingNumber) {
        LogUtils.d("TrainAudioController", "onStateRinging()| isRecording = " + controller.recordHelper.isRecording());
        // The check skips the cancel when nothing is being recorded.
        if (controller.recordHelper.isRecording()) {
            controller.recordHelper.cancel();
        }
    }
}
