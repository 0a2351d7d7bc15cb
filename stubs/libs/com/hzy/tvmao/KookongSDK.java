// Stand-in for the Kookong infrared SDK's entry point. Its init call is a licence check against
// the vendor's server; the stand-in always refuses, as that server refuses an unknown key.
package com.hzy.tvmao;

import android.content.Context;

public class KookongSDK {
    public static boolean init(Context context, String appKey) {
        return false;
    }
}
