package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/** A signed-in user on a device offline: its ID token can't be fetched (50 times at most, so that a loop ends). */
public class OfflineUser extends FirebaseUser {
    public volatile int tries;

    public OfflineUser(FirebaseUser user) {
        super(user.getUid(), null, user.getDisplayName());
    }

    @Override
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return ++tries < 50 ? Tasks.forException(new IOException("offline")) : super.getIdToken(forceRefresh);
    }
}
