package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt). The signed-in user lives in the app's private
 * preferences, so it outlives a restart of the app. A credential signs in the uid derived from its provider and
 * token (the same token gives the same uid); an anonymous sign-in gets a new random uid. The tasks are real ones,
 * already complete: their listeners run on the main thread.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("provider", null), prefs.getString("name", null));
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(UUID.randomUUID().toString(), null, null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("no token for " + credential.provider));
        }
        byte[] key = (credential.provider + ":" + credential.token).getBytes(StandardCharsets.UTF_8);
        return signIn(UUID.nameUUIDFromBytes(key).toString().replace("-", ""), credential.provider, credential.name);
    }

    public void signOut() {
        prefs().edit().clear().commit();
    }

    private Task<AuthResult> signIn(String uid, String provider, String name) {
        prefs().edit().clear().putString("uid", uid).putString("provider", provider).putString("name", name).commit();
        return Tasks.forResult(new AuthResult());
    }

    /**
     * The preferences of the running application (the code never hands this stand-in a Context).
     */
    static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
