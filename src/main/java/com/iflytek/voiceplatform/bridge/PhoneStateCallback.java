/*
 * Receives call-state transitions, each with the number the telephony system reported.
 */
package com.iflytek.voiceplatform.bridge;

/**
 * 来电回调
 */

public interface PhoneStateCallback {

    void onCallOffhook(String incomingNumber);

    void onCallRinging(String incomingNumber);

    void onCallIdle(String incomingNumber);
}
