/*
 * Stand-in for Google Mobile Ads, which can't be had here (it is served only on AndroidX, and no
 * ad service can be reached): initialising it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
