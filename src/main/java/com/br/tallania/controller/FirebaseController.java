/*
 * Derives the sign-in method of the Firebase user and keeps the user's ID token, uid and the time
 * the token last changed in the ConfigController store. updateFirebaseToken takes a completed
 * token task and records its values. needRefreshToken then reads the stored timestamp and allows
 * another refresh only once it is more than thirty minutes old.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.util.AppUtils;
import com.br.tallania.util.GsonUTCDateAdapter;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/***
 * Manipula dados referentes ao firebase
 *
 */
public class FirebaseController {
    private static String TAG = "FirebaseController";
    private static FirebaseController instance;

    public static FirebaseController getInstance() {
        if (instance == null) {
            instance = new FirebaseController();
        }
        return instance;
    }

    public String getLoginMethod() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return getLoginMethod(user);
    }

    public String getLoginMethod(FirebaseUser user) {
        if (user == null || user.isAnonymous()) {
            return "anonymous";
        } else {
            // Returns the first provider other than the generic "firebase" one; "firebase" itself
            // is returned only when no other provider is listed.
            for (String providerId : user.getProviders()) {
                if (!providerId.equals("firebase")) {
                    return providerId;
                }
            }
            return "firebase";
        }
    }

    public void updateFirebaseToken(Task<GetTokenResult> taskToken) {
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                if (taskToken.isSuccessful() && taskToken.getResult() != null) {
                    String fireToken = ConfigController.getInstance().getConfig("fire_base_token");
                    String fireTokenDt = ConfigController.getInstance().getConfig("fire_base_token_dt");
                    // The token counts as new when no token or timestamp is stored, or when the
                    // received token differs from the stored one. The comparison is made before
                    // the stored token is overwritten below.
                    boolean isNewToken = AppUtils.isEmpty(fireToken) || AppUtils.isEmpty(fireTokenDt) || !taskToken.getResult().getToken().equals(fireToken);
                    ConfigController.getInstance().insert("fire_base_uid", firebaseUser.getUid());
                    ConfigController.getInstance().insert("fire_base_token", taskToken.getResult().getToken());
                    // The timestamp is written only for a new token, so receiving the same token
                    // again keeps its original date and does not restart the 30-minute window.
                    if (isNewToken || AppUtils.isEmpty(fireTokenDt))
                        ConfigController.getInstance().insert("fire_base_token_dt", GsonUTCDateAdapter.getUTCFormat().format(new Date()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    private Date getLastTokenDate() {
        try {
            String lastUpdate = ConfigController.getInstance().getConfig("fire_base_token_dt");
            if (AppUtils.isEmpty(lastUpdate)) {
                // With no stored date, or one that fails to parse, the current time is returned,
                // which makes needRefreshToken report false.
                return new Date();
            } else {
                return GsonUTCDateAdapter.getUTCFormat().parse(lastUpdate);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return new Date();
        }
    }

    /***
     * Verifica se permite a atualização do token
     */
    public boolean needRefreshToken() {
        Calendar calendar = GregorianCalendar.getInstance();
        // The cutoff is now minus 30 minutes: a token stored at 10:00 and checked at 10:45 gives a
        // cutoff of 10:15. The token is older than that, so a refresh is allowed.
        calendar.add(GregorianCalendar.MINUTE, -30);
        return getLastTokenDate().before(calendar.getTime());
    }
}
