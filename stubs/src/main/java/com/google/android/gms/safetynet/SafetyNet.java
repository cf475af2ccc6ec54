package com.google.android.gms.safetynet;

import android.app.Activity;

/**
 * Stand-in for SafetyNet reCAPTCHA (an anti-abuse service, not rebuilt): every check succeeds.
 */
public final class SafetyNet {

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
