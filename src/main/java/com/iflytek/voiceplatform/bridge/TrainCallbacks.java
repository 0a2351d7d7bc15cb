/*
 * Null-safe helpers that forward training results to the host's TrainCallback and silently drop
 * the call when no callback was supplied.
 */
package com.iflytek.voiceplatform.bridge;

import com.iflytek.voiceplatform.callback.TrainCallback;
import com.iflytek.voiceplatform.model.TrainTask;

import java.util.List;

/**
 * 用于统一封装TrainCallback接口的调用
 */
class TrainCallbacks {
    static void dispatchPageFinish(TrainCallback callback) {
        if (callback != null) {
            callback.onPageFinish();
        }
    }

    static void dispatchTrainFinish(TrainCallback callback, List<TrainTask> result) {
        if (callback != null) {
            callback.onTrainFinish(result);
        }
    }

    static void dispatchTrainError(TrainCallback callback, String code, String desc) {
        if (callback != null) {
            callback.onTrainError(code, desc);
        }
    }
}
