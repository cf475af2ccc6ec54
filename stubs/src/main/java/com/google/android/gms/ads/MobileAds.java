package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' start (an ad service, not rebuilt): nothing to start.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
