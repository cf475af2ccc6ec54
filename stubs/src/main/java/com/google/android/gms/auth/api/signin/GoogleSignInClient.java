package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Sign-In's client (see GoogleSignIn).
 */
public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens SignInChooserActivity, not Google's own sign-in screen.
     */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInChooserActivity.class);
    }
}
