// Stand-in for the iFLYOS Quiet encoder's profile config: picks the two tones of the stand-in's
// FSK modem from the profile name ("audible" is the only profile the app uses).
package cn.iflyos.open.library;

import android.content.Context;

public class EncoderConfig {
    final int zeroHz;
    final int oneHz;

    public EncoderConfig(Context context, String profile) {
        if (!"audible".equals(profile)) {
            throw new IllegalArgumentException("unknown profile " + profile);
        }
        zeroHz = 1200;
        oneHz = 2200;
    }
}
