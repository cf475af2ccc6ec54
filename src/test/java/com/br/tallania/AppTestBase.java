package com.br.tallania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.stubserver.ChatServer;
import com.br.tallania.util.AppUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app under Robolectric against the chat server replacement (one per test run, on the port
 * AppConstants names). Robolectric gives each test a new application but keeps the classes'
 * statics, so the app's singletons are dropped after each test and the socket singleton is built
 * anew before the next one, as a new process would. Bitmaps are drawn for real (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    private static ChatServer server;

    static synchronized ChatServer server() {
        if (server == null) {
            server = ChatServer.start(3000);
        }
        return server;
    }

    @Before
    public void startApp() throws Exception {
        server();
        // again: the last test's threads may have made some in between, with its context
        dropSingletons();
        Field instance = loader().getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        if (instance.get(null) == null) {
            Constructor<SocketOnlineSingleton> constructor = SocketOnlineSingleton.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance.set(null, constructor.newInstance());
        }
    }

    @After
    public void stopApp() throws Exception {
        // its listeners go first: a disconnect event handled after the test would reconnect it in the next one
        Field socket = SocketOnlineSingleton.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(SocketOnlineSingleton.getInstance())).off();
        SocketOnlineSingleton.getInstance().disconnect();
        stopThreads(SocketOnlineSingleton.getInstance());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field instance = loader().getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        dropSingletons();
        Field started = MyApplication.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.set(null, 0);
        // FileProvider keeps its roots by authority, and each test has its own cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainActivity.running = false;
        MainActivity.ON_ACTION_MODE = false;
    }

    private static void dropSingletons() throws Exception {
        for (String name : new String[]{"dao.BaseDao", "dao.ConfigDao", "dao.MessageDao", "dao.BlockedDao",
                "dao.TalkDao", "dao.SyncDao", "controller.BlockProfileController", "controller.PresenceController",
                "controller.UserController", "controller.TalkController", "controller.ConfigController",
                "controller.ReportProfileController", "controller.TypingController", "controller.MessageController",
                "controller.FirebaseController", "util.AdsUtils", "util.PicassoBigCache",
                "task.UploadImageProfileV2Task", "androidaudio.AudioRecorder"}) {
            dropStatics(Class.forName("com.br.tallania." + name));
        }
        dropStatics(com.google.firebase.auth.FirebaseAuth.class);
        dropStatics(com.squareup.picasso.Picasso.class);
    }

    private static Class<?> loader() throws ClassNotFoundException {
        return Class.forName(SocketOnlineSingleton.class.getName() + "$Loader");
    }

    /** Clears the static fields that hold an instance of the class itself (its singleton), stopping its threads. */
    private static void dropStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == type) {
                field.setAccessible(true);
                stopThreads(field.get(null));
                field.set(null, null);
            }
        }
    }

    /** Stops the executors, timers and threads an instance holds, so that no queued work of its test runs on. */
    private static void stopThreads(Object owner) throws IllegalAccessException {
        for (Field field : owner == null ? new Field[0] : owner.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Object value = field.get(owner);
                if (value instanceof ExecutorService) ((ExecutorService) value).shutdownNow();
                if (value instanceof Timer) ((Timer) value).cancel();
                if (value instanceof Thread) ((Thread) value).interrupt();
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the app starts an activity of this class, then runs it as the host would. */
    static <T extends Activity> ActivityController<T> launched(Class<T> type) throws InterruptedException {
        Intent intent = started(type, 60_000);
        if (intent == null) fail("timed out waiting for the start of " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The intent of the next activity of this class the app starts within the time, or null. */
    private static Intent started(Class<?> type, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) return next;
            }
        }
        return null;
    }

    /** A new user's way in: splash, register, anonymous sign-in, main screen with the profile made. */
    static ActivityController<MainActivity> signIn() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        launched(RegisterActivity.class).get().findViewById(R.id.continue_anonymous).performClick();
        ActivityController<MainActivity> main = launched(MainActivity.class);
        waitFor("the profile", () -> UserController.getInstance().haveLocalDetail());
        return main;
    }

    /** Opens the search results from the main screen's menu. */
    static ResultSearchActivity results(MainActivity main) throws InterruptedException {
        Intent intent = null;
        for (int tries = 0; intent == null && tries < 3; tries++) {
            if (tries > 0) {
                // a search sent while the socket reconnects gets no answer: the user cancels the loader and searches again
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
            intent = started(ResultSearchActivity.class, 20_000);
        }
        if (intent == null) fail("no search results");
        return Robolectric.buildActivity(ResultSearchActivity.class, intent).setup().get();
    }

    /** Searches from the main screen, as the user does, and opens the chat with the other user. */
    static ActivityController<ChatActivity> openChat(MainActivity main, OtherUser other) throws InterruptedException {
        GridView grid = results(main).findViewById(R.id.gridview);
        waitFor("the other user in the results", () -> position(grid, other.nick) >= 0);
        int position = position(grid, other.nick);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return launched(ChatActivity.class);
    }

    private static int position(GridView grid, String nick) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (nick.equals(((UserDetail) grid.getAdapter().getItem(i)).getNick())) return i;
        }
        return -1;
    }

    /** The ids of the profiles the results grid lists. */
    static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            ids.add(((UserDetail) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** The chat's message with this server id, or null. */
    static MessageChat message(ChatActivity chat, String mid) {
        for (MessageChat message : chat.getAdapter().getMessages()) {
            if (mid.equals(message.getIdServer())) return message;
        }
        return null;
    }

    /** Runs the screen an activity started for a result. */
    static Activity run(Intent request) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request)
                .setup().get();
    }

    /** Whether the server got a report (reason 101) on this profile from this origin. */
    static boolean reported(String profile, String origin) {
        return server().getReports().stream().anyMatch(r -> profile.equals(r.get("to").getAsString())
                && origin.equals(r.get("og").getAsString()) && r.get("rs").getAsInt() == 101);
    }

    /** The second user: a plain socket.io client that speaks to the server as the app does. */
    static final class OtherUser implements AutoCloseable {
        final String id = "other-" + UUID.randomUUID();
        final String nick;
        final Socket socket;
        final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

        OtherUser(String nick, String gender, int age) throws Exception {
            this.nick = nick;
            server();
            IO.Options options = new IO.Options();
            options.path = "/chat";
            options.forceNew = true;
            options.query = "uid=" + id + "&vs=1";
            socket = IO.socket("http://localhost:3000", options);
            socket.on("message", args -> messages.add(json(args[0])));
            socket.connect();
            JSONObject detail = new JSONObject().put("uid", id).put("nk", nick).put("ag", age).put("gd", gender)
                    .put("img", "http://localhost:3000/file/profile/none").put("thumb", "http://localhost:3000/file/profile/none");
            JSONObject config = new JSONObject().put("uid", id).put("gds", "O").put("agf", 18).put("agt", 99);
            ack("create profile", new JSONObject().put("id", id).put("userDetail", detail).put("userConfig", config));
        }

        /** Emits an event with its payload (JSON, or a plain id) as a string and waits for the first ack argument. */
        String ack(String event, Object payload) {
            BlockingQueue<String> reply = new ArrayBlockingQueue<>(1);
            socket.emit(event, new Object[]{payload.toString()}, (Ack) args -> reply.offer(String.valueOf(args[0])));
            try {
                String answer = reply.poll(20, TimeUnit.SECONDS);
                if (answer == null) fail("no ack to " + event);
                return answer;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A new message of this type to the user, in their talk, as the app makes it. */
        JSONObject message(String to, int type) throws Exception {
            List<String> ids = new ArrayList<>();
            ids.add(id);
            ids.add(to);
            Collections.sort(ids);
            return new JSONObject().put("mid", UUID.randomUUID().toString())
                    .put("it", AppUtils.md5(ids.get(0) + ids.get(1))).put("fr", id).put("to", to).put("sto", to)
                    .put("tp", type).put("st", 1);
        }

        /** Sends a text to the user, in their talk, as the app would. */
        JSONObject sendText(String to, String text) throws Exception {
            JSONObject message = message(to, 1).put("msg", text);
            ack("send message", message);
            return message;
        }

        /** Moves the status of a message it received, as the app's receipts do. */
        void receipt(JSONObject message, int status) throws Exception {
            ack("send message", new JSONObject(message.toString()).put("st", status).put("sto", message.getString("fr")));
        }

        JSONObject awaitMessage(Predicate<JSONObject> matching) throws InterruptedException {
            JSONObject[] found = new JSONObject[1];
            waitFor("a message to " + nick, () -> {
                synchronized (messages) {
                    for (JSONObject message : messages) {
                        if (matching.test(message)) {
                            found[0] = message;
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }

        @Override
        public void close() {
            socket.disconnect();
        }

        private static JSONObject json(Object arg) {
            try {
                return new JSONObject(String.valueOf(arg));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
