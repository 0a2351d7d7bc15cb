package com.iflytek.voiceplatform.bridge;

import com.iflytek.voiceplatform.common.player.PlayerListener;
import com.iflytek.ys.core.util.log.LogUtils;

class PlayerCallback implements PlayerListener {
    final TrainAudioController controller;

    PlayerCallback(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onPrepareStart2() {
        LogUtils.d("TrainAudioController", "onPrepareStart()");

        controller.listener.notifyPlayBegin2(controller.playingId);
    }

    @Override
    public void onError2(int errorCode) {
        LogUtils.d("TrainAudioController", "onError()| errorCode= " + errorCode);

        controller.listener.notifyPlayError2(controller.playingId, String.valueOf(errorCode), "play error");
        controller.playingId = null;
    }

    @Override
    public void onProgress2(int currentPosition, int duration) {
        LogUtils.d("TrainAudioController", "onProgress()| currentPosition= " + currentPosition + " duration= " + duration);
    }

    @Override
    public void onPrepared2() {
        LogUtils.d("TrainAudioController", "onPrepared()");
    }

    @Override
    public void onBufferingUpdate2(int percent) {
        LogUtils.d("TrainAudioController", "onBufferingUpdate()| percent= " + percent);
    }


    @Override
    public void onCompleted2() {
        LogUtils.d("TrainAudioController", "onCompleted()");

        controller.listener.notifyPlayEnd2(controller.playingId);
        controller.playingId = null;
    }

    @Override
    public void onStopped2() {
        LogUtils.d("TrainAudioController", "onStopped()");

        controller.listener.notifyPlayInterrupted2(controller.playingId);
        controller.playingId = null;
    }

    @Override
    public void onPaused2() {
        LogUtils.d("TrainAudioController", "onPaused()");
    }

    @Override
    public void onResumed2() {
        LogUtils.d("TrainAudioController", "onResumed()");
    }

    @Override
    public void onBufferingStart2() {
        LogUtils.d("TrainAudioController", "onBufferingStart()");
    }

    @Override
    public void onBufferingEnd2() {
        LogUtils.d("TrainAudioController", "onBufferingEnd()");
    }

    @Override
    public void onSeekComplete2() {
        LogUtils.d("TrainAudioController", "onSeekComplete()");
    }
}
