/*
 * Lists the actions the web page can invoke; each takes the raw JSON string, and JsRouter calls
 * the method of the same name.
 */
package com.iflytek.voiceplatform.bridge;

/**
 * Js methods
 */

interface JsMethods {
    void getInitParam(String jsonParams);

    void startRecord(String jsonParams);

    void stopRecord(String jsonParams);

    void playAudio(String jsonParams);

    void stopPlay(String jsonParams);

    void uploadFile(String jsonParams);

    void trainFinish(String jsonParams);

    void trainError(String jsonParams);

    void pageFinish(String jsonParams);
}
