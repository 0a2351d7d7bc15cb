/*
 * Translates audio player events into notifications on the controller's JsNotifier, each tagged
 * with the controller's current playingId. Only preparation start, error, completion and stop
 * reach the page; the other events are only logged. Error, completion and stop clear playingId
 * after notifying, so a later stopPlay for that id fails its id check until playAudio sets a new
 * one.
 */
package com.iflytek.voiceplatform.bridge;

import com.iflytek.voiceplatform.common.player.PlayerListener;
import com.iflytek.ys.core.util.log.LogUtils;

class PlayerCallback implements PlayerListener {
    /**
     * The controller's listener and playingId are read when each event arrives, not when this
     * callback is built, so the notifier set by the latest setNotifier is the one used.
     */
    final TrainAudioController controller;

    PlayerCallback(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onPrepareStart() {
        LogUtils.d("TrainAudioController", "onPrepareStart()");

        // Play begin is reported as soon as preparation starts, not when onPrepared arrives.
        controller.listener.notifyPlayBegin(controller.playingId);
    }

    @Override
    public void onError(int errorCode) {
        LogUtils.d("TrainAudioController", "onError()| errorCode= " + errorCode);

        controller.listener.notifyPlayError(controller.playingId, String.valueOf(errorCode), "play error");
        // Cleared only after notifying, so the error still carries the id of the playback that
        // failed.
        controller.playingId = null;
    }

    @Override
    public void onProgress(int currentPosition, int duration) {
        LogUtils.d("TrainAudioController", "onProgress()| currentPosition= " + currentPosition + " duration= " + duration);
    }

    @Override
    public void onPrepared() {
        LogUtils.d("TrainAudioController", "onPrepared()");
    }

    @Override
    public void onBufferingUpdate(int percent) {
        LogUtils.d("TrainAudioController", "onBufferingUpdate()| percent= " + percent);
    }


    @Override
    public void onCompleted() {
        LogUtils.d("TrainAudioController", "onCompleted()");

        controller.listener.notifyPlayEnd(controller.playingId);
        controller.playingId = null;
    }

    @Override
    public void onStopped() {
        LogUtils.d("TrainAudioController", "onStopped()");

        // Stops requested through stopPlay end up here, so the page sees them as interruptions
        // rather than as play ends.
        controller.listener.notifyPlayInterrupted(controller.playingId);
        controller.playingId = null;
    }

    @Override
    public void onPaused() {
        LogUtils.d("TrainAudioController", "onPaused()");
    }

    @Override
    public void onResumed() {
        LogUtils.d("TrainAudioController", "onResumed()");
    }

    @Override
    public void onBufferingStart() {
        LogUtils.d("TrainAudioController", "onBufferingStart()");
    }

    @Override
    public void onBufferingEnd() {
        LogUtils.d("TrainAudioController", "onBufferingEnd()");
    }

    @Override
    public void onSeekComplete() {
        LogUtils.d("TrainAudioController", "onSeekComplete()");
    }
}
