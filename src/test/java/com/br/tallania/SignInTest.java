/*
 * Walks the register screen's sign-in routes from the splash screen and checks the Firebase user
 * and the screen reached. Routes that start another activity for a result are completed by running
 * the started intent and feeding its result back to onActivityResult. Failures are simulated by
 * FirebaseAuth subclasses, which use() installs in FirebaseAuth's static instance field.
 * Server-side switches are set back in finally blocks, so later tests meet the defaults.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.br.tallania.controller.UserController;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OfflineUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/** Sign-in: each route of the register screen ends on the main screen with the profile made. */
public class SignInTest extends AppTestBase {

    @Test
    public void anonymousUserReachesMainScreen() throws Exception {
        signIn();
        assertFalse(UserController.getInstance().getUserId().isEmpty());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void googleAndFacebookAccountsSignIn() throws Exception {
        // Each button is tried after signing out, so the splash screen routes to the register
        // screen again.
        for (int button : new int[]{R.id.continue_google, R.id.continue_facebook}) {
            FirebaseAuth.getInstance().signOut();
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            RegisterActivity register = launched(RegisterActivity.class).get();
            register.findViewById(button).performClick();
            // The chooser's intent and request code; its result is passed back under the same
            // code.
            ShadowActivity.IntentForResult chooser = shadowOf(register).getNextStartedActivityForResult();
            Activity account = run(chooser.intent);
            register.onActivityResult(chooser.requestCode, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
            launched(MainActivity.class);
            assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        }
    }

    @Test
    public void cancelledGoogleSignInStaysOnRegisterScreen() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        RegisterActivity register = launched(RegisterActivity.class).get();
        register.findViewById(R.id.continue_google).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(register).getNextStartedActivityForResult();
        // A cancel comes back with no data; the spinner must close and nobody may be signed in.
        register.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        waitFor("the spinner to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void lostAnonymousSessionIsSignedInAgainOnceOnline() throws Exception {
        signIn();
        OfflineAuth auth = new OfflineAuth();
        use(auth);
        auth.signOut();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("a sign-in", () -> auth.tries > 0);
        // A further second of main-looper time with no second try shows that the app does not
        // retry at once while offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, auth.tries);
        // tries counts only failed attempts: once offline is false, the next call goes to the real
        // sign-in without counting.
        auth.offline = false;
        waitFor("the sign-in again", () -> auth.getCurrentUser() != null);
        launched(MainActivity.class);
        assertTrue(auth.getCurrentUser().isAnonymous());
    }

    /** Makes this the app's Firebase Auth. */
    private static void use(FirebaseAuth auth) throws Exception {
        // Replaces the value of FirebaseAuth's static field named instance; the tests count on the
        // app reaching auth through it.
        Field instance = FirebaseAuth.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, auth);
    }

    /** Firebase Auth on a device offline: anonymous sign-ins fail (50 at most, so that a loop ends). */
    static class OfflineAuth extends FirebaseAuth {
        /**
         * Volatile because the test thread polls these fields while sign-in calls may come from
         * another thread.
         */
        volatile boolean offline = true;
        volatile int tries;

        @Override
        public Task<AuthResult> signInAnonymously() {
            // ++tries runs only while offline. At tries 49 it becomes 50, the check fails, and
            // that call goes through to the real sign-in.
            return offline && ++tries < 50 ? Tasks.forException(new IOException("offline")) : super.signInAnonymously();
        }
    }

    @Test
    public void tokenThatCantBeFetchedEndsTheSignInWithAMessage() throws Exception {
        // A one-slot array, so the anonymous subclass can keep the wrapper it makes.
        OfflineUser[] user = new OfflineUser[1];
        FirebaseAuth auth = new FirebaseAuth() {
            @Override
            public FirebaseUser getCurrentUser() {
                FirebaseUser signedIn = super.getCurrentUser();
                // Null while nobody is signed in. Otherwise the signed-in user is wrapped once in
                // OfflineUser and the same wrapper is returned every time, so its tries count all
                // token requests.
                return signedIn == null ? null : user[0] != null ? user[0] : (user[0] = new OfflineUser(signedIn));
            }
        };
        use(auth);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        launched(RegisterActivity.class).get().findViewById(R.id.continue_anonymous).performClick();
        waitFor("the token asked for twice", () -> user[0] != null && user[0].tries > 1);
        // A further second with no third request confirms that the sign-in stops after two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, user[0].tries); // a refresh, then the kept token
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oldVersionIsAskedToUpdate() throws Exception {
        // The minimum is set to 99, which the test expects to be above the app's version; it is
        // reset to "0" in finally so other tests are not asked to update.
        server().setConfig("minimal_register_version", "99");
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            ActivityController<RegisterActivity> register = launched(RegisterActivity.class);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(register.get().getString(R.string.please_update),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            server().setConfig("minimal_register_version", "0");
        }
    }

    @Test
    public void registerScreenHidesAMethodTheServerStopsOffering() throws Exception {
        // Only google is switched off; facebook staying visible shows that the switch works per
        // method.
        server().setLoginMethod("google", false);
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            RegisterActivity register = launched(RegisterActivity.class).get();
            assertEquals(View.GONE, register.findViewById(R.id.continue_google).getVisibility());
            assertEquals(View.VISIBLE, register.findViewById(R.id.continue_facebook).getVisibility());
        } finally {
            server().setLoginMethod("google", true);
        }
    }
}
