package com.google.android.gms.safetynet;

/**
 * Stand-in for SafetyNet's API types (see SafetyNet): the answer of a passed reCAPTCHA check.
 */
public interface SafetyNetApi {

    final class RecaptchaTokenResponse {
    }
}
