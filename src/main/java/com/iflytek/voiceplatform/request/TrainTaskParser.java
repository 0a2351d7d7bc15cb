/*
 * Converts each JSON entry of a task list into a TrainTask; JsAbility uses the shared INSTANCE to
 * parse taskIds.
 */
package com.iflytek.voiceplatform.request;

import com.iflytek.voiceplatform.model.TrainTask;
import com.iflytek.ys.core.util.json.JsonObjectParser;

import org.json.JSONObject;

/**
 * Train task parser
 */
public class TrainTaskParser extends JsonObjectParser {
    public static TrainTaskParser INSTANCE = new TrainTaskParser();

    protected TrainTask parseTask(JSONObject jsonObject) {
        TrainTask task = new TrainTask();
        // Missing fields fall back to an empty id and a type of 0.
        task.setId(jsonObject.optString("taskId"));
        task.setType(jsonObject.optInt("type"));
        return task;
    }

    @Override
    protected Object parseObject(JSONObject jsonObject) {
        return parseTask(jsonObject);
    }
}
