/*
 * Registers a call-state listener with the TelephonyManager as soon as it is constructed, and
 * holds the state that listener shares.
 */
package com.iflytek.voiceplatform.bridge;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 来电监听
 */

public final class PhoneStateMonitor {

    private TelephonyManager telephonyManager;
    /**
     * Read by PhoneStateListenerImpl on each change; when null, changes are still tracked but not
     * reported.
     */
    PhoneStateCallback mListener;
    /**
     * Last state seen, updated by the listener.
     */
    int mLastState = TelephonyManager.CALL_STATE_IDLE;

    private final Context context;

    public PhoneStateMonitor(Context context) {
        this.context = context;

        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        telephonyManager.listen(new PhoneStateListenerImpl(this),
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void setListener(PhoneStateCallback listener) {
        this.mListener = listener;
    }
}
