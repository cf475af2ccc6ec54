package com.facebook;

/**
 * Stand-in for Facebook Login's access token (a sign-in service, not rebuilt; see LoginButton): the current token
 * is the one of the last login of this run.
 */
public class AccessToken {
    static AccessToken current;
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
