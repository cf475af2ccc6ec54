package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.br.tallania.controller.UserController;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
        for (int button : new int[]{R.id.continue_google, R.id.continue_facebook}) {
            FirebaseAuth.getInstance().signOut();
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            RegisterActivity register = launched(RegisterActivity.class).get();
            register.findViewById(button).performClick();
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
        register.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        waitFor("the spinner to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void oldVersionIsAskedToUpdate() throws Exception {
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
