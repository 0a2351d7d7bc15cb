/*
 * Opens the training page in a host WebView and connects it to native audio recording, playback
 * and upload. start checks its arguments, SDK initialization, network and record permission in
 * that order, reports the first failure to the TrainCallback and stops there. It then clears old
 * recordings and points the shared audio controller at a notifier for this WebView. Next it
 * exposes a JsAbility both as a JavaScript interface and through a JsBridge route, and finally
 * loads the page.
 */
package com.iflytek.voiceplatform.bridge;

import android.content.Context;
import android.webkit.WebView;

import com.iflytek.voiceplatform.SdkConfig;
import com.iflytek.voiceplatform.callback.TrainCallback;
import com.iflytek.voiceplatform.callback.TrainStarter;
import com.iflytek.voiceplatform.util.EncodeUtils;
import com.iflytek.voiceplatform.util.PermissionUtils;
import com.iflytek.voiceplatform.common.jsbridge.JsBridge;
import com.iflytek.voiceplatform.common.web.JsWebView;
import com.iflytek.voiceplatform.model.TrainMode;
import com.iflytek.ys.core.util.common.StringUtils;
import com.iflytek.ys.core.util.file.FileUtils;
import com.iflytek.ys.core.util.log.LogUtils;
import com.iflytek.ys.core.util.network.NetworkUtils;

import java.text.MessageFormat;

/**
 * 启动训练并接收训练结果的接口实现类
 */
public class VoiceTrainerImpl implements TrainStarter {

    private JsBridge jsBridge;
    /**
     * Created on the first start that passes the checks and reused by later starts, so its
     * recording state and phone monitor persist between sessions.
     */
    private AudioEngine audioController;

    @Override
    public void start(WebView webView, String userId, String token, TrainMode trainMode, TrainCallback callback) {

        LogUtils.d("VoiceTrainerImpl", "startTrain()| webView= " + webView + ", userId= " + userId + " token= ***" + " trainMode= " + trainMode);

        if (null == webView || StringUtils.isEmpty(userId) || StringUtils.isEmpty(token) || trainMode == null) {
            TrainCallbacks.dispatchTrainError(callback, "600100", "param is null or empty!");
            return;
        }

        Context context = SdkConfig.getContext();
        String appId = SdkConfig.getAppId();
        if (context == null || StringUtils.isEmpty(appId)) {
            //还没有初始化试图启动
            LogUtils.d("VoiceTrainerImpl", "startTrain()| initialize not called? ");
            TrainCallbacks.dispatchTrainError(callback, "600100", "initialize not called?");
            return;

        }

        if (!NetworkUtils.isNetworkAvailable()) {
            //没有网络
            LogUtils.d("VoiceTrainerImpl", "startTrain()| no network");
            TrainCallbacks.dispatchTrainError(callback, "600103", "no network");
            return;
        }

        if (!PermissionUtils.hasRecordPermission(SdkConfig.getContext())) {
            //没有录音权限
            LogUtils.d("VoiceTrainerImpl", "startTrain()| no record permission");
            TrainCallbacks.dispatchTrainError(callback, "600108", "no record_permission");
            return;
        }

        if (null == audioController) {
            audioController = new TrainAudioController(context);
        }


        // Recordings from earlier sessions are deleted at every start.
        FileUtils.delete(audioController.getRecordDir());

        // A new notifier on every start sends audio events to the WebView given in this call.
        JsNotifier callbackNotifier = new JsNotifier(webView);
        audioController.setNotifier(callbackNotifier);

        //页面回调方式：JsWebView 为 "1"，其他 WebView 为 "0"
        String callbackParam = webView instanceof JsWebView ? "1" : "0";

        // MessageFormat fills {0} to {2} with the hex-encoded app id, platform and callback mode.
        // The host comes from the rsd.trainer.url system property when it is set.
        String trainH5Url = MessageFormat.format(System.getProperty("rsd.trainer.url", "https://www.trainer.example") + "/trainh5/#/?appId={0}&platform={1}&callback={2}",
                EncodeUtils.toHex(appId), EncodeUtils.toHex("android"), EncodeUtils.toHex(callbackParam));

        JsAbility jsAbility = new JsAbility(callbackNotifier, audioController, callback);
        jsAbility.setSession(userId, token, trainMode);
        // Registered before loadUrl so the interface and route are present for the page that this
        // load opens.
        webView.addJavascriptInterface(jsAbility, "ysvp_sdk_js_callback");

        jsBridge = new JsBridge(webView);
        jsBridge.register("JsAbility", new JsRouter(jsAbility));

        webView.loadUrl(trainH5Url);
    }


}
