package com.iflytek.voiceplatform.callback;

import com.iflytek.voiceplatform.model.TrainTask;

import java.util.List;

/**
 * The callbacks of web trainer
 */
public interface TrainCallback {

    /**
     * Page finished
     */
    void onPageFinish();

    /**
     * 完成训练
     */
    void onTrainFinish(List<TrainTask> taskList);

    /**
     * Error of train page
     */
    void onTrainError(String code, String desc);
}
