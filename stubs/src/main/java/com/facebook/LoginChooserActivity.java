package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Facebook's login dialog (see CallbackManagerImpl): it answers at once with the fixed test account's
 * token.
 */
public class LoginChooserActivity extends Activity {
    static final String EXTRA_TOKEN = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "facebook-token-of-test.facebook@example.com"));
        finish();
    }
}
