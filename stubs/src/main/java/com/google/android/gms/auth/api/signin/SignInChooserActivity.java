package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's account chooser (see GoogleSignIn): it answers at once with the fixed test account.
 */
public class SignInChooserActivity extends Activity {
    static final String EXTRA_ID = "id";
    static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, "test.google@example.com")
                .putExtra(EXTRA_ID_TOKEN, "google-id-token-of-test.google@example.com"));
        finish();
    }
}
