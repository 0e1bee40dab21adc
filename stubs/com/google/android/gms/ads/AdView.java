// Stand-in for the Google Mobile Ads SDK, which cannot be had here: an empty banner view that
// fetches nothing and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Here a plain View; the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fetches nothing: the stand-in has no ad to load. */
    public void loadAd(AdRequest request) {
    }

    /** No ad ever loads or opens, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }
}
