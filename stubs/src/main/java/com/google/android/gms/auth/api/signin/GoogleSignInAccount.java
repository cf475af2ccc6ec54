package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account (see GoogleSignIn).
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    /**
     * Here this returns the test account's email, whereas Google Sign-In returns a stable account
     * ID instead.
     */
    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
