package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's Facebook provider (see FirebaseAuth): a credential of a Facebook access token.
 */
public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, "Facebook Test");
    }
}
