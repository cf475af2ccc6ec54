/*
 * Keeps the signed-in user's profile as one cached User, mirrors its fields key by key into
 * settings through ConfigController, and tells the rest of the app about changes by posting
 * EventBus events that the socket layer turns into server emits. Startup goes through sync, which
 * rebuilds the user from settings with getLocalUser, then either asks to listen on the user's own
 * id or, when no id exists, builds a default profile and queues it as a "create profile" Sync
 * record. syncPendingLocal replays queued records over the socket on a single-thread executor, and
 * each acknowledgement for a created profile feeds receive, which stores the returned profile.
 * Edits go through update, which stamps time, token and version, saves locally, sets a pending
 * flag and publishes the profile. logout and resetUserId clear the cached ids so getUserId
 * resolves them again from settings or the device.
 */
package com.br.tallania.controller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.BlockedDao;
import com.br.tallania.dao.ConfigDao;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.ImageProfile;
import com.br.tallania.entity.Sync;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.SyncType;
import com.br.tallania.events.AccountExitedEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.events.UserCreatedEvent;
import com.br.tallania.events.UserMigrateEvent;
import com.br.tallania.events.UserNeedCreateEvent;
import com.br.tallania.socket.SocketInterface;
import com.br.tallania.socket.SocketOnlineSingleton;
import com.br.tallania.socket.events.CreateProfileSocketEvent;
import com.br.tallania.socket.events.DeactiveProfileSocketEvent;
import com.br.tallania.socket.events.DeleteAccountSocketEvent;
import com.br.tallania.socket.events.ListenMeSocketEvent;
import com.br.tallania.socket.events.MigrateProfileSocketEvent;
import com.br.tallania.socket.events.SubscribeProfileSocketEvent;
import com.br.tallania.socket.events.UnsubscribeProfileSocketEvent;
import com.br.tallania.socket.events.UpdateProfileSocketEvent;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.billing.Purchase;
import com.tallania.profileimages.ImageGallery;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserController {

    private static final String TAG = "UserController";
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static UserController instance;
    /**
     * Runs one task at a time in submission order, so sync replays, their acknowledgement
     * handling, hideMe, noAds and logout never overlap each other; a logout queued after an
     * acknowledgement runs after it.
     */
    private ExecutorService executor;
    /**
     * Null until getUser, loadUser or a successful updateLocalUser fills it; resetUserId sets it
     * back to null, which makes the next getUser rebuild it from settings.
     */
    private User user;
    /**
     * Filled lazily by getLoginMethod; createDefault and resetUserId null it so the next call asks
     * FirebaseController again.
     */
    private String loginMethod;
    /**
     * Once resolved by getUserId it is reused until createDefault or resetUserId nulls it, so
     * later changes to the id settings are not seen while it is set.
     */
    private String userId;
    /**
     * Ids already posted as subscriptions; subscribeProfile posts at most one event per id until
     * reSubscribeProfiles or logout clears the list or unsubscribeProfile removes that id.
     */
    private List<String> subscribed;

    private UserController() {
        executor = Executors.newSingleThreadExecutor();
        loginMethod = null;
        userId = null;
        subscribed = new ArrayList<>();
    }

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Replays every stored PROFILE Sync record by emitting its event name with its JSON payload.
     * The loop runs on the executor, and each acknowledgement callback hands its work back to the
     * same executor, so database writes and receive do not run on the socket's callback thread.
     */
    public void syncPendingLocal(SocketInterface socketInterface) {

        try {
            getExecutor().execute(() -> {

                try {


                    for (Sync syncItem : SyncDao.getInstance().load(SyncType.PROFILE)) {

                        // A one-element array makes the stored JSON string the single argument of
                        // the emit.
                        Object[] parametros = new String[]{syncItem.getValue()};
                        socketInterface.getSocket().emit(syncItem.getEmit(), parametros, (Object... response) -> getExecutor().execute(() -> {
                            try {
                                // The record is deleted on the first acknowledgement whatever it
                                // says, so a record is only replayed until the server answers it
                                // once.
                                SyncDao.getInstance().delete(syncItem.getIdServer());


                                // Only "create profile" acknowledgements carry data to process;
                                // records with any other event name are just removed.
                                if (syncItem.getEmit().equals("create profile")) {
                                    for (Object ack : response) {
                                        String value = (String) ack;
                                        // A reply of "nok" triggers logout, which wipes every
                                        // local table; any other value is handed to receive as
                                        // profile JSON.
                                        if ("nok".equals(value)) {
                                            logout();
                                        } else {
                                            User local = receive(value);
                                            // receive returns null when the reply cannot be parsed
                                            // into a User, which skips the date update but still
                                            // requests the talk sync.
                                            if (local != null) {
                                                // The profile's last-update time becomes the message
                                                // sync's last send date, so later message syncs are
                                                // measured from the moment the server accepted this
                                                // profile.
                                                MessageController.getInstance().updateLastSyncSendDate(local.getUserConfig().getLastUpdate());
                                            }
                                            TalkController.getInstance().requestSync();
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                                Crashlytics.logException(e);
                            }

                        }));


                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    Crashlytics.logException(e);
                }

            });

        } catch (Exception e) {
            // Catches a failure to hand the task to the executor, for example a rejected
            // submission; errors inside the task are caught by the inner handlers.
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Reports only whether a profile is cached in memory; it does not look at the stored settings.
     */
    public boolean userLoaded() {
        return user != null;
    }

    /**
     * Returns the cached profile, rebuilding it from settings on first use when haveLocalDetail
     * allows; with neither a cache nor stored detail it throws, so callers that may run before
     * setup must handle the exception.
     */
    public User getUser() throws Exception {
        if (!userLoaded()) {
            if (haveLocalDetail()) {
                user = getLocalUser();
            } else {
                throw new Exception("Usuario nao iniciado");
            }
        }
        return user;

    }

    /**
     * Rebuilds from settings without checking haveLocalDetail; sync only calls it after that check
     * has passed.
     */
    private void loadUser() {
        if (user == null) {
            user = getLocalUser();
        }
    }

    /**
     * Synchronized so concurrent startup calls do not interleave; with no stored detail it does
     * nothing. UserCreatedEvent is posted even when listenMe ended up creating a brand-new default
     * profile.
     */
    public synchronized void sync() {

        try {

            if (haveLocalDetail()) {
                loadUser();
                listenMe();

                EventBus.getDefault().post(new UserCreatedEvent());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Parses a profile sent by the server, stores it and notifies listeners. On a parse failure it
     * returns null without touching local state; otherwise it returns the parsed object even when
     * storing it failed.
     */
    public User receive(String userJson) {
        User user = null;
        try {
            user = AppUtils.gson().fromJson(userJson, User.class);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
            return user;
        }


        try {
            // The local id wins over the server's: a reply with id "abc" while getUserId gives
            // "dev1" is stored as "dev1". A null id throws inside this guarded block, so the id is
            // left as it is.
            if (!user.getId().equals(getUserId())) {
                // id distinct
                user.setId(getUserId());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {

            // updateLocalUser writes the profile into settings and replaces the cached user only
            // when every write succeeds, so the ban check below reads the received profile in that
            // case and the previous cache otherwise.
            updateLocalUser(user);
            EventBus.getDefault().post(new UpdateMeEvent());
            EventBus.getDefault().post(new UserCreatedEvent());

            // A banned profile posts BannedEvent through verifyAppBanned right after the update
            // events.
            if (this.user.getUserConfig().isBanned()) {
                verifyAppBanned(true);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
        return user;
    }

    /**
     * Re-registers the already cached profile on the server: it stamps the current app version and
     * queues it as a "create profile" record, the same path a new profile takes. It needs a cached
     * user; with none the null access is only logged and nothing is queued.
     */
    public void migrate() {

        try {

            Log.d(TAG, "No such user, migrating");

            EventBus.getDefault().post(new UserMigrateEvent(false));

            user.getUserConfig().setVersionCode(AppConstants.VERSION);


            Sync sync = new Sync();
            sync.setEmit("create profile");
            sync.setValue(AppUtils.gson().toJson(user));
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setType(SyncType.PROFILE);

            // The record is stored before the socket event is posted, so syncPendingLocal can
            // replay it until an acknowledgement deletes it.
            SyncDao.getInstance().insert(sync);

            EventBus.getDefault().post(new MigrateProfileSocketEvent(sync));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * With a known id the socket is asked to listen for this user's own updates; with an empty id
     * a default profile is created and queued instead. It reads the cached user, so it must follow
     * loadUser or getUser.
     */
    public void listenMe() {
        try {

            if (!AppUtils.isEmpty(user.getId())) {
                EventBus.getDefault().post(new ListenMeSocketEvent(user.getId()));
            } else {
                synchronizeOrCreateProfile();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Only a stored value of "false" in any letter case counts as inactive; every other value,
     * including an empty one, counts as active.
     */
    public boolean profileActive() {
        return !ConfigController.getInstance().getConfig("DEACTIVATE_PROFILE").equalsIgnoreCase("false");
    }

    /**
     * Reads the stored "banned" setting, not the cached user, and only "true" in any letter case
     * counts.
     */
    public boolean profileBanned() {
        if (ConfigController.getInstance().getConfig("banned").equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the executor and does nothing when no profile is cached; going through update saves
     * the flag, where updateLocalConfig stores it inverted as prefDiscoveryMe, and publishes it.
     */
    public void hideMe(final boolean hideMe) {
        executor.execute(() -> {
            if (user != null) {
                user.getUserConfig().setHideMe(hideMe);
                update(user);
            }
        });
    }

    /**
     * A non-null purchase means ads are removed. The cached config always mirrors the purchase,
     * but settings are written and the profile published only when the stored "no_ads" value
     * changes: old "false" with a purchase writes the order id and "true" and calls update, while
     * repeating the same purchase writes nothing.
     */
    public void noAds(final Purchase purchase) {
        executor.execute(() -> {
            String oldValue = ConfigController.getInstance().getConfig("no_ads");
            boolean noAds = purchase != null;

            // The cached config is only touched when stored detail exists and a user with a config
            // is cached.
            if (haveLocalDetail() && user != null && user.getUserConfig() != null) {
                user.getUserConfig().setNoAds(purchase != null);
                if (purchase != null) {
                    user.getUserConfig().setOrderId(purchase.getOrderId());
                } else {
                    user.getUserConfig().setOrderId("");
                }
            }

            if (noAds) {
                if (!oldValue.equals("true")) {
                    // The order id is stored before the flag, so the flag is never "true" here
                    // without its order id having been written first.
                    ConfigController.getInstance().insert("no_ads_order_id", purchase.getOrderId());
                    ConfigController.getInstance().insert("no_ads", "true");
                    if (haveLocalDetail()) {
                        update(user);
                    }
                }
            } else {
                if (!oldValue.equals("false")) {
                    ConfigController.getInstance().insert("no_ads_order_id", "");
                    ConfigController.getInstance().insert("no_ads", "false");
                    if (haveLocalDetail()) {
                        update(user);
                    }
                }
            }

        });

    }

    /**
     * Builds {"id": userId, "ac": active} and hands it, with the id and flag, to the socket layer;
     * no local state changes here.
     */
    public void deactivateProfile(final boolean active) {
        try {
            final JSONObject data = new JSONObject();
            data.put("id", getUserId());
            data.put("ac", active);

            EventBus.getDefault().post(new DeactiveProfileSocketEvent(data.toString(), getUserId(), active));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Only posts the request for the socket layer; local data is not cleared here.
     */
    public void deleteAccount() {
        try {
            EventBus.getDefault().post(new DeleteAccountSocketEvent());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Runs on the executor: disconnects the socket first, clears subscriptions and cached ids,
     * signs out of Firebase, then empties each local table. AccountExitedEvent is posted in
     * finally so listeners hear about it even when a step throws, although the steps after the
     * failing one are skipped.
     */
    public void logout() {
        executor.execute(() -> {

            try {
                SocketOnlineSingleton.getInstance().disconnect();

                subscribed.clear();

                // Clears the cached user and ids so the next getUserId resolves them again instead
                // of reusing the old account's id.
                resetUserId();

                FirebaseAuth.getInstance().signOut();

                BlockedDao.getInstance().deleteAll();
                ConfigDao.getInstance().deleteAll();
                MessageDao.getInstance().deleteAll();
                TalkDao.getInstance().deleteAll();
                SyncDao.getInstance().deleteAll();

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);

                Crashlytics.logException(e);
            } finally {

                EventBus.getDefault().post(new AccountExitedEvent());
            }

        });
    }

    /**
     * Clearing the list first makes every profile below post a fresh subscription. It subscribes
     * the talks returned by listFromDatabase(10), then the open chat; if that chat is already
     * among them the second call only logs.
     */
    public void reSubscribeProfiles() {
        try {
            Log.d(TAG, "reSubscribeProfiles");

            subscribed.clear();

            for (TalkChat chat : TalkDao.getInstance().listFromDatabase(10)) {
                subscribeProfile(chat.getIdProfile());
            }

            if (!AppUtils.isEmpty(ChatActivity.CHAT_OPENED_ID)) {
                subscribeProfile(ChatActivity.CHAT_OPENED_ID);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Synchronized so the contains check and the add happen together, preventing two callers from
     * both posting for the same id.
     */
    public synchronized void subscribeProfile(String idProfile) {
        try {

            if (!subscribed.contains(idProfile)) {
                Log.d(TAG, "subscribe Profile:" + idProfile);

                subscribed.add(idProfile);

                EventBus.getDefault().post(new SubscribeProfileSocketEvent(idProfile));

            } else {
                Log.d(TAG, "already subscribed Profile:" + idProfile);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the id if present and posts the unsubscribe event every time, even for an id that
     * was never subscribed.
     */
    public synchronized void unsubscribeProfile(String idProfile) {
        try {
            Log.d(TAG, "unsubscribeProfile:" + idProfile);

            subscribed.remove(idProfile);

            EventBus.getDefault().post(new UnsubscribeProfileSocketEvent(idProfile));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Empty payloads and "nok" are ignored; a parsed detail without an id is dropped, and one with
     * an id is passed to TalkController to refresh that talk's profile.
     */
    public void receiveProfileListener(String userDetailJson) {

        try {
            if (AppUtils.isEmpty(userDetailJson) || "nok".equals(userDetailJson)) {
                return;
            }

            UserDetail userDetail = AppUtils.gson().fromJson(userDetailJson, UserDetail.class);
            if (!AppUtils.isEmpty(userDetail.getId())) {

                // altera
                TalkController.getInstance().changeProfileListener(userDetail.getId(), userDetail);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Creates a default profile for a user without an id. UserNeedCreateEvent is posted before
     * anything else, even if creation later fails.
     */
    public void synchronizeOrCreateProfile() {


        EventBus.getDefault().post(new UserNeedCreateEvent());

        try {

            User user = createDefault();

            Sync sync = new Sync();
            sync.setEmit("create profile");
            sync.setValue(AppUtils.gson().toJson(user));
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setType(SyncType.PROFILE);

            // The record and the local profile are both saved before the socket event, so if the
            // emit is lost the profile still exists locally and syncPendingLocal can replay the
            // record.
            SyncDao.getInstance().insert(sync);
            // updateLocalUser writes device_id when it is empty, so the freshly resolved id
            // survives restarts.
            updateLocalUser(user);


            EventBus.getDefault().post(new CreateProfileSocketEvent(sync));

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Nulling the cached login method and id makes getUserId resolve again, in order
     * temp_device_id, device_id, then AppUtils.getDeviceId, so the new profile gets the current
     * id.
     */
    private User createDefault() {
        User local = new User();
        loginMethod = null;
        userId = null;
        local.setId(getUserId());

        // The nick comes from the stored "apelido" setting, falling back to the app's anonymous
        // string when that is empty.
        String apelido = ConfigController.getInstance().getConfig("apelido");
        if (AppUtils.isEmpty(apelido)) {
            apelido = MyApplication.getAppContext().getResources().getText(R.string.anonymous).toString();
        }

        UserDetail detail = new UserDetail();
        detail.setId(local.getId());
        detail.setImgProfile("");
        detail.setImgProfileThumb("");
        detail.setNick(apelido);
        // Defaults: age 18, gender "H", gender search "O", age range 18 to 45, not banned, not
        // hidden, locale from the device.
        detail.setAge(18L);
        detail.setGender("H");
        detail.setLanguage(Locale.getDefault().getDisplayLanguage());
        detail.setCountry(Locale.getDefault().getCountry());
        detail.setLanguageISO(Locale.getDefault().toString());
        detail.setOnline(true);

        local.setUserDetail(detail);

        UserConfig userConfig = new UserConfig();
        userConfig.setId(local.getId());
        userConfig.setGenderSearch("O");
        userConfig.setBanned(false);
        userConfig.setAgeFrom(18L);
        userConfig.setAgeTo(45L);
        userConfig.setVersionCode(AppConstants.VERSION);
        // The push token and the stored "login" setting go into the config so the server receives
        // both with the new profile.
        userConfig.setToken(FirebaseInstanceId.getInstance().getToken());
        userConfig.setLastUpdate(new Date());
        userConfig.setLoginMethod(ConfigController.getInstance().getConfig("login"));
        userConfig.setHideMe(false);

        local.setUserConfig(userConfig);

        // prefDiscoveryMe true matches hideMe false, because updateLocalConfig stores the inverse
        // of hideMe under this key.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        editor.putBoolean("prefDiscoveryMe", true);
        editor.apply();

        return local;
    }

    /**
     * True when a cached user has a non-empty id; otherwise both "apelido" and "device_id" must be
     * stored and non-empty. For example, no cached user, a stored nick and an empty device_id
     * gives false. Any exception, such as a missing setting coming back null, also gives false.
     */
    public boolean haveLocalDetail() {

        try {


            if (user == null || (AppUtils.isEmpty(user.getId()))) {

                if (ConfigController.getInstance().getConfig("apelido").isEmpty()) {
                    return false;
                }

                if (ConfigController.getInstance().getConfig("device_id").isEmpty()) {
                    return false;
                }

            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Writes the whole profile into settings and only then replaces the cached user; if a write
     * throws, the cache keeps its old value while keys written before the failure stay written.
     */
    private void updateLocalUser(User user) {

        try {

            ConfigController config = ConfigController.getInstance();

            // device_id is written only while empty, preferring the profile's id and falling back
            // to getUserId, so an existing device_id is never overwritten here.
            if (AppUtils.isEmpty(config.getConfig("device_id"))) {
                if (!AppUtils.isEmpty(user.getId())) {
                    config.insert("device_id", user.getId());
                } else {
                    config.insert("device_id", getUserId());
                }
            }

            config.insert("need_eval", String.valueOf(user.getUserDetail().isNeedEval()));

            updateLocalConfig(user.getUserConfig());
            updateLocalDetail(user.getUserDetail());
            this.user = user;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Writes config fields as strings. Dates are stored as epoch milliseconds and a missing date
     * as "0", which getLocalUserConfig reads back as no date because only values above zero become
     * dates.
     */
    private void updateLocalConfig(UserConfig config) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        // Discovery is stored as the inverse of hideMe, and getLocalUserConfig inverts it again
        // when reading.
        editor.putBoolean("prefDiscoveryMe", !config.isHideMe());
        editor.apply();

        ConfigController controller = ConfigController.getInstance();

        controller.insert("image_md5", String.valueOf(config.getImageMd5()));
        controller.insert("idade_de", String.valueOf(config.getAgeFrom()));
        controller.insert("idade_ate", String.valueOf(config.getAgeTo()));
        controller.insert("banned", String.valueOf(config.isBanned()));
        controller.insert("app_version", String.valueOf(config.getVersionCode()));
        if (config.getBannedTime() != null) {
            controller.insert("banned_time", String.valueOf(config.getBannedTime().getTime()));
        } else {
            controller.insert("banned_time", "0");
        }
        controller.insert("img_blocked", String.valueOf(config.isEditImageBlocked()));
        if (config.getEditImageBlockedTime() != null) {
            controller.insert("img_blocked_time", String.valueOf(config.getEditImageBlockedTime().getTime()));
        } else {
            controller.insert("img_blocked_time", "0");
        }
        controller.insert("sexo_search", config.getGenderSearch());
        controller.insert("token", config.getToken());

        // "login" is written only while empty, so a stored login method is never replaced by the
        // one in the profile.
        if (AppUtils.isEmpty(controller.getConfig("login"))) {
            String loginMethod = config.getLoginMethod();
            controller.insert("login", loginMethod != null ? loginMethod : "");
        }

    }

    /**
     * Writes detail fields as strings; the image list is stored as JSON, and a null or empty list
     * as an empty string, which getLocalUserDetail skips when reading.
     */
    private void updateLocalDetail(UserDetail detail) {
        ConfigController controller = ConfigController.getInstance();

        controller.insert("imagem_perfil_thumb", detail.getImgProfileThumb());
        controller.insert("imagem_perfil", detail.getImgProfile());
        if (detail.getImages() != null && !detail.getImages().isEmpty()) {
            controller.insert("images_profile", AppUtils.gson().toJson(detail.getImages()));
        } else {
            controller.insert("images_profile", "");
        }

        controller.insert("idade", String.valueOf(detail.getAge()));
        controller.insert("language", detail.getLanguage());
        controller.insert("language_iso", detail.getLanguageISO());
        controller.insert("language_country", detail.getCountry());
        controller.insert("sexo", detail.getGender());
        controller.insert("apelido", detail.getNick());
    }

    /**
     * Rebuilds the profile from settings and repairs it: an empty id is filled from getUserId and
     * written to device_id, a stored version other than AppConstants.VERSION is replaced, and a
     * missing language ISO is taken from the device locale. Any repair calls update, which saves
     * and publishes the corrected profile.
     */
    public User getLocalUser() {

        ConfigController controller = ConfigController.getInstance();
        User user = new User();
        user.setId(controller.getConfig("device_id"));

        user.setUserConfig(getLocalUserConfig());
        user.setUserDetail(getLocalUserDetail());
        String eval = controller.getConfig("need_eval");
        // need_eval is applied only when stored; otherwise the detail keeps its own default.
        if (!AppUtils.isEmpty(eval)) {
            user.getUserDetail().setNeedEval(Boolean.valueOf(eval));
        }

        boolean needUpdate = false;

        if (AppUtils.isEmpty(user.getId())) {

            controller.insert("device_id", getUserId());
            user.setId(controller.getConfig("device_id"));

            needUpdate = true;
        }

        // A missing app_version reads as 0, so a first rebuild after that key was lost triggers
        // update unless VERSION is 0.
        if (user.getUserConfig().getVersionCode() != AppConstants.VERSION) {
            user.getUserConfig().setVersionCode(AppConstants.VERSION);

            needUpdate = true;
        }

        if (AppUtils.isEmpty(user.getUserDetail().getLanguageISO())) {
            user.getUserDetail().setLanguageISO(Locale.getDefault().toString());
            user.getUserDetail().setLanguage(Locale.getDefault().getDisplayLanguage());
            user.getUserDetail().setCountry(Locale.getDefault().getCountry());
            needUpdate = true;
        }

        // Config and detail ids are copied from the user id before any update, so both match the
        // id that may have been generated above and go out with the published profile.
        user.getUserConfig().setId(user.getId());
        user.getUserDetail().setId(user.getId());

        // update stamps time, token and version and publishes, so a repaired profile reaches the
        // server as soon as it is rebuilt.
        if (needUpdate) {
            update(user);
        }

        // Crash reports are tagged with the id resolved above.
        Crashlytics.setUserIdentifier(user.getId());

        return user;
    }

    /**
     * Reads each detail key and writes a default back for any that is empty, so later reads see
     * the same value: age "18", gender "H", nick from the anonymous string, language, country and
     * ISO from the device locale.
     */
    private UserDetail getLocalUserDetail() {

        ConfigController controller = ConfigController.getInstance();

        UserDetail detail = new UserDetail();
        detail.setImgProfileThumb(controller.getConfig("imagem_perfil_thumb"));
        detail.setImgProfile(controller.getConfig("imagem_perfil"));

        String imgProfile = controller.getConfig("images_profile");
        if (!AppUtils.isEmpty(imgProfile)) {
            try {
                Type imgsType = new TypeToken<ArrayList<ImageProfile>>() {
                }.getType();
                List<ImageProfile> images = AppUtils.gson().fromJson(imgProfile, imgsType);
                detail.setImages(images);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);

                // Image JSON that fails to parse is cleared so the failing parse is not repeated
                // on every rebuild; the detail is left without images.
                controller.insert("images_profile", "");
            }
        }

        String idade = controller.getConfig("idade");
        if (idade.isEmpty()) {
            idade = "18";
            controller.insert("idade", idade);
        }
        // A stored age that is not a number throws NumberFormatException out of this method and
        // out of getLocalUser.
        detail.setAge(Long.parseLong(idade));

        String language = controller.getConfig("language");
        if (language.isEmpty()) {
            language = Locale.getDefault().getDisplayLanguage();
            controller.insert("language", language);
        }
        detail.setLanguage(language);

        String sexo = controller.getConfig("sexo");
        if (sexo.isEmpty()) {
            sexo = "H";
            controller.insert("sexo", sexo);
        }
        detail.setGender(sexo);

        String apelido = controller.getConfig("apelido");
        if (apelido.isEmpty()) {
            apelido = MyApplication.getAppContext().getResources().getText(R.string.anonymous).toString();
            controller.insert("apelido", apelido);
        }
        detail.setNick(apelido);


        String country = controller.getConfig("language_country");
        if (country.isEmpty()) {
            country = Locale.getDefault().getCountry();
            controller.insert("language_country", country);
        }
        detail.setCountry(country);


        String languageISO = controller.getConfig("language_iso");
        if (languageISO.isEmpty()) {
            languageISO = Locale.getDefault().toString();
            controller.insert("language_iso", languageISO);
        }
        detail.setLanguageISO(languageISO);

        return detail;

    }

    /**
     * Reads each config key with defaults written back where empty: age range 18 to 50, not
     * banned, not image-blocked, gender search "O". app_version is the exception, read as 0
     * without writing anything back.
     */
    private UserConfig getLocalUserConfig() {

        ConfigController controller = ConfigController.getInstance();

        UserConfig config = new UserConfig();
        String idadeDe = controller.getConfig("idade_de");
        if (idadeDe.isEmpty()) {
            controller.insert("idade_de", "18");
            idadeDe = "18";
        }
        config.setAgeFrom(Long.parseLong(idadeDe));

        String idadeAte = controller.getConfig("idade_ate");
        if (idadeAte.isEmpty()) {
            controller.insert("idade_ate", "50");
            idadeAte = "50";
        }
        config.setAgeTo(Long.parseLong(idadeAte));

        String banned = controller.getConfig("banned");
        if (banned.isEmpty()) {
            controller.insert("banned", "false");
            banned = "false";
        }
        config.setBanned(Boolean.parseBoolean(banned));

        String dateBanned = controller.getConfig("banned_time");
        if (!dateBanned.isEmpty()) {
            // Only positive timestamps become dates, so the "0" written for a missing date leaves
            // the field null.
            long dateLongBanned = Long.parseLong(dateBanned);
            if (dateLongBanned > 0L) {
                config.setBannedTime(new Date(dateLongBanned));
            }
        }

        String editImageBlocked = controller.getConfig("img_blocked");
        if (editImageBlocked.isEmpty()) {
            controller.insert("img_blocked", "false");
            editImageBlocked = "false";
        }
        config.setEditImageBlocked(Boolean.parseBoolean(editImageBlocked));

        String dateBlockedImg = controller.getConfig("img_blocked_time");
        if (!dateBlockedImg.isEmpty()) {
            long dateLongBlocked = Long.parseLong(dateBlockedImg);
            if (dateLongBlocked > 0L) {
                config.setEditImageBlockedTime(new Date(dateLongBlocked));
            }
        }

        String sexoSearch = controller.getConfig("sexo_search");
        if (sexoSearch.isEmpty()) {
            controller.insert("sexo_search", "O");
            sexoSearch = "O";
        }
        config.setGenderSearch(sexoSearch);

        // Ads are off only for the exact text "true"; any other stored value means ads are shown.
        config.setNoAds("true".equals(controller.getConfig("no_ads")));
        config.setOrderId(controller.getConfig("no_ads_order_id"));

        config.setToken(controller.getConfig("token"));
        config.setImageMd5(controller.getConfig("image_md5"));
        config.setLoginMethod(controller.getConfig("login"));

        String appVersion = controller.getConfig("app_version");
        if (appVersion.isEmpty()) {
            config.setVersionCode(0L);
        } else {
            config.setVersionCode(Long.parseLong(appVersion));
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // With no stored preference discovery defaults to true, so hideMe defaults to false.
        config.setHideMe(!preferences.getBoolean("prefDiscoveryMe", true));

        return config;
    }

    /**
     * Valida se a edicao de imagem esta bloqueada e remove o bloqueio se o prazo passou
     */
    public boolean verifyEditImageBlocked() {
        // Returns true only while the cached user is blocked with a block time still in the
        // future. An expired block is cleared and published through update and gives false, for
        // example a block until 10:00 checked at 10:05. A block with no time also gives false and
        // stays set.
        try {
            if (user != null && user.getUserConfig() != null && user.getUserConfig().isEditImageBlocked()) {

                if (user.getUserConfig().getEditImageBlockedTime() != null) {
                    Date dateBlock = user.getUserConfig().getEditImageBlockedTime();

                    if (new Date().after(dateBlock)) {
                        // caso ja tenha passado o tempo de bloqueio
                        user.getUserConfig().setEditImageBlocked(false);
                        update(user);
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
        return false;
    }

    public void verifyAppBannedOrBlocked() {


        try {
            // Needs a cached user with a config and an id. An image block alone still reaches
            // verifyAppBanned, but that posts only for banned users, so only a ban posts
            // BannedEvent.
            if (user != null && user.getUserConfig() != null && !AppUtils.isEmpty(user.getId()) && (user.getUserConfig().isBanned() || user.getUserConfig().isEditImageBlocked())) {

                verifyAppBanned(true);

            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Valida se o usuario esta banido e, se pedido, publica o evento de banimento
     */
    public boolean verifyAppBanned(boolean eventCall) {


        // Returns true whenever the cached user is banned and posts BannedEvent only when
        // eventCall is true; unlike profileBanned it reads the cached user, not settings.
        try {
            Log.d(TAG, "verifyAppBanned");
            if (user != null && user.getUserConfig() != null
                    && user.getUserConfig().isBanned()) {

                if (eventCall) {
                    EventBus.getDefault().post(new BannedEvent(user.getUserConfig().isBanned()));
                }
                return true;

            }


        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Stamps the profile and saves it before publishing, so settings already hold the new values
     * when listeners receive UpdateMeEvent. A null user is ignored.
     */
    public void update(final User user) {

        try {
            Log.d(TAG, "update user");

            if (user != null) {

                // A profile without an id takes getUserId so the published JSON always carries an
                // id.
                if (AppUtils.isEmpty(user.getId())) {
                    user.setId(getUserId());
                }

                user.getUserConfig().setLastUpdate(new Date());
                user.getUserConfig().setToken(FirebaseInstanceId.getInstance().getToken());
                user.getUserConfig().setVersionCode(AppConstants.VERSION);

                // Locale fields are filled from the device only when the language ISO is empty, so
                // a user's stored language is kept.
                if (AppUtils.isEmpty(user.getUserDetail().getLanguageISO())) {
                    user.getUserDetail().setLanguage(Locale.getDefault().getDisplayLanguage());
                    user.getUserDetail().setLanguageISO(Locale.getDefault().toString());
                    user.getUserDetail().setCountry(Locale.getDefault().getCountry());
                }

                updateLocalUser(user);

                // Written as "true" on every update; nothing in this class resets it.
                ConfigController.getInstance().insert("PENDING_UPDATE_PROFILE", "true");

                // Online state is set after the local save and only affects the published JSON,
                // because updateLocalDetail does not store it.
                user.getUserDetail().setOnline(AppUtils.userOnline());

                publishUpdate(user);

                EventBus.getDefault().post(new UpdateMeEvent());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }


    }

    /**
     * Serializes the whole user, config included, and posts it for the socket layer to send.
     */
    public void publishUpdate(final User user) {
        try {

            EventBus.getDefault().post(new UpdateProfileSocketEvent(AppUtils.gson().toJson(user)));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            Crashlytics.logException(e);
        }

    }

    /**
     * Stores and publishes a new push token only when stored detail exists and a profile is
     * cached; unlike update it leaves lastUpdate and the version as they are.
     */
    public void updateToken(String token) {
        try {
            if (haveLocalDetail() && user != null) {
                ConfigController config = ConfigController.getInstance();
                config.insert("token", token);
                user.getUserConfig().setToken(token);
                publishUpdate(user);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Cached after the first non-empty answer from FirebaseController, with "password" reported as
     * "anonymous"; an empty answer is asked for again on the next call.
     */
    public String getLoginMethod() {
        if (AppUtils.isEmpty(loginMethod)) {
            loginMethod = FirebaseController.getInstance().getLoginMethod();
            if ("password".equals(loginMethod)) {
                loginMethod = "anonymous";
            }
        }
        return loginMethod;
    }

    /**
     * Clears the caches and both id settings, so the next getUserId falls through to
     * AppUtils.getDeviceId.
     */
    public void resetUserId() {
        user = null;
        userId = null;
        loginMethod = null;

        ConfigController.getInstance().insert("temp_device_id", "");
        ConfigController.getInstance().insert("device_id", "");
    }

    /**
     * Resolves the id in order temp_device_id, device_id, then AppUtils.getDeviceId, and caches
     * it. For example, an empty temp_device_id and a device_id of "x1" give "x1", which is then
     * returned even if device_id changes later.
     */
    public String getUserId() {

        if (AppUtils.isEmpty(userId)) {
            userId = ConfigController.getInstance().getConfig("temp_device_id");

            if (AppUtils.isEmpty(userId)) {
                userId = ConfigController.getInstance().getConfig("device_id");

                if (AppUtils.isEmpty(userId)) {
                    userId = AppUtils.getDeviceId();
                }
            }
        }

        return userId;
    }

    /**
     * Reads the image list stored under "images_temp"; JSON that fails to parse is cleared, and a
     * missing or failing value returns a new empty list.
     */
    public List<ImageGallery> getImagesPendingUpload() {

        String imgProfile = ConfigController.getInstance().getConfig("images_temp");
        if (!AppUtils.isEmpty(imgProfile)) {
            try {
                Type imgsType = new TypeToken<ArrayList<ImageGallery>>() {
                }.getType();
                return AppUtils.gson().fromJson(imgProfile, imgsType);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);

                ConfigController.getInstance().insert("images_temp", "");
            }
        }

        return new ArrayList<>(0);
    }

}
