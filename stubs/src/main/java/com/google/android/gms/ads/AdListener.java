package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (see InterstitialAd): callbacks the app overrides.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
