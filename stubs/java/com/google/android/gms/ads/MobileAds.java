// Stand-in for Google Mobile Ads' MobileAds; also holds the switch tests use to make ad loads fail.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Error code (AdRequest.ERROR_CODE_*) that every load answers with; -1 lets loads succeed. */
    public static volatile int failLoadsWith = -1;

    /**
     * Does nothing in this stub; the real SDK starts its own initialization here.
     */
    public static void initialize(Context context) {
    }
}
