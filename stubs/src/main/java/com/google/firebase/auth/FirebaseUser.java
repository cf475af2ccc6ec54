package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth's user (see FirebaseAuth): a user signed in by a provider ("google.com",
 * "facebook.com") or anonymously (no provider). Its ID token is a local value, kept until a refresh is forced.
 */
public class FirebaseUser {
    private final String uid;
    private final String provider;
    private final String displayName;

    FirebaseUser(String uid, String provider, String displayName) {
        this.uid = uid;
        this.provider = provider;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return provider == null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProviderId() {
        return "firebase";
    }

    public List<String> getProviders() {
        return provider == null ? Collections.emptyList() : Collections.singletonList(provider);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        SharedPreferences prefs = FirebaseAuth.prefs();
        String token = prefs.getString("token", null);
        if (forceRefresh || token == null) {
            token = uid + "." + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(new GetTokenResult(token));
    }
}
