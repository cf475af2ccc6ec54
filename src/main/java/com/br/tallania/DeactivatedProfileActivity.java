/*
 * Shows the deactivated-profile screen and lets the user ask UserController to activate the
 * profile again. A tap disables the button and calls deactivateProfile with true. The answer
 * arrives as a DeactivateProfileEvent on the main thread. That handler opens MainActivity in a
 * cleared task when the event succeeded and the profile now reads as active; otherwise it
 * re-enables the button and shows an error toast.
 */
package com.br.tallania;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.br.tallania.controller.UserController;
import com.br.tallania.events.DeactivateProfileEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Tells the user that the profile is deactivated and offers to activate it again; once the
 * server confirms, the main screen opens.
 */
public class DeactivatedProfileActivity extends AppCompatActivity {

    private View btnActivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deactivated_profile);

        btnActivate = findViewById(R.id.btn_activate);
        btnActivate.setOnClickListener(v -> {
            // Disabled while a request is pending, so taps cannot send a second one; the event
            // handler re-enables it on failure.
            btnActivate.setEnabled(false);
            UserController.getInstance().deactivateProfile(true);
        });

        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeactivateProfileEvent(DeactivateProfileEvent event) {
        // Both checks must hold: a successful event while the profile still reads as inactive goes
        // to the error branch.
        if (event.isSuccess() && UserController.getInstance().profileActive()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so back does not
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            btnActivate.setEnabled(true);
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
