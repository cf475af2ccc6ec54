package com.facebook;

import android.content.Intent;

/**
 * Stand-in for Facebook Login's callback manager (see CallbackManagerImpl).
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
