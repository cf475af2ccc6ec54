package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' request (an ad service, not rebuilt; see InterstitialAd).
 */
public class AdRequest {
    /** The error code of every load: there is no ad network here. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
