package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in result (see FirebaseAuth); the code reads the user from
 * FirebaseAuth.getCurrentUser() instead.
 */
public class AuthResult {
    AuthResult() {
    }
}
