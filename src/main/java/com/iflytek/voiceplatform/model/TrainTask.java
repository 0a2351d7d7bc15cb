/*
 * Holds one task's id and type as filled by TrainTaskParser; it offers setters and toString but no
 * getters.
 */
package com.iflytek.voiceplatform.model;

/**
 * 训练任务
 */
public class TrainTask {

    private String id;
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TrainTask{" +
                "id='" + id + '\'' +
                ", type=" + type +
                '}';
    }
}
