/*
 * Lists the training modes, each carrying the string code that JsNotifier sends to the page as
 * trainMode.
 */
package com.iflytek.voiceplatform.model;

public enum TrainMode {
    PERSON_VOICE("0"),
    CHANGE_VOICE("1"),
    BOTH("2");

    private final String mValue;

    TrainMode(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
