/*
 * Runs the sign-in screen, which offers Facebook, Google or anonymous sign-in according to the
 * LoginMethods passed in the launching intent. Each path gets a Firebase credential and signs in
 * through mAuth. A successful sign-in goes to continueWith, which on a single background thread
 * clears local user data and config, stores the new user's settings and profile, and then calls
 * startService to refresh the ID token and reconnect the socket. EventBus events drive the rest:
 * UserNeedCreateEvent shows the shared progress dialog, UserCreatedEvent opens MainActivity and
 * closes this screen, and AccountExitedEvent drops the dialog and signs out. Each onResume
 * re-checks whether a forced update is required.
 */
package com.br.tallania;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.FirebaseController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.LoginMethods;
import com.br.tallania.events.AccountExitedEvent;
import com.br.tallania.events.CleanTalksEvent;
import com.br.tallania.events.UserCreatedEvent;
import com.br.tallania.events.UserNeedCreateEvent;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";
    /**
     * Request code that marks the Google sign-in result in onActivityResult; every other request
     * code is handed to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9999;
    //component
    private LoginButton loginFacebook;
    /**
     * Visible Facebook option: it either reuses a current Facebook token or clicks loginFacebook
     * to start the Facebook login flow.
     */
    private AppCompatButton buttonFacebook;
    private AppCompatButton buttonGoogle;
    /**
     * Kept in a field so repeated onResume calls can tell whether the update dialog is already
     * showing instead of stacking a new one.
     */
    private AlertDialog dialogForceUpdate;
    private TextView noTalks;
    private TextView noWorry;
    private AppCompatButton buttonAnonymous;
    private View continueSpace;
    /**
     * One dialog shared by every sign-in path; some paths set it to null after hiding it, and
     * showProgress then builds a fresh one.
     */
    private ProgressDialog progress;

    //control
    private CallbackManager mCallbackManager;
    /**
     * Assigned near the end of onCreate; the click handlers that use it can only fire after
     * onCreate returns.
     */
    private FirebaseAuth mAuth;
    /**
     * Null when the intent has no "lm" extra, so code reads it through getLm rather than directly.
     */
    private LoginMethods lm;
    /**
     * Single thread, so continueWith's storage work and the token updates from startService run
     * off the main thread, one at a time, in the order they are submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Registered before any sign-in can post events and unregistered in onDestroy, so the
        // subscriber methods below receive events only while the activity is alive.
        EventBus.getDefault().register(this);
        final RegisterActivity activity = this;
        lm = (LoginMethods) getIntent().getSerializableExtra("lm");

        loginFacebook = findViewById(R.id.login_facebook);
        buttonFacebook = findViewById(R.id.continue_facebook);
        buttonGoogle = findViewById(R.id.continue_google);
        buttonAnonymous = findViewById(R.id.continue_anonymous);
        noTalks = findViewById(R.id.no_talks);
        noWorry = findViewById(R.id.dont_worry);
        continueSpace = findViewById(R.id.continue_space);




        // Each flag that is off hides its option. When anonymous sign-in is off, the explanatory
        // text goes as well and the spacer is shown in its place.
        if(!getLm().isAnonymous()){
            continueSpace.setVisibility(View.VISIBLE);
            buttonAnonymous.setVisibility(View.GONE);
            noTalks.setVisibility(View.GONE);
        }
        if(!getLm().isFacebook()){
            buttonFacebook.setVisibility(View.GONE);
        }
        if(!getLm().isGoogle()){
            buttonGoogle.setVisibility(View.GONE);
        }
        // The reassurance text only applies to the social options, so it is hidden when neither
        // Facebook nor Google is offered.
        if(!getLm().isGoogle() && !getLm().isFacebook()){
            noWorry.setVisibility(View.GONE);
        }

        // Initialize Facebook Login button
        mCallbackManager = CallbackManager.Factory.create();
        // Facebook results reach this callback only because onActivityResult forwards non-Google
        // request codes to mCallbackManager.
        loginFacebook.setReadPermissions("email", "public_profile");
        loginFacebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                // A successful Facebook login is not enough on its own; the token still has to be
                // exchanged for a Firebase sign-in.
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
                // Cancel and error only clear the spinner, so the user stays on this screen and
                // can try again.
                hideProgress();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
                hideProgress();
            }
        });

        buttonFacebook.setOnClickListener(v -> {
            // With a current Facebook token the Facebook dialog is skipped and the token goes
            // straight to Firebase.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if(accessToken == null){
                activity.loginFacebook.callOnClick();
            }else {
                activity.firebaseAuthWithFacebook(accessToken);
            }
        });

        buttonGoogle.setOnClickListener(v -> {
            // The spinner is shown before the Google sign-in intent is launched; onActivityResult
            // hides it when the result comes back.
            activity.showProgress();
            activity.signInGoogle();
        });

        buttonAnonymous.setOnClickListener(v -> {
            activity.verifySpam();
        });

        mAuth = FirebaseAuth.getInstance();

        TextView termsButton = findViewById(R.id.terms_button);
        termsButton.setOnClickListener(v -> {
            try {
                // startActivity throws if no app can open the link, for example when there is no
                // browser; the error is only logged.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.URL_TERMS)));
            }catch (Exception e){
                Log.e("terms",e.getLocalizedMessage(),e);
            }
        });
    }

    /**
     * Falls back to a new LoginMethods when the intent carried none, so the visibility checks and
     * configs then come from that object's defaults.
     */
    private LoginMethods getLm() {
        if(lm == null){
            lm = new LoginMethods();
        }
        return lm;
    }

    private void signInGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(AppConstants.DEFAULT_WEB_CLIENT_ID)
                .requestEmail()
                .build();

        // The client is built anew on each click. requestIdToken is needed because
        // firebaseAuthWithGoogle builds its Firebase credential from the account's ID token.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Reads the Google account result from the returned intent; cancelled or failed
            // attempts surface later as an ApiException in handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }else {
            // Pass the activity result back to the Facebook SDK
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Runs after both branches, so the spinner is hidden whether the result came from Google
        // or from Facebook.
        hideProgress();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException on failure or cancellation; the catch then hides the
            // dialog and drops it, so the next attempt creates a new one.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
            if(progress != null && progress.isShowing()){
                progress.hide();
                progress = null;
            }
            // Sign in was unsuccessful
            Log.w("signInGoogle", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private void firebaseAuthWithFacebook(AccessToken token) {
        showProgress();
        Log.d(TAG, "firebaseAuthWithFacebook:" + token);
        // This activity also receives the event and calls showProgress again; because the dialog
        // is already showing, that second call changes nothing.
        EventBus.getDefault().post(new UserNeedCreateEvent());
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success");
                        // On failure the Toast is shown first and continueWith(null) only clears
                        // the spinner, leaving the user here to retry.
                        continueWith(mAuth.getCurrentUser());
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:failure", task.getException());
                        Toast.makeText(RegisterActivity.this, "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                        continueWith(null);
                    }
                });
    }


    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        showProgress();
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        EventBus.getDefault().post(new UserNeedCreateEvent());

        // Only the Google ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d("register", "signInWithCredential:success");
                        continueWith(mAuth.getCurrentUser());
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w("register", "signInWithCredential:failure", task.getException());
                        Toast.makeText(RegisterActivity.this, "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                        continueWith(null);
                    }
                });
    }

    private void firebaseAuthWithAnonymous() {
        showProgress();
        Log.d(TAG, "firebaseAuthWithAnonymous");
        EventBus.getDefault().post(new UserNeedCreateEvent());
        // The anonymous path is reached only through verifySpam, after the reCAPTCHA check has
        // succeeded.
        mAuth.signInAnonymously().addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInAnonymously:success");
                        continueWith(mAuth.getCurrentUser());
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInAnonymously:failure", task.getException());
                        Toast.makeText(RegisterActivity.this, "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                        continueWith(null);
                    }
                });
    }

    private void verifySpam(){
        try {
            final RegisterActivity activity = this;
            // The captcha key comes from resources. Anonymous sign-in starts only on success; a
            // failure is logged and reported, and no spinner is shown on this path.
            SafetyNet.getClient(this).verifyWithRecaptcha(getResources().getString(R.string.captcha_key))
                    .addOnSuccessListener(this, response -> activity.firebaseAuthWithAnonymous())
                    .addOnFailureListener(this, e -> {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        Crashlytics.logException(e);
            });
        }catch (Exception e){
            Log.e(TAG,"error check spam",e);
            Crashlytics.logException(e);
        }
    }

    /**
     * A non-null user triggers the background setup; null is how every failure path clears and
     * drops the progress dialog.
     */
    private void continueWith(FirebaseUser firebaseUser) {
        try {
            if(firebaseUser != null) {
                final RegisterActivity activity = this;
                executor.execute(() -> {
                    try {
                        //verify login method
                        FirebaseController fc = FirebaseController.getInstance();
                        // Reads the login method string before any local data is cleared, so it
                        // can be stored once the config has been rebuilt.
                        String login = fc.getLoginMethod(firebaseUser);
                        String tempDeviceId;
                        // Anonymous users are keyed by the device id and signed-in users by their
                        // Firebase uid; the chosen value is stored as temp_device_id.
                        if (firebaseUser.isAnonymous()) {
                            tempDeviceId = AppUtils.getDeviceId();
                        } else {
                            tempDeviceId = firebaseUser.getUid();
                        }

                        //reset user id
                        UserController.getInstance().resetUserId();
                        // Config and talks are wiped before the LoginMethods configs are loaded,
                        // so nothing from a previous account is carried over. The inserts below
                        // run after receive, so they write their keys last.
                        ConfigController.getInstance().deleteAll();
                        TalkDao.getInstance().deleteAll();
                        ConfigController.getInstance().receive(getLm().getConfigs());

                        // Anonymous users have just passed reCAPTCHA, so their show_captcha is
                        // always false. For other users it is true only when LoginMethods asks for
                        // it.
                        if(firebaseUser.isAnonymous()){
                            ConfigController.getInstance().insert("show_captcha","false");
                        }else if(getLm().isAwaysShowCaptcha()){
                            ConfigController.getInstance().insert("show_captcha","true");
                        }else {
                            ConfigController.getInstance().insert("show_captcha","false");
                        }
                        ConfigController.getInstance().insert("temp_device_id", tempDeviceId);
                        ConfigController.getInstance().insert("apelido", firebaseUser.getDisplayName());
                        ConfigController.getInstance().insert("fire_base_uid", firebaseUser.getUid());
                        ConfigController.getInstance().insert("login", login);

                        // The profile is synchronized only after all config keys above have been
                        // written, so it reads the new account's values.
                        UserController.getInstance().synchronizeOrCreateProfile();

                        // Passing true forces a token refresh; startService retries once without
                        // forcing if that refresh fails.
                        activity.startService(true);

                    }catch (Exception e){
                        Log.w(TAG, "continueWith:failure" , e);
                        Crashlytics.logException(e);
                        // The spinner goes, so the user can sign in again.
                        activity.runOnUiThread(() -> {
                            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            activity.continueWith(null);
                        });
                    }
                });
            }else {
                if(progress != null && progress.isShowing()){
                    progress.hide();
                    progress = null;
                }
            }
        }catch (Exception e){
            Log.w(TAG, "continueWith:failure" , e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns whether an update is required. Any exception is recorded and the method returns
     * false, which leaves the screen usable.
     */
    private boolean verifyAppVersion() {
        boolean needUpdate = false;
        try {
            needUpdate = ConfigController.getInstance().needUpdateRegister();
            if(needUpdate) {
                // Skips building the dialog when one is already showing, so repeated resumes do
                // not stack dialogs.
                if (dialogForceUpdate == null || !dialogForceUpdate.isShowing()) {
                    final RegisterActivity activity = this;
                    dialogForceUpdate = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getResources().getText(R.string.please_update))
                            .setPositiveButton("OK", (dialog, which) -> {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.APP_PLAYSTORE)));
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                                }
                            }).setCancelable(false).show();
                }
            }else{
                if(dialogForceUpdate != null && dialogForceUpdate.isShowing()){
                    dialogForceUpdate.hide();
                }
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        return needUpdate;
    }

    private void startService(boolean update){
        //disconnect socket
        SocketOnlineSingleton.getInstance().disconnect();
        final RegisterActivity activity = this;
        // on failure, retry once without forcing a token refresh; if that fails too, the spinner
        // goes, so the user can sign in again
        activity.mAuth.getCurrentUser().getIdToken(update).addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                // Task listeners without an executor run on the main thread, so storing the token
                // and reconnecting are moved onto the background executor.
                activity.executor.execute(() -> {
                    FirebaseController.getInstance().updateFirebaseToken(task);
                    SocketOnlineSingleton.getInstance().verifyTokenAndConnect();
                });
            }else if(update){
                activity.startService(false);
            }else{
                Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
                activity.continueWith(null);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userCreatedEvent(UserCreatedEvent event){
        // CleanTalksEvent is posted before MainActivity starts. NEW_TASK with CLEAR_TOP, together
        // with finish, takes this screen out of the back stack.
        EventBus.getDefault().post(new CleanTalksEvent());
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish(); // call finish to exit the current activity
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userNeedCreateEvent(UserNeedCreateEvent event){
        // Shows the spinner for any sign-in posted through the event bus, including the ones this
        // activity posts itself.
        showProgress();
    }

    /**
     * Reuses the existing dialog or creates one. It is set up and shown only when not already
     * showing, so repeated calls are harmless.
     */
    private void showProgress(){
        if(progress == null){
            progress = new ProgressDialog(this);
        }
        if (!progress.isShowing()) {
            progress.setMessage(getResources().getString(R.string.please_wait));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountExitedEvent(AccountExitedEvent event) {
        // Drops the dialog reference so the next sign-in builds a new one, then signs out of
        // Firebase so the user can choose again.
        if(progress != null){
            progress.hide();
            progress = null;
        }
        mAuth.signOut();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from the store or from the background re-checks
        // whether the version is still allowed.
        verifyAppVersion();
        super.onResume();
    }

    /**
     * Unlike the failure paths, this keeps the dialog instance, so the next showProgress reuses
     * it.
     */
    private void hideProgress() {
        if(progress != null && progress.isShowing()){
            progress.hide();
        }
    }
}
