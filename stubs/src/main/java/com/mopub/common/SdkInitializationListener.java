package com.mopub.common;

/**
 * Stand-in for MoPub's start listener (see MoPub).
 */
public interface SdkInitializationListener {

    void onInitializationFinished();
}
