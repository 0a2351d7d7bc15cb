/*
 * Declares the audio operations the page drives by id (recording, playback and upload), with
 * results reported through a JsNotifier.
 */
package com.iflytek.voiceplatform.bridge;

/**
 * Audio engine
 */
interface AudioEngine {
    void setNotifier(JsNotifier notifier);

    String getRecordDir();

    void startRecord(String id);

    void stopRecord(String id);

    void playAudio(String id, String filePath);

    void stopPlay(String id);

    void uploadFile(String id, String token, String filePath, String compressCode);
}
