package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's credential (see FirebaseAuth): a provider's token, and the display name of the
 * provider's test account.
 */
public class AuthCredential {
    final String provider;
    final String token;
    final String name;

    AuthCredential(String provider, String token, String name) {
        this.provider = provider;
        this.token = token;
        this.name = name;
    }
}
