/*
 * Checks that each option on the settings screen has its effect, mostly as another user sees it
 * through OtherUser and visible(). A test signs in, opens the settings from the main screen's menu
 * with settings(), and clicks preferences by key with click(). It often closes the settings and
 * resumes the main screen before waiting for the effect. Account actions confirm through ok() and
 * are followed by the screens they lead to. upload() and sendImage() supply an image message from
 * the other user through the server at localhost:3000.
 */
package com.br.tallania;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.auth.FirebaseAuth;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The settings screen: each option reaches what it controls; the account's state screens. */
public class SettingsTest extends AppTestBase {

    @Test
    public void privacyOptionsReachTheServer() throws Exception {
        try (OtherUser other = new OtherUser("Duda", "M", 27)) {
            ActivityController<MainActivity> main = signIn();
            String me = UserController.getInstance().getUserId();
            waitFor("me in the other's search", () -> visible(other, me));
            ActivityController<UserSettingActivity> settings = settings(main);
            // The three privacy preferences are clicked in turn from their defaults; the waits
            // below expect discovery and last seen to be hidden afterwards.
            for (String key : new String[]{"prefDiscoveryMe", "prefLastSeen", "prefReadReceipts"}) click(settings.get(), key);
            // Settings are torn down and the main screen resumed before the waits, as a user
            // leaving the screen would.
            settings.pause().stop().destroy();
            main.resume();
            waitFor("me hidden from search", () -> !visible(other, me));
            // The presence subscription is answered with my state as the other user gets it; the
            // flag is matched as raw JSON text.
            waitFor("my last seen hidden", () -> other.ack("subscribe presence", me).contains("\"hideLastSeen\":true"));

            openChat(main.get(), other); // searching shows me again
            waitFor("me in the other's search again", () -> visible(other, me));
            JSONObject text = other.sendText(me, "oi");
            JSONObject receipt = other.awaitMessage(m -> m.optString("mid").equals(text.optString("mid")));
            // With read receipts off, the receipt found by the text's mid is expected to carry
            // OTHER_RECEIVED.
            assertEquals(StatusType.OTHER_RECEIVED.getValue(), receipt.getInt("st"));
        }
    }

    @Test
    public void notificationAndDownloadOptionsRuleIncomingImages() throws Exception {
        try (OtherUser other = new OtherUser("Rui", "H", 40)) {
            ActivityController<MainActivity> main = signIn();
            String me = UserController.getInstance().getUserId();
            UserSettingActivity settings = settings(main).get();
            NotificationManager notices = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
            File pictures = StorageUtils.getAvailablePicturesStorageDir("images");
            // One uploaded file serves both messages below.
            String url = upload();
            // Counted before the first image, so the next assert shows that the image was not
            // saved while downloads keep their default.
            int files = pictures.list().length;
            sendImage(other, me, url);
            waitFor("a notification", () -> !shadowOf(notices).getAllNotifications().isEmpty());
            assertEquals(files, pictures.list().length);

            // Cleared so the later emptiness check only sees what the second image causes.
            notices.cancelAll();
            // Both options are flipped from their defaults: the second image is expected to be
            // downloaded and to raise no notification.
            click(settings, "prefNotificacao");
            click(settings, "prefDownload");
            sendImage(other, me, url);
            waitFor("the image downloaded", () -> pictures.list().length > files);
            assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void talkOptionsHideTalkedProfilesAndCleanOldTalks() throws Exception {
        try (OtherUser other = new OtherUser("Lia", "M", 22)) {
            ActivityController<MainActivity> main = signIn();
            other.sendText(UserController.getInstance().getUserId(), "oi");
            waitFor("the talk", () -> TalkController.getInstance().getTalkByProfile(other.id) != null);
            assertTrue(searchFinds(main, other.id));
            // A talk last updated three days ago, written straight to the local store with a
            // random profile id so that it matches no real user.
            TalkChat old = new TalkChat();
            old.setIdProfile("old-" + UUID.randomUUID());
            old.setNick("Old");
            old.setGender("H");
            old.setStatus(StatusType.SENT);
            old.setLastUpdate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
            TalkController.getInstance().insert(old);
            assertTrue(TalkController.getInstance().getTalkByProfile(old.getIdProfile()) != null);

            ActivityController<UserSettingActivity> settings = settings(main);
            click(settings.get(), "hide_talked_setting");
            // click returns the preference, so its list dialog can be reached here.
            ListPreference clean = (ListPreference) click(settings.get(), "prefTalkClean");
            shadowOf(Looper.getMainLooper()).idle(); // the list of choices shows
            ((android.app.AlertDialog) clean.getDialog()).getListView().performItemClick(null, 0, 0);
            waitFor("one day chosen", () -> "1".equals(clean.getValue()));
            settings.pause().stop().destroy();
            main.resume();
            // With the hide setting on, Lia's talk now keeps her out of the search.
            assertFalse(searchFinds(main, other.id));

            Robolectric.buildActivity(SplashScreenActivity.class).setup(); // the next start cleans
            // With one day chosen, the three-day-old talk goes on the next start while Lia's
            // recent talk stays.
            waitFor("the old talk deleted", () -> TalkController.getInstance().getTalkByProfile(old.getIdProfile()) == null);
            assertTrue(TalkController.getInstance().getTalkByProfile(other.id) != null);
        }
    }

    @Test
    public void deactivatedProfileIsHiddenUntilActivatedAgain() throws Exception {
        try (OtherUser other = new OtherUser("Ana", "M", 26)) {
            ActivityController<MainActivity> main = signIn();
            String me = UserController.getInstance().getUserId();
            waitFor("me in the other's search", () -> visible(other, me));
            click(settings(main).get(), "activated");
            ok();
            // Taken right after ok(), this is the dialog the confirmation opened; it must be gone
            // once the deactivated screen is launched.
            Dialog spinner = ShadowDialog.getLatestDialog();
            launched(DeactivatedProfileActivity.class);
            assertFalse(spinner.isShowing());
            // Checked with no waitFor: by the time the deactivated screen is launched, the server
            // is expected to leave me out of search already.
            assertFalse(visible(other, me));

            Robolectric.buildActivity(MainActivity.class).setup(); // the next start stays deactivated
            // Pressing activate on the screen a fresh start reached must lead back to the main
            // screen and into search again.
            launched(DeactivatedProfileActivity.class).get().findViewById(R.id.btn_activate).performClick();
            launched(MainActivity.class);
            assertTrue(visible(other, me));
        }
    }

    @Test
    public void deletingTheAccountOrLoggingOutGoesBackToRegister() throws Exception {
        try (OtherUser other = new OtherUser("Bel", "M", 29)) {
            // Each pass signs in afresh, since the previous pass ended on the register screen.
            for (String key : new String[]{"delete_account", "logout"}) {
                ActivityController<MainActivity> main = signIn();
                String me = UserController.getInstance().getUserId();
                click(settings(main).get(), key);
                ok();
                launched(SplashScreenActivity.class);
                launched(RegisterActivity.class);
                assertNull(FirebaseAuth.getInstance().getCurrentUser());
                assertFalse(UserController.getInstance().haveLocalDetail());
                // The profile is expected to stay on the server only after logout. "get profile"
                // then answers with a JSON object, and after delete_account it answers with
                // something else. The key names the failing pass in the message.
                assertEquals(key, key.equals("logout"), other.ack("get profile", me).startsWith("{"));
            }
        }
    }

    @Test
    public void banFromTheServerLeadsToTheBannedScreen() throws Exception {
        signIn();
        // My own user as gson turns it into JSON, with the ban flag bn set in its userConfig.
        JSONObject me = new JSONObject(AppUtils.gson().toJson(user()));
        me.getJSONObject("userConfig").put("bn", true);
        // as the server pushes it to the app's socket
        SocketOnlineSingleton.getInstance().getSocket().listeners("update profile").get(0).call(me.toString());
        launched(AppBannedActivity.class);
        // A fresh start reaching the banned screen shows that the ban outlasts the screen it was
        // pushed to.
        Robolectric.buildActivity(MainActivity.class).setup(); // the next start
        launched(AppBannedActivity.class);
    }

    /** Opens the settings from the main screen's menu, which they then cover. */
    private static ActivityController<UserSettingActivity> settings(ActivityController<MainActivity> main) throws Exception {
        // Pausing main matches the settings covering it; tests that need main again resume it
        // after tearing the settings down.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        main.pause();
        return launched(UserSettingActivity.class);
    }

    private static Preference click(UserSettingActivity settings, String key) {
        // The preferences fragment sits in the activity's content frame; an unknown key gives a
        // null preference and a NullPointerException on the click.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        return preference;
    }

    private static boolean searchFinds(ActivityController<MainActivity> main, String id) throws Exception {
        // Opens a new results screen on each call and reads the ids in its grid.
        return ids(results(main.get()).findViewById(R.id.gridview)).contains(id);
    }

    private static String upload() throws Exception {
        // A three-byte body posted as the form field "file", named a.jpg, with type image/jpeg.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:3000/upload")
                .header("bucket", "message").post(body).build()).execute()) {
            return "http://localhost:3000/file/message/"
                    + new JSONObject(response.body().string()).getJSONArray("files").getJSONObject(0).getString("id");
        }
    }

    private static void sendImage(OtherUser other, String to, String url) throws Exception {
        // Builds other.message(to, 2) and sets both url and urlt to the same uploaded file.
        other.ack("send message", other.message(to, 2).put("url", url).put("urlt", url));
    }

    /** Presses OK on the dialog shown last; its button acts through the main looper. */
    static void ok() {
        dialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the latest dialog to the support AlertDialog; any other kind throws
     * ClassCastException.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Wraps getUser's checked exception so callers need not declare it.
     */
    static User user() {
        try {
            return UserController.getInstance().getUser();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the other user's search lists this profile. */
    static boolean visible(OtherUser other, String id) {
        // Asks for up to 1000 results for the other user and looks for the id in quotes anywhere
        // in the raw answer.
        return other.ack("search", "{\"fr\":\"" + other.id + "\",\"limit\":1000}").contains("\"" + id + "\"");
    }
}
