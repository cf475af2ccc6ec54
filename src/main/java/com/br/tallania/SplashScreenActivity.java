/*
 * Startup screen that sets up the ad SDKs, refreshes the Firebase session, shows an interstitial
 * unless ads are removed, then routes the user. Control runs onCreate → checkUserToken → showAds →
 * nextActivity; ad load failure, an offline user or a closed ad each lead to nextActivity.
 * nextActivity opens MainActivity when local user detail and a Firebase user both exist. With
 * local detail, no Firebase user and the "anonymous" login method, it retries anonymous sign-in.
 * Otherwise it opens RegisterActivity with login methods fetched from the server. Blocking work
 * runs on a single-thread executor, one task at a time in submission order, and screen changes go
 * back through runOnUiThread.
 */
package com.br.tallania;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.FirebaseController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.LoginMethods;
import com.br.tallania.events.UserNeedCreateEvent;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.socket.events.ConnectSocketEvent;
import com.br.tallania.task.DeleteOldTalks;
import com.br.tallania.util.AdsUtils;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreen";
    private FirebaseAuth mAuth;
    /**
     * Single thread, so queued tasks (token update, config writes, the HTTP call) run in the order
     * they were submitted and never overlap.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The 15-second timeouts bound how long loginMethods can block the executor before it falls
     * back to an empty LoginMethods.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Created in onCreate; its listener is set and the ad loaded in showAds.
     */
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        AdsUtils.getInstance().load();

        mAuth = FirebaseAuth.getInstance();

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getResources().getString(R.string.mopub_ad_unit_id_splash_screen)).build();
        MoPub.initializeSdk(this, sdkConfiguration, () -> Log.d("MoPub", "initialized Sdk"));

        MobileAds.initialize(this, getResources().getString(R.string.ad_unit_app_id));

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id_splash_screen));

        // Starts the routing chain; each later step is started from a callback, not from here.
        checkUserToken();
    }

    private void showAds() {
        // With ads removed, routing starts at once and no ad is requested.
        if (ConfigController.getInstance().getRemoveAds()) {
            nextActivity();
        } else {
            SplashScreenActivity activity = this;
            // showAds can be reached from the executor thread (after a token update), so the ad
            // calls are moved to the UI thread.
            runOnUiThread(() -> {
                activity.interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Remember when an ad was last shown.
                        AdsUtils.getInstance().updateLastAdsDate();
                        activity.nextActivity();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Continue without the ad.
                        activity.nextActivity();
                    }

                    @Override
                    public void onAdLoaded() {
                        // A loaded ad is shown only while AppUtils.userOnline() holds; otherwise
                        // it is dropped and routing goes on, since onAdClosed would never fire for
                        // it.
                        if (AppUtils.userOnline()) {
                            activity.runOnUiThread(() -> activity.interstitial.show());
                        } else {
                            activity.nextActivity();
                        }
                    }
                });
                activity.interstitial.loadAd(AdsUtils.getAdRequest());
            });
        }
    }

    private void checkUserToken() {
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // A "password" session is signed out, so nextActivity then sees no current user.
        if (currentUser != null && "password".equals(FirebaseController.getInstance().getLoginMethod())) {
            mAuth.signOut();
            showAds();
        } else if (currentUser != null) {
            SplashScreenActivity activity = this;
            // Passing isOnline() forces a token refresh from the server only when a network is
            // connected. A failed token task still moves on to showAds, so startup is not stuck.
            currentUser.getIdToken(isOnline()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    activity.executorService.execute(() -> {
                        FirebaseController.getInstance().updateFirebaseToken(task);
                        activity.showAds();
                    });
                } else {
                    activity.showAds();
                }
            });
        } else {
            showAds();
        }
    }

    /**
     * False when the service is missing, there is no active network, or any exception is thrown.
     */
    protected boolean isOnline() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                connected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception ignore) {
        }
        return connected;
    }

    /**
     * Connects the socket and starts DeleteOldTalks on the shared AsyncTask pool; any error is
     * logged and does not stop navigation to MainActivity.
     */
    private void startService() {
        try {
            SocketOnlineSingleton.getInstance().onConnectSocketEvent(new ConnectSocketEvent());
            new DeleteOldTalks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs its checks on the executor because the config reads and writes and the login-methods
     * HTTP call may block.
     */
    final void nextActivity() {
        SplashScreenActivity activity = this;
        executorService.execute(() -> {
            FirebaseUser currentUser = activity.mAuth.getCurrentUser();
            if (UserController.getInstance().haveLocalDetail() && currentUser != null) {
                // "show_captcha" is set to "true" only when it has no value yet, so an existing
                // setting is kept.
                if (AppUtils.isEmpty(ConfigController.getInstance().getConfig("show_captcha"))) {
                    ConfigController.getInstance().insert("show_captcha", "true");
                }
                activity.runOnUiThread(() -> {
                    activity.startService();
                    Intent intent = new Intent(activity, MainActivity.class);
                    // NEW_TASK | CLEAR_TOP plus finish() keeps this splash screen out of the back
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                });
            } else if (UserController.getInstance().haveLocalDetail() && currentUser == null && UserController.getInstance().getLoginMethod().equals("anonymous")) { // Try reconnect
                activity.firebaseAuthWithAnonymous();
            } else {
                // Blocking HTTP call; its configs are stored before RegisterActivity receives the
                // object under the "lm" extra.
                LoginMethods loginMethods = activity.loginMethods();
                ConfigController.getInstance().receive(loginMethods.getConfigs());
                activity.runOnUiThread(() -> {
                    Intent intent = new Intent(activity, RegisterActivity.class);
                    intent.putExtra("lm", loginMethods);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                });
            }
        });
    }

    private LoginMethods loginMethods() {
        try {
            // GET on URL_SOCKET + "/login/methods", parsed with Gson. A network error, timeout or
            // parse failure is logged and yields an empty LoginMethods, so registration still
            // opens.
            Request request = new Request.Builder().url(AppConstants.URL_SOCKET + "/login/methods").build();
            Response response = client.newCall(request).execute();
            String json = response.body().string();
            return AppUtils.gson().fromJson(json, LoginMethods.class);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
        return new LoginMethods();
    }

    private void firebaseAuthWithAnonymous() {
        Log.d(TAG, "firebaseAuthWithAnonymous");
        //Need to create the new user.
        EventBus.getDefault().post(new UserNeedCreateEvent());
        SplashScreenActivity activity = this;
        // The listener is scoped to this activity, so the Task API drops it when the activity
        // stops.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        activity.executorService.execute(() -> {

                            Log.d(TAG, "signInAnonymously:success");
                            FirebaseUser firebaseUser = activity.mAuth.getCurrentUser();

                            if (AppUtils.isEmpty(ConfigController.getInstance().getConfig("show_captcha"))) {
                                ConfigController.getInstance().insert("show_captcha", "true");
                            }

                            // Stores the new user's uid and provider id in the config.
                            ConfigController.getInstance().insert("fire_base_uid", firebaseUser.getUid());
                            ConfigController.getInstance().insert("login", firebaseUser.getProviderId());

                            // The token refresh is not forced. The update task is queued on the
                            // single-thread executor before nextActivity queues its own work, so
                            // the update runs first. nextActivity is still called when the token
                            // task fails.
                            firebaseUser.getIdToken(false).addOnCompleteListener(tokenTask -> {
                                if (tokenTask.isSuccessful()) {
                                    activity.executorService.execute(() -> {
                                        FirebaseController.getInstance().updateFirebaseToken(tokenTask);
                                    });
                                }
                                activity.nextActivity();
                            });
                        });
                    } else {
                        // On failure, sign-in is tried again after 2 s while this screen is alive,
                        // posting UserNeedCreateEvent each time.
                        new Handler().postDelayed(() -> {
                            // Stops the retry loop once the screen is destroyed.
                            if (!activity.isDestroyed()) {
                                activity.firebaseAuthWithAnonymous();
                            }
                        }, 2000L);
                    }
                });
    }
}
