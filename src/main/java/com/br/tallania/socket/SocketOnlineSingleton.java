/*
 * Keeps one Socket.IO connection to the chat server open for the signed-in user and links it to
 * the app's EventBus. Outgoing requests arrive as EventBus events on the main thread and are
 * emitted on the socket. Server pushes and most acknowledgements are handed to a single-thread
 * executor, so controller and DAO updates from them run one after another, off the main thread.
 * connect() rebuilds the socket, registers listeners and opens it; the connect handler syncs
 * config, starts the presence timer and runs afterConnect, while disconnects and connect errors
 * schedule a delayed reconnect. The connect flag, the reconnect delay, the timer and the helper
 * threads are shared between socket callbacks, the main thread, the timer thread and those helper
 * threads.
 */
package com.br.tallania.socket;

import android.util.Log;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.FirebaseController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.AccountExitedEvent;
import com.br.tallania.events.DeactivateProfileEvent;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.events.UserMigrateEvent;
import com.br.tallania.socket.events.AppRateSocketEvent;
import com.br.tallania.socket.events.CleanChatSocketEvent;
import com.br.tallania.socket.events.ConnectSocketEvent;
import com.br.tallania.socket.events.CreateProfileSocketEvent;
import com.br.tallania.socket.events.DeactiveProfileSocketEvent;
import com.br.tallania.socket.events.DeleteAccountSocketEvent;
import com.br.tallania.socket.events.DisconnectSocketEvent;
import com.br.tallania.socket.events.JoinTalkSocketEvent;
import com.br.tallania.socket.events.LeaveTalkSocketEvent;
import com.br.tallania.socket.events.ListenMeSocketEvent;
import com.br.tallania.socket.events.MigrateProfileSocketEvent;
import com.br.tallania.socket.events.PublishMessageSocketEvent;
import com.br.tallania.socket.events.ReceiveGCMSocketEvent;
import com.br.tallania.socket.events.ReportSocketEvent;
import com.br.tallania.socket.events.RequestSyncTalksSocketEvent;
import com.br.tallania.socket.events.SearchSocketEvent;
import com.br.tallania.socket.events.SendPresenceSocketEvent;
import com.br.tallania.socket.events.SubscribePresenceSocketEvent;
import com.br.tallania.socket.events.SubscribeProfileSocketEvent;
import com.br.tallania.socket.events.SyncConfigSocketEvent;
import com.br.tallania.socket.events.TypingSocketEvent;
import com.br.tallania.socket.events.UnsubscribePresenceSocketEvent;
import com.br.tallania.socket.events.UnsubscribeProfileSocketEvent;
import com.br.tallania.socket.events.UpdateProfileSocketEvent;
import com.br.tallania.socket.events.UpdateTalkSocketEvent;
import com.br.tallania.task.UploadImageProfileV2Task;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reached only through getInstance(). It is registered on the default EventBus for its whole life,
 * and it also serves as the SocketInterface that controllers receive for their sync calls.
 */
public class SocketOnlineSingleton implements SocketInterface {

    /**
     * Replaced on every connect() by instantiateSocket(). It stays as it was if building a new one
     * throws.
     */
    private Socket socket;
    /**
     * Pending delayed-disconnect thread. startDisconnect() replaces it and cancelDisconnect()
     * interrupts it.
     */
    private Thread disconnect;
    /**
     * Set while a connection is being opened or is open, so connect() does not rebuild the socket
     * twice.
     */
    private boolean connect = false;
    /**
     * Timer that resends presence while connected. It is null whenever stopTimerPresence() has
     * run.
     */
    private Timer timer;
    /**
     * One worker thread, so inbound pushes and acknowledgement handling are processed strictly in
     * the order they are queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Thread waiting to retry the connection. Only the most recent one is kept alive.
     */
    private Thread reconnect;
    /**
     * Delay in milliseconds before the next reconnect attempt. It stays between 1000 and 6000 and
     * is reset to 1000 on every successful connect.
     */
    private long reconnectTime = 1000L;
    /**
     * Read again from config on every instantiateSocket(), so a refreshed token is sent on the
     * next connection.
     */
    private String firebaseUid;
    private String firebaseToken;
    /**
     * User id captured when the socket was last built. The FCM topic unsubscribed on account exit
     * is built from this value.
     */
    private String userId;
    /**
     * True when the last presence emitted was online. onConnectSocketEvent only sends presence
     * itself when this is false.
     */
    private boolean lastSendPresence = false;

    private final static String TAG = "SocketOnlineSingleton";

    /**
     * Runs once, during Loader's class initialization. It builds the socket but does not open it;
     * connect() does that.
     */
    private SocketOnlineSingleton() {
        onCreate();
    }

    /**
     * Returns the SocketOnlineSingleton instance
     *
     * @return instance singleton instance
     */
    public static SocketOnlineSingleton getInstance() {
        // The instance is created when Loader is first touched, and JVM class initialization makes
        // that creation happen only once even across threads.
        return Loader.INSTANCE;
    }

    /**
     * Registers on EventBus before building the socket, so socket events posted afterwards find a
     * subscriber.
     */
    public void onCreate() {
        Log.d(TAG, "onCreate");
        EventBus.getDefault().register(this);
        instantiateSocket();
    }

    /**
     * Builds a new, unconnected socket for the current user. Any failure is logged and leaves the
     * previous socket reference in place.
     */
    public void instantiateSocket() {

        try {

            // Closes the previous connection first, so the old socket cannot stay open beside the
            // new one.
            if (socket != null) {
                socket.disconnect();
            }

            // Reading these on every call lets a token refreshed in verifyTokenAndConnect reach
            // the next handshake.
            this.firebaseUid = ConfigController.getInstance().getConfig("fire_base_uid");
            this.firebaseToken = ConfigController.getInstance().getConfig("fire_base_token");
            this.userId = UserController.getInstance().getUserId();

            // The topic name must match the one unsubscribed in onAccountExitedEvent.
            FirebaseMessaging.getInstance().subscribeToTopic("messages" + userId);

            // forceNew gives a fresh manager instead of a cached one for the same URL. Built-in
            // reconnection is off because reconnect() handles retries here. The timeout is 30000
            // ms, every request gets a timestamp parameter named utc, and the server path is
            // /chat.
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = false;
            opts.timeout = 30000;
            opts.timestampParam = "utc";
            opts.timestampRequests = true;
            opts.path = "/chat";

            // The handshake query carries the user id, the app version and the Firebase uid and
            // token, joined with & in that order.
            opts.query = "uid=" + userId + "&" +
                    "vs=" + AppConstants.VERSION + "&" +
                    "fuid=" + this.firebaseUid + "&" +
                    "ftk=" + this.firebaseToken;

            // Creates the socket for the configured server address without connecting; connect()
            // opens it later.
            socket = IO.socket(ConfigController.getInstance().getServerIp(), opts);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Clears every existing handler, so calling this twice on one socket does not double them.
     * Each server-push handler loops over all arguments and catches failures per argument, so one
     * bad payload does not stop the rest. The "connecting" handler sets the connect flag.
     */
    public void onlineListeners() {

        socket.off();

        // Runs on the executor, so the config sync and the pending-data uploads below do not block
        // the socket's event thread.
        socket.on(Socket.EVENT_CONNECT, args -> executor.execute(() -> {

            try {

                // A successful connection resets the back-off, so the next drop waits only one
                // second.
                reconnectTime = 1000;

                // When AppUtils.userOnline() is false, the connection is kept only for the
                // delayed-disconnect window instead of running the full sync.
                if (!AppUtils.userOnline()) {
                    Log.d(TAG, "User not online, disconnecting!!!");
                    startDisconnect();
                    return;
                }

                // Config is synced first because needUpdate() decides below whether anything else
                // runs. If an update is needed, the socket stays connected but the presence timer
                // and afterConnect are skipped.
                ConfigController.getInstance().sync();

                if (!ConfigController.getInstance().needUpdate()) {

                    startTimerPresence();

                    UserController.getInstance().syncPendingLocal(this);

                    afterConnect();
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }))
                .on("connecting", args -> connect = true)
                .on("presence", args -> executor.execute(() -> {

                    // A non-String argument fails the cast; the exception is logged and reported,
                    // and the loop moves on to the next argument.
                    for (Object arg : args) {
                        try {
                            PresenceController.getInstance().receivePresence((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }
                }))
                .on("message", args -> executor.execute(() -> {

                    for (Object arg : args) {
                        try {
                            MessageController.getInstance().receive((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }

                }))
                .on("update talk", args -> executor.execute(() -> {

                    // Unlike the other push handlers, non-String arguments are skipped without
                    // logging. Strings are parsed with Gson into a TalkChat before syncing.
                    for (Object arg : args) {

                        if (arg instanceof String) {
                            try {
                                TalkController.getInstance().sync(AppUtils.gson().fromJson((String) arg, TalkChat.class));
                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                                Crashlytics.logException(e);
                            }
                        }
                    }

                }))
                .on("typing", args -> executor.execute(() -> {

                    for (Object arg : args) {
                        try {
                            TypingController.getInstance().receive((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }

                }))
                .on("update profile", args -> executor.execute(() -> {

                    for (Object arg : args) {
                        try {
                            UserController.getInstance().receive((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }
                }))
                .on("user", args -> executor.execute(() -> {

                    for (Object arg : args) {
                        try {
                            UserController.getInstance().receiveProfileListener((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }

                }))
                .on("configs", args -> executor.execute(() -> {

                    for (Object arg : args) {

                        try {
                            ConfigController.getInstance().receive((String) arg);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }
                }))
                .on(Socket.EVENT_DISCONNECT, args -> {

                    // Runs on the socket's own thread, not the executor. It stops the presence
                    // timer and any typing indicators, then clears the flag so the reconnect
                    // attempt can get past the guard in connect().
                    Log.d(TAG, "EVENT_DISCONNECT");

                    stopTimerPresence();
                    TypingController.getInstance().stopAllTyping();

                    connect = false;

                    reconnect();
                })
                .on(Socket.EVENT_CONNECT_ERROR, args -> {

                    // The presence timer was never started on a failed connect, so only the flag
                    // is cleared before retrying.
                    Log.d(TAG, "EVENT_CONNECT_ERROR");

                    connect = false;

                    reconnect();
                });
    }

    /**
     * Runs only when a local user detail exists. Account data is synced first, then pending local
     * messages and talks, then profile and presence subscriptions are restored, presence is sent
     * and any pending profile image upload starts. An exception stops the remaining steps for this
     * connection.
     */
    private void afterConnect() {

        try {

            if (UserController.getInstance().haveLocalDetail()) {

                UserController.getInstance().sync();

                MessageController.getInstance().sync(this);

                MessageController.getInstance().syncPendingLocal(this);

                TalkController.getInstance().syncPendingLocal(this);

                UserController.getInstance().reSubscribeProfiles();

                PresenceController.getInstance().reSubscribePresence();

                PresenceController.getInstance().sendPresence();

                UploadImageProfileV2Task.getInstance().doUpload();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Asks for a connection and, unless the last presence sent was online, sends presence straight
     * away. That emit can happen before the asynchronous connect has finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectSocketEvent(ConnectSocketEvent event) {
        verifyTokenAndConnect();

        if (!lastSendPresence) {
            PresenceController.getInstance().sendPresence();
        }
    }

    /**
     * A forced token refresh (getIdToken(true)) runs only when FirebaseController says one is
     * needed. The completion listener fires on success and on failure, and connect() is called in
     * both cases. Without a signed-in Firebase user, connect() runs with the stored token.
     */
    public void verifyTokenAndConnect() {

        if (FirebaseController.getInstance().needRefreshToken()) {

            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if (firebaseUser != null) {

                firebaseUser.getIdToken(true).addOnCompleteListener(task -> {

                    FirebaseController.getInstance().updateFirebaseToken(task);

                    connect();
                });

            } else {
                connect();
            }

        } else {
            connect();
        }
    }

    /**
     * The acknowledgement returns the subscribed profile's presence as strings, and these are
     * handled on the executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribePresenceSocketEvent(final SubscribePresenceSocketEvent event) {

        try {

            getSocket().emit("subscribe presence", new String[]{event.getIdProfile()},
                    args -> getExecutor().execute(() -> {
                        for (Object arg : args) {
                            if (arg instanceof String) {
                                PresenceController.getInstance().receivePresence((String) arg);
                            }
                        }
                    })
            );


        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The flag is set before the emit, so it changes even when the emit itself throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendPresenceSocketEvent(SendPresenceSocketEvent event) {

        try {
            lastSendPresence = event.getPresence().isOnline();

            getSocket().emit("presence", AppUtils.gson().toJson(event.getPresence()));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * A forced disconnect closes immediately; otherwise the delayed check in startDisconnect()
     * decides.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectSocketEvent(DisconnectSocketEvent event) {

        if (event.isForce()) {
            disconnect();

        } else {
            startDisconnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfileSocketEvent(final UpdateProfileSocketEvent event) {

        try {

            getSocket().emit("update profile", event.getValue());

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportSocketEvent(final ReportSocketEvent event) {

        try {

            getSocket().emit("report", event.getValue());

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The sync record is deleted as soon as the acknowledgement arrives. For each String reply,
     * "nok" logs the user out. Any other reply is parsed as the user; when that gives a user, the
     * last send-sync date is taken from its config, and a talk sync is then requested either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateProfileSocketEvent(final CreateProfileSocketEvent event) {

        try {

            getSocket().emit("create profile", new Object[]{event.getSync().getValue()}, args -> {

                Log.d(TAG, "publish synchronizeOrCreateProfile onSuccess");

                getExecutor().execute(() -> {

                    try {

                        SyncDao.getInstance().delete(event.getSync().getIdServer());

                        for (Object arg : args) {

                            if (arg instanceof String) {

                                String retorno = (String) arg;

                                if ("nok".equals(retorno)) {
                                    UserController.getInstance().logout();

                                } else {

                                    User user = UserController.getInstance().receive(retorno);

                                    if (user != null) {
                                        MessageController.getInstance().updateLastSyncSendDate(user.getUserConfig().getLastUpdate());
                                    }

                                    TalkController.getInstance().requestSync();
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        Crashlytics.logException(e);
                    }
                });
            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnsubscribeProfileSocketEvent(final UnsubscribeProfileSocketEvent event) {

        try {

            getSocket().emit("unsubscribe user", event.getValue());

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeProfileSocketEvent(SubscribeProfileSocketEvent event) {

        try {

            getSocket().emit("subscribe user", new String[]{event.getValue()},
                    args -> getExecutor().execute(() -> {
                        for (Object arg : args) {

                            if (arg instanceof String) {
                                UserController.getInstance().receiveProfileListener((String) arg);
                            }
                        }
                    })
            );

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * After the acknowledgement, the new state is stored in config under DEACTIVATE_PROFILE and
     * then posted to EventBus, so subscribers read an already persisted value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeactiveProfileSocketEvent(final DeactiveProfileSocketEvent event) {

        try {

            getSocket().emit("deactivate profile", new String[]{event.getValue()}, args -> {

                Log.d(TAG, "publish profile_deactivate onSuccess");

                getExecutor().execute(() -> {

                    ConfigController.getInstance().insert("DEACTIVATE_PROFILE",
                            String.valueOf(event.isActive()));

                    EventBus.getDefault().post(new DeactivateProfileEvent(event.isActive(), true));
                });

            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Unsubscribes from the same "messages" + userId topic that instantiateSocket subscribed to,
     * using the id captured when the socket was built. The connection is then closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountExitedEvent(AccountExitedEvent event) {

        try {

            FirebaseMessaging.getInstance().unsubscribeFromTopic("messages" + userId);

            disconnect();

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Logout runs directly in the acknowledgement callback on the socket thread, not on the
     * executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountSocketEvent(DeleteAccountSocketEvent event) {

        try {

            getSocket().emit("delete account", new String[]{UserController.getInstance().getUserId()}, args -> {

                Log.d(TAG, "publish delete account onSuccess");

                UserController.getInstance().logout();
            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Each String reply is handled on the executor. "nok", in any letter case, starts a migration;
     * any other reply is stored as the user's profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListenMeSocketEvent(final ListenMeSocketEvent event) {

        try {

            getSocket().emit("get profile", new String[]{event.getValue()}, args -> {

                try {

                    for (Object arg : args) {

                        if (arg instanceof String) {

                            String retorno = (String) arg;

                            getExecutor().execute(() -> {

                                try {

                                    if (retorno.equalsIgnoreCase("nok")) {
                                        UserController.getInstance().migrate();
                                    } else {
                                        UserController.getInstance().receive(retorno);
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, e.getLocalizedMessage(), e);
                                    Crashlytics.logException(e);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    Crashlytics.logException(e);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }

    }

    /**
     * Emits the same "create profile" event as onCreateProfileSocketEvent but handles the reply
     * differently. UserMigrateEvent is posted from the acknowledgement thread before the executor
     * deletes the sync record and stores each String reply as the user, with no "nok" check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMigrateProfileSocketEvent(final MigrateProfileSocketEvent event) {

        try {

            getSocket().emit("create profile", new Object[]{event.getSync().getValue()}, args -> {

                Log.d(TAG, "publish migrate onSuccess");

                EventBus.getDefault().post(new UserMigrateEvent(true));

                getExecutor().execute(() -> {

                    SyncDao.getInstance().delete(event.getSync().getIdServer());

                    for (Object arg : args) {
                        if (arg instanceof String) {
                            UserController.getInstance().receive((String) arg);
                        }
                    }
                });

            });

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The server's config replies arrive in the acknowledgement and are stored on the executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncConfigSocketEvent(final SyncConfigSocketEvent event) {

        try {

            getSocket().emit("sync config", new String[]{event.getValue()},
                    args -> getExecutor().execute(() -> {

                        for (Object arg : args) {
                            if (arg instanceof String) {
                                ConfigController.getInstance().receive((String) arg);
                            }
                        }
                    })
            );

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnsubscribePresenceSocketEvent(final UnsubscribePresenceSocketEvent event) {

        try {

            getSocket().emit("unsubscribe presence", event.getIdProfile());

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The rating is sent as its string form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppRateSocketEvent(final AppRateSocketEvent event) {

        try {

            getSocket().emit("appRate", String.valueOf(event.getValue()));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingSocketEvent(TypingSocketEvent event) {

        try {

            getSocket().emit("typing", event.getValue());

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Search results are handled right in the acknowledgement callback, on the socket thread,
     * rather than on the executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchSocketEvent(SearchSocketEvent event) {

        try {

            getSocket().emit("search", new String[]{event.getValue()},
                    args -> {
                        for (Object arg : args) {
                            if (arg instanceof String) {
                                PresenceController.getInstance().receive((String) arg);
                            }
                        }
                    }
            );

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The whole acknowledgement argument array is passed to SyncDao together with the sync record.
     * Exceptions in that task are reported but not logged locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTalkSocketEvent(final UpdateTalkSocketEvent event) {

        try {

            getSocket().emit("update talk", new String[]{event.getSync().getValue()},
                    args -> getExecutor().submit(() -> {

                        try {
                            SyncDao.getInstance().delete(event.getSync(), args);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    })
            );

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Same pattern as update talk: the executor hands the sync record and the server's
     * acknowledgement to SyncDao.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaveTalkSocketEvent(final LeaveTalkSocketEvent event) {

        try {

            getSocket().emit("leave talk", new String[]{event.getSync().getValue()},
                    args -> getExecutor().submit(() -> {

                        try {
                            SyncDao.getInstance().delete(event.getSync(), args);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinTalkSocketEvent(final JoinTalkSocketEvent event) {

        try {

            getSocket().emit("join talk", new String[]{event.getSync().getValue()},
                    args -> getExecutor().submit(() -> {

                        try {
                            SyncDao.getInstance().delete(event.getSync(), args);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Emits the current user id. The acknowledgement deletes the sync record and syncs each
     * returned talk string on the socket thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSyncTalksSocketEvent(RequestSyncTalksSocketEvent event) {

        try {

            getSocket().emit("sync talk", new String[]{UserController.getInstance().getUserId()},
                    args -> {
                        SyncDao.getInstance().delete(event.getSync().getIdServer());
                        for (Object arg : args) {
                            if (arg instanceof String) {
                                TalkController.getInstance().sync((String) arg);
                            }
                        }
                    }
            );

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Messages from another profile go upstream through FCM when there is no connected socket;
     * everything else is emitted on the socket. Any exception in this path, a parse failure for
     * example, lands in the outer catch, which deletes the sync record on the executor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishMessageSocketEvent(final PublishMessageSocketEvent event) {

        try {

            final MessageChat chat = AppUtils.gson().fromJson(event.getSync().getValue(), MessageChat.class);

            // A message counts as mine when its sender matches the current user id, ignoring
            // letter case. A null sender throws and reaches the outer catch.
            chat.setMine(chat.getIdProfileFrom().equalsIgnoreCase(UserController.getInstance().getUserId()));

            // For example, a message from another profile while offline goes upstream through FCM,
            // with the sync id as the message id. The user's own messages always take the socket
            // path, even when it is disconnected.
            if (!chat.isMine() && (socket == null || !socket.connected())) {

                FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(AppConstants.SENDER_ID + "@gcm.googleapis.com")
                        .setMessageId(event.getSync().getIdServer())
                        .addData("message", event.getSync().getValue())
                        .build());


            } else {

                getSocket().emit("send message", new String[]{event.getSync().getValue()},
                        args -> {

                            for (Object arg : args) {

                                if (arg instanceof String) {

                                    // One task is queued per String reply. Each task deletes the
                                    // sync record and writes the status, so two replies repeat
                                    // that work.
                                    getExecutor().submit(() -> {

                                        try {

                                            SyncDao.getInstance().delete(event.getSync().getIdServer());

                                            // Only the user's own messages are marked SENT, and
                                            // only for them does the server's returned message set
                                            // the last send-sync date. Others keep their parsed
                                            // status, which is still written below.
                                            if (chat.isMine()) {
                                                chat.setStatus(StatusType.SENT);

                                                MessageChat messageChat = AppUtils.gson().fromJson((String) arg, MessageChat.class);

                                                MessageController.getInstance().updateLastSyncSendDate(messageChat.getDateSent());
                                            }

                                            MessageDao.getInstance().modifyStatus(chat.getIdServer(), chat.getIdTalk(), chat.getStatus());

                                            EventBus.getDefault().post(new MessageUpdatedEvent(chat));

                                        } catch (Exception e) {
                                            Log.e(TAG, e.getLocalizedMessage(), e);
                                            Crashlytics.logException(e);
                                        }
                                    });
                                }
                            }
                        }
                );
            }


        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
            // Queued on the executor so the delete runs in order with other database work.
            executor.execute(() -> SyncDao.getInstance().delete(event.getSync().getIdServer()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanChatSocketEvent(final CleanChatSocketEvent event) {

        try {

            getSocket().emit("clean talk", new String[]{event.getSync().getValue()},
                    args -> getExecutor().submit(() -> {

                        try {
                            SyncDao.getInstance().delete(event.getSync(), args);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            Crashlytics.logException(e);
                        }
                    }));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * All handling runs on the executor. Only data carrying a "type" key is used: "message" passes
     * the body to MessageController with false, "notification" shows a profile-evaluation
     * notification, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveGCMSocketEvent(ReceiveGCMSocketEvent event) {

        getExecutor().execute(() -> {

            try {

                RemoteMessage remoteMessage = event.getRemoteMessage();

                if (remoteMessage.getData().containsKey("type")) {

                    if ("message".equalsIgnoreCase(remoteMessage.getData().get("type"))) {

                        String body = remoteMessage.getData().get("message");

                        MessageController.getInstance().receive(body, false);

                    } else if ("notification".equalsIgnoreCase(remoteMessage.getData().get("type"))) {

                        NotificationChat.showEvalProfileNotification(remoteMessage.getData());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                Crashlytics.logException(e);
            }
        });
    }

    /**
     * Interrupts any waiting retry, so only one reconnect thread is pending. After the wait it
     * acts only if a socket exists and is still disconnected. It connects only when the user is
     * online, but the delay grows either way.
     */
    public void reconnect() {

        if (reconnect != null && reconnect.isAlive()) {
            reconnect.interrupt();
        }

        reconnect = new Thread(() -> {

            try {

                Thread.sleep(reconnectTime);

                if (socket != null && !socket.connected()) {

                    if (AppUtils.userOnline()) {
                        verifyTokenAndConnect();
                    }

                    // Back off one second per attempt, wrapping back to one second after six
                    reconnectTime += 1000;

                    // Traced: the waits run 1000, 2000, 3000, 4000, 5000, 6000 ms; after the 6000
                    // ms wait the value becomes 7000 and is reset, so the seventh wait is 1000
                    // again.
                    if (reconnectTime > 6000) {
                        reconnectTime = 1000;
                    }

                }

            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted");

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });

        reconnect.start();
    }

    /**
     * Closes the connection in two stages. After 2 s, if still offline, presence is sent; after 45
     * s more, the socket is closed only if the user is still offline, about 47 s in all. An
     * interrupt from cancelDisconnect() or a newer call throws out of sleep and is swallowed, so
     * nothing else happens.
     */
    @Override
    public void startDisconnect() {

        if (disconnect != null && disconnect.isAlive()) {
            disconnect.interrupt();
        }

        disconnect = new Thread(() -> {

            try {

                Thread.sleep(2000);

                if (!AppUtils.userOnline()) {

                    PresenceController.getInstance().sendPresence();

                    Thread.sleep(45000);

                    if (!AppUtils.userOnline()) {
                        disconnect();
                    }
                }

            } catch (Exception e) {
            }
        });

        disconnect.start();
    }

    /**
     * Called by connect(), so a pending delayed disconnect cannot close the connection that is
     * being opened.
     */
    public void cancelDisconnect() {

        if (disconnect != null && disconnect.isAlive()) {

            try {
                disconnect.interrupt();
            } catch (Exception e) {
            }

            disconnect = null;
        }
    }

    /**
     * Cancels any pending retry and clears the flag before closing, then removes all handlers and
     * stops the presence timer. Any throwable, including a missing socket, is only logged.
     */
    @Override
    public void disconnect() {

        try {

            if (reconnect != null && reconnect.isAlive()) {
                reconnect.interrupt();
            }

            connect = false;

            socket.disconnect();
            socket.off();

            stopTimerPresence();

        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Cancelling the delayed disconnect comes first. Inside the guard, listeners must be attached
     * to the freshly built socket before connect() opens it, or early events would go unhandled.
     */
    public synchronized void connect() {

        try {

            cancelDisconnect();

            // The connect flag is set before the socket is rebuilt, and connect() is synchronized,
            // so a second call that arrives while this connection is still opening is ignored.
            // Only the disconnect, connect_error and disconnect() paths clear it again.
            if (!connect && !socket.connected()) {
                connect = true;
                instantiateSocket();
                onlineListeners();
                socket.connect();
            }

        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized with stopTimerPresence and stops any running timer first, so at most one
     * exists. The first resend comes 35 s after connect, then every 240 s (4 min) at a fixed rate.
     */
    private synchronized void startTimerPresence() {

        try {

            stopTimerPresence();
            timer = new Timer();
            timer.scheduleAtFixedRate(new PresenceTask(), 35000, 240000);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The field is nulled so that the next start creates a new Timer, since a cancelled Timer
     * cannot take new tasks.
     */
    private synchronized void stopTimerPresence() {

        try {

            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Used by controllers that receive this as a SocketInterface. It may return a socket that is
     * not connected.
     */
    @Override
    public Socket getSocket() {
        return socket;
    }

    /**
     * Exposes the shared single worker, so work queued by other classes runs in order with the
     * handlers here.
     */
    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Runs on the Timer's thread. When the user is offline it stops its own timer instead of
     * sending; a cancel from inside a running task lets that run finish and schedules nothing
     * more.
     */
    class PresenceTask extends TimerTask {

        @Override
        public void run() {

            try {

                if (AppUtils.userOnline()) {
                    PresenceController.getInstance().sendPresence();
                } else {
                    stopTimerPresence();
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Holder class. Its static field is initialized the first time getInstance() touches it, which
     * creates the singleton lazily.
     */
    private static class Loader {

        static volatile SocketOnlineSingleton INSTANCE = new SocketOnlineSingleton();
    }
}
