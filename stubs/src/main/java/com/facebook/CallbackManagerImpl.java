package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Stand-in for Facebook Login's callback manager (a sign-in service, not rebuilt): it turns the answer of
 * LoginChooserActivity, forwarded by the activity, into the call of the LoginButton's callback: the test account's
 * token on success, onCancel when cancelled.
 */
public class CallbackManagerImpl implements CallbackManager {
    /** The request code of the login; the app forwards every result that is not its own. */
    public static final int REQUEST_LOGIN = 0xFB01;
    private FacebookCallback<LoginResult> callback;

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginChooserActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken.current = new AccessToken(token);
            callback.onSuccess(new LoginResult(AccessToken.current));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("login failed, result " + resultCode));
        }
        return true;
    }
}
