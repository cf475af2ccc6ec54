/*
 * The Builder drops the ad unit id here, while MoPub's configuration keeps it.
 */
package com.mopub.common;

/**
 * Stand-in for MoPub's configuration (see MoPub).
 */
public class SdkConfiguration {

    SdkConfiguration() {
    }

    public static class Builder {

        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
