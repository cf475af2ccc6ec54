package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook Login's result (see com.facebook.CallbackManagerImpl).
 */
public class LoginResult {
    private final AccessToken accessToken;

    /**
     * Facebook's constructor also takes granted and denied permissions.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
