/*
 * Stand-in for Google Mobile Ads' AdView: an empty view. No ad service can be reached here, so
 * each load tells the listener that the ad failed to load, with the network error code; destroy
 * drops the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int NETWORK_ERROR = 2;
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(NETWORK_ERROR);
        }
    }

    public void destroy() {
        adListener = null;
    }
}
