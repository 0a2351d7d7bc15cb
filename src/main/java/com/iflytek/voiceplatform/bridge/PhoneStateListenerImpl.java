/*
 * Turns telephony call-state changes into PhoneStateCallback calls. The monitor's shared
 * mLastState is used to drop repeats, and the monitor's mListener is the target of each call.
 */
package com.iflytek.voiceplatform.bridge;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.iflytek.ys.core.util.log.Logging;

/**
 * Phone state listener impl
 */
class PhoneStateListenerImpl extends PhoneStateListener {

    final PhoneStateMonitor monitor;

    PhoneStateListenerImpl(PhoneStateMonitor phoneStateMonitor) {
        this.monitor = phoneStateMonitor;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        Logging.d("PhoneStateMonitor",
                "onCallStateChanged() state= " + state + " incomingNumber= "
                        + incomingNumber + " mLastState = " + monitor.mLastState);

        // 没有状态变化，忽略
        if (monitor.mLastState == state) {
            return;
        }

        // Repeats were already dropped above. Because mLastState starts as idle, the first idle
        // report is also dropped; a following ringing report calls onCallRinging and stores
        // ringing.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logging.d("PhoneStateMonitor", "CALL_STATE_IDLE");
                if (monitor.mListener != null) {
                    monitor.mListener.onCallIdle(incomingNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logging.d("PhoneStateMonitor", "CALL_STATE_RINGING");
                if (monitor.mListener != null) {
                    monitor.mListener.onCallRinging(incomingNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logging.d("PhoneStateMonitor", "CALL_STATE_OFFHOOK");
                if (monitor.mListener != null) {
                    monitor.mListener.onCallOffhook(incomingNumber);
                }
                break;
        }

        // Stored for every change, including states the switch does not handle, and even when no
        // listener is set.
        monitor.mLastState = state;
    }
}
