// Stand-in for the Google Mobile Ads SDK, which cannot be had here: no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to set up: the stand-in reaches no ad service. */
    public static void initialize(Context context) {
    }
}
