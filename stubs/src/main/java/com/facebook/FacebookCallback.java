package com.facebook;

/**
 * Stand-in for Facebook Login's callback (see CallbackManagerImpl).
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
