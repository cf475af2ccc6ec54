/*
 * Shows the app's settings screen and reacts to account outcomes delivered over EventBus. The
 * activity loads a PreferenceFragment built from R.xml.settings and hands it one shared
 * ProgressDialog. The fragment's click listeners confirm each action, show that dialog and call
 * UserController. The activity's main-thread subscribers dismiss the dialog and move to another
 * screen when deactivate, account-exit, ban or block events arrive. EventBus and
 * preference-listener registration in onCreate are undone in onDestroy, in reverse order.
 */
package com.br.tallania;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.events.AccountExitedEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.BlockEmulatorEvent;
import com.br.tallania.events.DeactivateProfileEvent;
import com.br.tallania.util.AppConstants;
import com.crashlytics.android.Crashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSettingActivity extends AppCompatActivity {

    /**
     * Kept in a field so onDestroy unregisters the listener from the same preferences object it
     * was registered on.
     */
    private SharedPreferences sharedPrefs;
    /**
     * The one dialog instance is shared with the fragment, so a spinner shown by a fragment dialog
     * can be dismissed by the activity's event handlers.
     */
    private ProgressDialog progress;

    /**
     * Held in a field so the same instance is passed to both register and unregister;
     * SharedPreferences matches listeners by reference and keeps them only weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = ((sharedPreferences, key) -> {
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context gives the same default preferences file the preference screen
        // writes to.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The action bar is null when the theme has none; the up arrow it enables is handled as
        // android.R.id.home in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The fragment shows this spinner, so the event handlers below can dismiss it.
        progress = new ProgressDialog(this);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(progress))
                .commit();

        // Registering requires the @Subscribe methods below, and must be matched by unregister in
        // onDestroy, or the bus keeps a reference to the destroyed activity.
        EventBus.getDefault().register(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * MAIN mode delivers on the UI thread, which the dialog and activity calls here need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void blockEmulatorEvent(BlockEmulatorEvent event) {
        // Not cancelable, so the OK button is the only way to dismiss it, and that finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getResources().getText(R.string.block_device))
                .setPositiveButton("OK", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        final Intent intent = new Intent(getApplicationContext(), AppBannedActivity.class);
        // NEW_TASK is needed because the intent is started with the application context; CLEAR_TOP
        // removes activities above an existing AppBannedActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountExitedEvent(AccountExitedEvent event) {
        final Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Dismissed before finish so the spinner shown by the logout or delete dialog does not
        // outlive the activity's window.
        progress.dismiss();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeactivateProfileEvent(DeactivateProfileEvent event) {
        // On success the user is sent to the deactivated screen; on failure they stay here with an
        // error toast.
        if (event.isSuccess()) {
            try {
                // The spinner is dismissed only when it is showing; a failed dismiss is logged and
                // does not stop the navigation.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                Log.e("Deactivate", e.getMessage(), e);
            }
            final Intent intent = new Intent(getApplicationContext(), DeactivatedProfileActivity.class);
            // NEW_TASK with CLEAR_TASK clears the whole task first, so pressing back cannot return
            // to the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Unlike the success branch, this dismiss has no null or showing check.
            progress.dismiss();
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Presence is sent while the activity is still alive, before the listeners are removed.
        PresenceController.getInstance().sendPresence();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; returning false for other items leaves them to default
        // menu handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Suppresses the lint check against non-default fragment constructors, which the
     * progress-taking constructor triggers.
     */
    @SuppressLint("ValidFragment")
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Null when the framework recreated the fragment through the no-argument constructor; each
         * confirm handler then creates its own dialog.
         */
        ProgressDialog progress;

        /**
         * The framework needs a no-argument constructor to recreate the fragment, for example
         * after rotation; progress is then null until a dialog creates one. Otherwise the dialogs
         * show the activity's own progress.
         */
        public SettingsFragment() {
        }

        public SettingsFragment(ProgressDialog progress) {
            this.progress = progress;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this XML, because the findPreference results
            // are used without a null check.
            addPreferencesFromResource(R.xml.settings);

            // Opens the terms URL in whatever app handles ACTION_VIEW; a failure to start it, such
            // as no matching app, is caught and logged.
            findPreference("terms").setOnPreferenceClickListener(preference -> {
                try {
                    if ("terms".equals(preference.getKey())) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_TERMS));
                        startActivity(intent);
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("OPEN", e.getLocalizedMessage(), e);
                    return false;
                }
            });

            // The first dialog only asks for confirmation; the work starts in the positive button
            // handler.
            findPreference("activated").setOnPreferenceClickListener(preference -> {
                try {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.deactivate_tittle)
                                .setMessage(R.string.deactivate_content)
                                .setPositiveButton(R.string.deactivate_link, (dialog, which) -> {
                                    try {
                                        // This only happens after recreation, so the new spinner
                                        // is owned by the fragment and not the activity's field
                                        // the event handlers dismiss.
                                        if (progress == null) {
                                            progress = new ProgressDialog(getActivity());
                                        }
                                        progress.setMessage(getResources().getString(R.string.deactivate_link));
                                        progress.setIndeterminate(true);
                                        progress.setCancelable(false);
                                        progress.show();
                                    } catch (Exception e) {
                                        // A failure to show the spinner is reported, but the
                                        // deactivate request below is still sent.
                                        Crashlytics.logException(e);
                                    }
                                    UserController.getInstance().deactivateProfile(false);
                                })
                                .setNegativeButton(R.string.btn_cancel, null)
                                .show();
                        // Returning false lets the default click handling for the preference
                        // continue.
                        return false;
                } catch (Exception e) {
                    Log.e("OPEN", e.getLocalizedMessage(), e);
                }
                return false;
            });

            // Same confirm-spinner-call sequence as deactivation, ending in deleteAccount.
            findPreference("delete_account").setOnPreferenceClickListener(preference -> {
                try {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_account_settings)
                                .setMessage(R.string.delete_account_desc_settings)
                                .setPositiveButton(R.string.delete_account_settings, (dialog, which) -> {
                                    try {
                                        if (progress == null) {
                                            progress = new ProgressDialog(getActivity());
                                        }
                                        progress.setMessage(getResources().getString(R.string.delete_account_settings));
                                        progress.setIndeterminate(true);
                                        progress.setCancelable(false);
                                        progress.show();
                                    } catch (Exception e) {
                                        Log.e("delete_account", e.getLocalizedMessage(), e);
                                        Crashlytics.logException(e);
                                    }
                                    // Runs whether or not the spinner could be shown.
                                    UserController.getInstance().deleteAccount();
                                })
                                .setNegativeButton(R.string.btn_cancel, null)
                                .show();
                        return false;
                } catch (Exception e) {
                    Log.e("OPEN", e.getLocalizedMessage(), e);
                }
                return false;
            });

            // Same sequence for logout; onAccountExitedEvent in the activity dismisses the shared
            // spinner and goes to the splash screen.
            findPreference("logout").setOnPreferenceClickListener(preference -> {
                try {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.logout_settings)
                                .setMessage(R.string.logout_desc_settings)
                                .setPositiveButton(R.string.logout_settings, (dialog, which) -> {
                                    try {
                                        if (progress == null) {
                                            progress = new ProgressDialog(getActivity());
                                        }
                                        progress.setMessage(getResources().getString(R.string.logout_settings));
                                        progress.setIndeterminate(true);
                                        progress.setCancelable(false);
                                        progress.show();
                                    } catch (Exception e) {
                                        Log.e("logout", e.getLocalizedMessage(), e);
                                        Crashlytics.logException(e);
                                    }
                                    // Runs whether or not the spinner could be shown.
                                    UserController.getInstance().logout();
                                })
                                .setNegativeButton(R.string.btn_cancel, null)
                                .show();
                        return false;
                } catch (Exception e) {
                    Log.e("OPEN", e.getLocalizedMessage(), e);
                }
                return false;
            });

            // For a CheckBoxPreference, the framework toggles the box before calling this
            // listener, so isChecked is already the new state.
            findPreference("prefDiscoveryMe").setOnPreferenceClickListener(preference -> {
                try {
                        // If this preference is not a CheckBoxPreference the cast throws, and the
                        // catch below logs it.
                        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                        // A checked box means the user wants to be discoverable: ticking it gives
                        // isChecked true, so hideMe(false); unticking gives hideMe(true).
                        UserController.getInstance().hideMe(!checkBoxPreference.isChecked());
                } catch (Exception e) {
                    Log.e("OPEN", e.getLocalizedMessage(), e);
                }
                return false;
            });
        }
    }
}
