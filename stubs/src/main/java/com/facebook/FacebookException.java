package com.facebook;

/**
 * Stand-in for Facebook Login's error (see CallbackManagerImpl).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
