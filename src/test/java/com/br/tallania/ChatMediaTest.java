/*
 * Exercises media in the chat against a second user: picking and cropping images, an image shared
 * in from another app, the send-image screen across a recreate, recording, sending and playing
 * voice messages, a failed voice download, the chat background and the partner's photo slider.
 * Screens are driven through Robolectric shadows. requested pulls the next intent started for a
 * result, run (from the base class) turns it into an activity, and reply hands that activity's
 * result back, so each pick or crop runs as request, screen, reply in that order. Test files come
 * from picture and recording, and files on the server are read back with fetch.
 */
package com.br.tallania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.br.tallania.androidaudio.AudioRecorder;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.daimajia.slider.library.SliderLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Images, voice messages, the background and the partner's photos in the chat, with a second user. */
public class ChatMediaTest extends AppTestBase {

    @Before
    public void grant() {
        // Each test starts with microphone, storage and camera permissions already granted to the
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void imagesAreCroppedSentAndTheirsOpenFullScreen() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            // no image before the other has written: a notice, and no picker
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
            // The notice is read from the latest dialog's message view. requested returning null
            // shows that no picker was started for a result.
            assertEquals(chat.getString(R.string.msg_can_not_upload),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertNull(requested(chat));

            // Once a text from the other has arrived, the same menu item starts a picker for a
            // result.
            JSONObject hello = other.sendText(me, "oi");
            waitFor("the text", () -> message(chat, hello.optString("mid")) != null);
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
            Intent pick = requested(chat);
            Activity picker = run(pick);
            // the system's gallery answers the picker with a picture
            shadowOf(picker).receiveResult(requested(picker), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture())));
            // The picker's result goes back to the chat, which then asks for a crop. That crop
            // screen's result is handed back too, and only after both does the image go out.
            reply(chat, pick, picker);
            Intent crop = requested(chat);
            reply(chat, crop, run(crop));

            // A "tp" of 2 is what the other side receives for this image, and its url must point
            // under the server's file path.
            JSONObject mine = other.awaitMessage(m -> m.optInt("tp") == 2);
            assertTrue(mine.getString("url").contains("/file/"));
            byte[] served = fetch(mine.getString("url"));
            assertEquals(0xFF, served[0] & 0xFF); // a JPEG
            assertEquals(0xD8, served[1] & 0xFF);
            // my own image, full screen, is shared as it shows
            row(chat, mine.getString("mid")).findViewById(R.id.msg_image).performClick();
            assertEquals(Uri.parse(message(chat, mine.getString("mid")).getUrl()), shared(launched(SingleTouchImageViewActivity.class).get()));

            // the same picture back from the other: downloaded on tap, then shown full screen
            String mid = UUID.randomUUID().toString();
            // The other echoes the same message back under a new mid, with sender and receiver
            // swapped and status 1, through an acknowledged "send message". The app's visualized
            // receipt for that mid shows it was taken in.
            other.ack("send message", new JSONObject(mine.toString()).put("mid", mid).put("fr", other.id)
                    .put("to", me).put("sto", me).put("st", 1));
            other.awaitMessage(m -> mid.equals(m.optString("mid")) && m.optInt("st") == StatusType.OTHER_VISUALIZED.getValue());
            waitFor("their image", () -> row(chat, mid) != null);
            row(chat, mid).findViewById(R.id.msg_image).performClick();
            // The first tap starts the download. The stored url stops containing http once the
            // file is local, and the second tap then opens it full screen.
            waitFor("the download", () -> !message(chat, mid).getUrl().contains("http"));
            row(chat, mid).findViewById(R.id.msg_image).performClick();
            SingleTouchImageViewActivity full = launched(SingleTouchImageViewActivity.class).get();
            assertEquals(message(chat, mid).getUrl(), full.clicked);
            waitFor("the full-screen image", () -> full.findViewById(R.id.img).getVisibility() == View.VISIBLE);
            // Sharing the downloaded image hands out a content URI, not a file path.
            assertEquals("content", shared(full).getScheme());
        }
    }

    @Test
    public void imageSharedInIsSentToTheTalkTapped() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            signIn();
            other.sendText(UserController.getInstance().getUserId(), "oi");
            waitFor("the talk", () -> TalkController.getInstance().getTalkByProfile(other.id) != null);
            // another app shares a picture: the main screen opens, and a tap on the talk crops and sends it
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture()));
            // The share intent is given to MainActivity at creation, as another app's ACTION_SEND
            // would deliver it.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
            RecyclerView list = MainScreenTest.page(main, TalksFragment.TALKS).getView().findViewById(R.id.listViewChat);
            waitFor("the talk row", () -> MainScreenTest.row(list, other.nick) != null);
            MainScreenTest.row(list, other.nick).performClick();
            ChatActivity chat = launched(ChatActivity.class).get();
            // The chat opened from the row asks at once for a crop of the shared stream.
            Intent crop = requested(chat);
            reply(chat, crop, run(crop));
            other.awaitMessage(m -> m.optInt("tp") == 2);
            // handed on once only
            MainScreenTest.row(list, other.nick).performClick();
            // A second tap on the same row starts the chat without EXTRA_STREAM, so the image is
            // not offered again.
            assertFalse(launched(ChatActivity.class).getIntent().hasExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void sendImageScreenShowsTheImageAndHandsBackItsCrop() throws Exception {
        // The image reaches the screen as a string extra holding a FileProvider content URI under
        // the app's own authority.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SendImageActivity.class).putExtra("image_url_uri",
                FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.br.tallania.fileprovider", picture()).toString());
        ActivityController<SendImageActivity> screen = Robolectric.buildActivity(SendImageActivity.class, in).setup();
        assertNotNull(((ImageView) screen.get().findViewById(R.id.img)).getDrawable());
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_crop));
        Intent crop = requested(screen.get());
        Activity cropper = run(crop);
        // the phone turns while the cropper shows: the screen is made anew and gets the crop
        screen.recreate();
        // The crop result is delivered to the recreated activity, not the one that asked for it.
        reply(screen.get(), crop, cropper);
        screen.get().findViewById(R.id.button_send).performClick();
        // 301 is the code this screen finishes with on send. The cropped file's URI in url_upload
        // must decode into a bitmap at size 640.
        assertEquals(301, shadowOf(screen.get()).getResultCode());
        assertNotNull(AppUtils.decodeFile(Uri.parse(shadowOf(screen.get()).getResultIntent().getStringExtra("url_upload")), 640));
    }

    @Test
    public void voiceMessagesAreRecordedSentAndPlayed() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ActivityController<MainActivity> main = signIn();
            ActivityController<ChatActivity> opened = openChat(main.get(), other);
            ChatActivity chat = opened.get();
            View button = chat.findViewById(R.id.btnAudioSend);
            // sliding left cancels: the file goes, nothing is sent
            touch(button, MotionEvent.ACTION_DOWN, 10);
            // recording(0) both finds the recorder's output file and leaves it empty, so its
            // removal can be checked after the slide.
            File cancelled = recording(0);
            touch(button, MotionEvent.ACTION_MOVE, -200);
            touch(button, MotionEvent.ACTION_UP, -200);
            assertFalse(cancelled.exists());
            assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());

            CountDownLatch busy = new CountDownLatch(1); // earlier sends still hold the chat's executor
            // This task blocks the executor until the latch opens or 20 seconds pass. The first
            // recording's send therefore queues behind it while the next recording already starts.
            chat.executor.execute(() -> {
                try {
                    busy.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
            touch(button, MotionEvent.ACTION_DOWN, 10);
            assertEquals(View.VISIBLE, chat.findViewById(R.id.record_panel).getVisibility());
            recording(2048);
            // Two seconds of main-looper time give the recording its length, which the server copy
            // reports as 2000 in "sec".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            touch(button, MotionEvent.ACTION_UP, 10);
            touch(button, MotionEvent.ACTION_DOWN, 10); // the next one starts before that send runs
            recording(1024);
            // Opening the latch lets the queued send run. The server must get the 2048 bytes of
            // the first recording, not the 1024 written by the one started after it.
            busy.countDown();
            JSONObject voice = other.awaitMessage(m -> m.optInt("tp") == 3);
            assertEquals(2000, voice.getInt("sec"));
            assertEquals(2048, fetch(voice.getString("url")).length);
            // The second recording is cancelled by sliding left, so it is never sent.
            touch(button, MotionEvent.ACTION_MOVE, -200);
            touch(button, MotionEvent.ACTION_UP, -200);

            // one from the other while the chat is closed: fetched on arrival, played once the chat is back
            opened.pause().stop().destroy();
            String mid = UUID.randomUUID().toString();
            // The echo reuses the voice message under a new mid, with my id, taken from its "fr"
            // field, as receiver.
            other.ack("send message", new JSONObject(voice.toString()).put("mid", mid).put("fr", other.id)
                    .put("to", voice.get("fr")).put("sto", voice.get("fr")).put("st", 1));
            // With the chat destroyed, the controller must still fetch the file. Its stored url
            // stops containing http once it is local.
            waitFor("their voice message fetched", () -> MessageController.getInstance().list(voice.optString("it")).stream()
                    .anyMatch(m -> mid.equals(m.getIdServer()) && !m.getUrl().contains("http")));
            ChatActivity back = openChat(main.get(), other).get();
            waitFor("its row", () -> row(back, mid) != null);
            // The player shadow needs media info for the local path: a clip of 3000 ms with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message(back, mid).getUrl()), new ShadowMediaPlayer.MediaInfo(3000, 0));
            String play = back.getString(R.string.chat_play), pause = back.getString(R.string.chat_pause);
            // Each tap toggles the label while the clip is still running: first pause, then play,
            // then pause again.
            for (String label : new String[]{pause, play, pause}) {
                row(back, mid).findViewById(R.id.msg_play).performClick();
                assertEquals(label, ((Button) row(back, mid).findViewById(R.id.msg_play)).getText().toString());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // to its end
            assertEquals(play, ((Button) row(back, mid).findViewById(R.id.msg_play)).getText().toString());
        }
    }

    @Test
    public void voiceMessageTheServerLacksIsMarkedFailed() throws Exception {
        // the server answers 404: no file is kept, and the message fails, still pointing at the server
        MessageChat voice = new MessageChat();
        voice.setIdServer(UUID.randomUUID().toString());
        voice.setIdTalk(UUID.randomUUID().toString());
        voice.setUrl("http://localhost:3000/file/audio/" + UUID.randomUUID());
        MessageController.getInstance().downloadAudio(voice);
        // downloadAudio may return before the download ends, so the end is polled through
        // isStarted before the result is checked.
        waitFor("the download's end", () -> !voice.isStarted());
        assertTrue(voice.isFailed());
        assertTrue(voice.getUrl().startsWith("http"));
    }

    @Test
    public void backgroundIsChosenKeptAndReset() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            ChatActivity chat = openChat(signIn().get(), other).get();
            ImageView back = chat.findViewById(R.id.backImg);
            // each choice is stored and drawn: no wallpaper, the bundled image, none again, a picked image
            Uri chosen = Uri.fromFile(picture());
            // Each row holds the dialog item, the image to pick or null, the expected "bg" config
            // value, and whether the background view should have a drawable. Item 0 picks an
            // image, 1 the bundled one, 2 none.
            Object[][] choices = {{2, null, "none", false}, {1, null, "default", true}, {2, null, "none", false}, {0, chosen, chosen.toString(), true}};
            for (Object[] choice : choices) {
                chooseBackground(chat, (int) choice[0], (Uri) choice[1]);
                // waitFor polls until both the stored value and the drawn state match the choice.
                waitFor("the background " + choice[2], () -> choice[2].equals(ConfigController.getInstance().getConfig("bg"))
                        && (back.getDrawable() != null) == (boolean) choice[3]);
            }
            // the picked image stays readable after a restart
            assertTrue(chat.getContentResolver().getPersistedUriPermissions().stream()
                    .anyMatch(p -> p.getUri().equals(chosen) && p.isReadPermission()));
            // one that can't be read: an error, and the bundled image next time
            chooseBackground(chat, 0, Uri.fromFile(new File(chat.getCacheDir(), "gone.jpg")));
            // The failed pick is seen through the reset config value, followed by an error toast.
            waitFor("the reset", () -> "".equals(ConfigController.getInstance().getConfig("bg")));
            assertEquals(chat.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void profileShowsTheOthersPhotos() throws Exception {
        try (OtherUser other = new OtherUser("Bia", "M", 25)) {
            // Two server photo urls with indexes 0 and 1, and the slider must show them in that
            // order.
            String[] photos = {"http://localhost:3000/file/profile/a", "http://localhost:3000/file/profile/b"};
            JSONObject detail = new JSONObject().put("uid", other.id).put("nk", other.nick).put("ag", 25).put("gd", "M")
                    .put("img", photos[0]).put("thumb", photos[0]).put("imgs", new JSONArray()
                            .put(new JSONObject().put("img", photos[0]).put("index", 0))
                            .put(new JSONObject().put("img", photos[1]).put("index", 1)));
            // The other publishes its profile with both photos before the chat opens. The images
            // then show up on the talk after the first message.
            other.socket.emit("update profile", new JSONObject().put("id", other.id).put("userDetail", detail)
                    .put("userConfig", new JSONObject().put("uid", other.id).put("gds", "O").put("agf", 18).put("agt", 99)).toString());
            ChatActivity chat = openChat(signIn().get(), other).get();
            String me = UserController.getInstance().getUserId();
            other.sendText(me, "oi");
            waitFor("the photos", () -> chat.getTalk().getImages() != null);
            // Tapping the toolbar opens the profile dialog with the nick and a slider of the
            // photos.
            chat.findViewById(R.id.topToolbarClick).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Bia", ((TextView) dialog.findViewById(R.id.valueApelido)).getText().toString());
            SliderLayout slider = dialog.findViewById(R.id.slider);
            for (String photo : photos) {
                assertEquals(photo, slider.getCurrentSlider().getUrl());
                slider.moveNextPosition(false);
            }
            // After two moves the slider is back on the first photo, and clicking it opens that
            // url full screen.
            slider.getCurrentSlider().getView().performClick();
            assertEquals(photos[0], launched(SingleTouchImageViewActivity.class).get().clicked);
        }
    }

    /** Opens action_bg, picks an item and, for the first, answers the document picker with the image. */
    private static void chooseBackground(ChatActivity chat, int item, Uri image) throws Exception {
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_bg));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item's view is built from the adapter so the click handler gets a view, a position
        // and an id as a real tap would.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        if (image != null) {
            Intent request = requested(chat);
            // Only an image choice goes through the document picker. The persistable read flag
            // lets the app keep its permission, which the test checks after the picked image.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
            shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        }
    }

    /** The next screen the activity started for a result, null when none. */
    private static Intent requested(Activity activity) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Entries with a negative request code are passed over, so only a request that expects
            // a reply is returned.
            if (next.requestCode >= 0) return next.intent;
        }
        return null;
    }

    /** What the full-screen image's Share hands to the chooser. */
    private static Uri shared(SingleTouchImageViewActivity full) {
        full.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        for (Intent next; (next = shadowOf(full).getNextStartedActivity()) != null; ) {
            // Share goes through a chooser whose wrapped intent carries the stream. Other started
            // activities are skipped.
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                return next.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
        return null;
    }

    /** The file the recorder writes, with the given number of bytes from the microphone. */
    private static File recording(int bytes) throws Exception {
        // The singleton's private MediaRecorder is read by reflection to learn, from its shadow,
        // the path it records to. That file is then overwritten with the given number of zero
        // bytes.
        Field recorder = AudioRecorder.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        File file = new File(shadowOf((MediaRecorder) recorder.get(AudioRecorder.getInstance())).getOutputPath());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Hands the screen's result back to the activity that asked for it. */
    private static void reply(Activity to, Intent request, Activity screen) {
        shadowOf(to).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * A 300 by 200 bitmap compressed to JPEG in the cache under a random name, so each call gives
     * a new file.
     */
    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), UUID.randomUUID() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Reads the whole body at the url, as the other side would download it.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Touches land at the given x with y fixed at 10. A negative x on move and up is a slide to
     * the left of the button.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** The list's row of the message, laid out on a phone-sized screen. */
    private static View row(ChatActivity chat, String mid) {
        // Measured and laid out at 1080 by 1920 so that the rows on screen exist as children. A
        // message scrolled off screen gives null.
        RecyclerView list = chat.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child with no adapter position gives -1 and is skipped.
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position >= 0 && mid.equals(chat.getAdapter().getMessages().get(position).getIdServer())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
