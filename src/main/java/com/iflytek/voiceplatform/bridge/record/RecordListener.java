/*
 * Recording events keyed by the caller's id; an error carries a string code, and a finish carries
 * the WAV file path.
 */
package com.iflytek.voiceplatform.bridge.record;

/**
 * Record listener
 */
public interface RecordListener {
    void onRecordStart(String id);

    void onRecordError(String id, String errorCode);

    void onRecordCancel(String id);

    void onRecordFinish(String id, String filePath);
}
