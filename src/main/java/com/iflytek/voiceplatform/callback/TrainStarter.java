/*
 * Starts training in a given WebView for a user, token and mode, reporting results to the
 * callback.
 */
package com.iflytek.voiceplatform.callback;

import android.webkit.WebView;

import com.iflytek.voiceplatform.model.TrainMode;

/**
 * The starter of web trainer
 */
public interface TrainStarter {

    void start(WebView webView, String userId, String token, TrainMode trainMode, TrainCallback callback);
}
