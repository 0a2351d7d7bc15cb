/*
 * AudioPlayer reports the start of preparing, readiness, completion, stopping and errors here,
 * with MediaPlayer's what code as the error code.
 */
package com.iflytek.voiceplatform.common.player;

/**
 * Player listener
 */
public interface PlayerListener {
    void onPrepareStart();

    void onError(int errorCode);

    void onProgress(int currentPosition, int duration);

    void onPrepared();

    void onBufferingUpdate(int percent);

    void onCompleted();

    void onStopped();

    void onPaused();

    void onResumed();

    void onBufferingStart();

    void onBufferingEnd();

    void onSeekComplete();
}
