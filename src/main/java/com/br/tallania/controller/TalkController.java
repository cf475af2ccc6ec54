/*
 * Keeps the locally stored talks in step with a socket server and tells the UI about every change
 * through EventBus. Outgoing changes (join, leave, favorite update, sync request) are first saved
 * as Sync records through SyncDao and then announced as socket events. syncPendingLocal later
 * replays every stored TALK or SYNC_TALK record and deletes each one once the server acknowledges
 * it. Talk lists that come back from a sync request go through sync(String) into sync(TalkChat),
 * which inserts, updates or deletes local rows. A single-thread executor runs replay, user deletes
 * and mark-read, while the other methods run on the caller's thread.
 */
package com.br.tallania.controller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.Sync;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.entity.type.SyncType;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.socket.SocketInterface;
import com.br.tallania.socket.events.JoinTalkSocketEvent;
import com.br.tallania.socket.events.LeaveTalkSocketEvent;
import com.br.tallania.socket.events.RequestSyncTalksSocketEvent;
import com.br.tallania.socket.events.UpdateTalkSocketEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.SerialUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide controller reached through getInstance; it holds no talk state of its own, since
 * every read goes back to TalkDao.
 */
public class TalkController {

    private static final String TAG = "TalkController";

    /**
     * Tasks given to this executor run one at a time in submission order, so a replay, a delete
     * and a mark-read never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Page size passed as the limit to listFromDatabase by list.
     */
    private static final int CACHE_LOAD_LIMIT = 20;
    private static TalkController instance;

    private TalkController(){

    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static TalkController getInstance(){
        if(instance == null){
            instance = new TalkController();
        }
        return instance;
    }

    public TalkChat getTalk(String idTalk) {
        return TalkDao.getInstance().get(idTalk);
    }

    public TalkChat getTalkByProfile(String idProfile) {
        return TalkDao.getInstance().getByProfile(idProfile);
    }

    /**
     * True only when a talk with this server id is stored locally.
     */
    public boolean talkingTo(String idTalk) {
        TalkChat talk = TalkDao.getInstance().get(idTalk);
        return talk != null;
    }

    public boolean talkingToIdProfile(String idProfile) {
        TalkChat talk = TalkDao.getInstance().getByProfile(idProfile);
        return talk != null;
    }

    /**
     * Replays queued Sync records of both talk types on the executor and returns at once; a
     * failure on one record is logged and the loop moves on to the next.
     */
    public void syncPendingLocal(SocketInterface socketInterface) {
        try {
            executor.execute(() -> {
                try {
                    List<Sync> syncs = SyncDao.getInstance().load(SyncType.TALK, SyncType.SYNC_TALK);
                    for (Sync sync : syncs) {
                        try {
                            // The record's emit name is the socket event and its value goes out as
                            // a one-element string array; the callback receives the server's
                            // acknowledgement arguments.
                            socketInterface.getSocket().emit(sync.getEmit(), new String[]{sync.getValue()}, args -> {
                                try {
                                    // For a sync request, each String argument is read as a JSON
                                    // list of talks and merged, and the record is removed by its
                                    // idServer; if no String argument arrives, the record stays
                                    // and is sent again on the next replay.
                                    if (sync.getType().equals(SyncType.SYNC_TALK)) {
                                        for (Object arg : args) {
                                            if (arg instanceof String) {
                                                sync((String) arg);
                                                SyncDao.getInstance().delete(sync.getIdServer());
                                            }
                                        }
                                    } else {
                                        // Other record types leave it to SyncDao to decide from
                                        // the acknowledgement arguments whether the record is
                                        // removed.
                                        SyncDao.getInstance().delete(sync, args);
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                            });
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            });

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Queues a request for the server's talk list, with the current user id as the payload and a
     * random UUID as idServer so that the acknowledgement handler can delete this exact record.
     */
    public void requestSync() {
        try {
            Sync sync = new Sync();
            sync.setEmit("sync talk");
            sync.setValue(UserController.getInstance().getUserId());
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setType(SyncType.SYNC_TALK);
            SyncDao.getInstance().insert(sync);
            EventBus.getDefault().post(new RequestSyncTalksSocketEvent(sync));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Parses a JSON array into TalkChat objects with a Gson TypeToken and merges them in order; a
     * parse failure is logged and the whole list is skipped, while a failure on one talk is caught
     * inside sync(TalkChat) and the loop continues.
     */
    public void sync(String value) {
        try {
            Log.d(TAG, "sync talks");
            Type listType = new TypeToken<ArrayList<TalkChat>>() {
            }.getType();
            List<TalkChat> talks = AppUtils.gson().fromJson(value, listType);
            for (int i = 0; i < talks.size(); i++) {
                TalkChat talk = talks.get(i);
                sync(talk);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void sync(TalkChat talk) {
        try {
            //Update last sync date
            MessageController.getInstance().updateLastSyncReceiveDate(talk.getLastUpdate());

            // Talks the server reports as deleted are removed with sendLeave off, so no "leave
            // talk" record is queued for them.
            if (talk.isDeleted()) {
                deleteTalk(talk, false);
            } else {

                // Profile fields of an incoming talk are replaced with fixed values (age 18,
                // gender "H", empty images, the anonymous nick) and its status is set to
                // OTHER_VISUALIZED before it is stored.
                talk.setAge(18L);
                talk.setGender("H");
                talk.setImageProfile("");
                talk.setImageProfileThumb("");
                talk.setNick(MyApplication.getAppContext().getString(R.string.anonymous));
                talk.setStatus(StatusType.OTHER_VISUALIZED);

                // A talk without a server id is ignored entirely.
                if (!AppUtils.isEmpty(talk.getIdServer())) {

                    TalkChat oldTalk = getTalk(talk.getIdServer());
                    if (talk.isDeleted()) {
                        if (oldTalk != null) {
                            deleteTalk(oldTalk);
                        }
                    } else {
                        // An unknown talk is inserted, announced, and its profile subscribed.
                        if (oldTalk == null) {
                            TalkDao.getInstance().insert(talk);
                            EventBus.getDefault().post(new TalkAddedEvent(talk));
                            UserController.getInstance().subscribeProfile(talk.getIdProfile());
                        } else {
                            // For a stored talk that already has a server id, only the favorite
                            // flag is brought in line; no other incoming field is written.
                            if (!AppUtils.isEmpty(oldTalk.getIdServer())) {
                                if (oldTalk.isFavorite() != talk.isFavorite()) {
                                    TalkDao.getInstance().updateFavorite(talk.getIdServer(), talk.isFavorite());
                                }
                            } else {
                                // When the stored row has no server id, the favorite flag is
                                // reconciled and the server id is copied to it, with the row
                                // looked up by profile id.
                                if (oldTalk.isFavorite() != talk.isFavorite()) {
                                    TalkDao.getInstance().updateFavorite(talk.getIdServer(), talk.isFavorite());
                                }
                                oldTalk.setIdServer(talk.getIdServer());
                                TalkDao.getInstance().updateIdServer(talk.getIdProfile(), talk.getIdServer());
                            }
                        }
                        // The event carries the stored object, which holds the server id set
                        // above, but its favorite field is not changed in memory.
                        if (oldTalk != null) {
                            EventBus.getDefault().post(new TalkUpdatedEvent(oldTalk));
                        }
                        // Runs for both new and existing talks, pointing that profile's messages
                        // at the server talk id.
                        MessageDao.getInstance().updateIdTalkServer(talk.getIdProfile(), talk.getIdServer());
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * An id above zero means the row is already stored, so its details are updated instead of
     * being inserted a second time; in both cases joinTalk then runs after the DAO write.
     */
    public void insert(TalkChat talk) {
        try {
            if (talk.getId() > 0) {
                TalkDao.getInstance().updateDetail(talk);
                EventBus.getDefault().post(new TalkUpdatedEvent(talk));
            } else {
                TalkDao.getInstance().insert(talk);
                EventBus.getDefault().post(new TalkAddedEvent(talk));
            }
            joinTalk(talk);
            UserController.getInstance().subscribeProfile(talk.getIdProfile());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Gives the talk a server id from generateUid and stamps the current user as sender before
     * serializing, so the queued "join talk" payload carries both; syncPendingLocal resends it
     * until it is acknowledged.
     */
    public void joinTalk(TalkChat talk) {
        try {
            talk.setIdServer(talk.generateUid());
            talk.setIdProfileFrom(UserController.getInstance().getUserId());
            Sync sync = new Sync();
            sync.setType(SyncType.TALK);
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setValue(AppUtils.gson().toJson(talk));
            sync.setEmit("join talk");
            SyncDao.getInstance().insert(sync);
            EventBus.getDefault().post(new JoinTalkSocketEvent(sync));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public UnreadCount talksUnreadCount() {
        return TalkDao.getInstance().getUnreadCount();
    }

    public List<TalkChat> list(boolean favorite, int offset) {
        // Loads one page of up to 20 talks, starting at offset.
        List<TalkChat> talks = TalkDao.getInstance().listFromDatabase(favorite, CACHE_LOAD_LIMIT, offset);

        List<TalkChat> list = new ArrayList<>();

        try {
            // Walks the page backwards, so the result is in reverse of the DAO's order; an entry
            // whose clone fails is logged and left out, so the page can hold fewer items than were
            // loaded.
            for (int i = talks.size() - 1; i >= 0; i--) {
                try {
                    TalkChat clone = SerialUtils.cloneObject(talks.get(i));
                    list.add(clone);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return list;
    }

    /**
     * Only the first cached talk whose thumbnail matches, ignoring case, has both images cleared
     * and saved; a null imageThumb matches nothing.
     */
    public void removeTalkImage(String imageThumb) {
        List<TalkChat> talks = TalkDao.getInstance().talksCached();
        for (TalkChat talk : talks) {
            if (talk.getImageProfileThumb() != null && imageThumb != null
                    && talk.getImageProfileThumb().equalsIgnoreCase(imageThumb)) {
                talk.setImageProfile("");
                talk.setImageProfileThumb("");
                TalkDao.getInstance().updateDetail(talk);
                EventBus.getDefault().post(new TalkUpdatedEvent(talk));
                break;
            }
        }
    }

    /**
     * Copies the profile's image, age, nick, gender, evaluation flag and images onto the talk for
     * that profile; when there is no such talk, nothing happens.
     */
    public void changeProfileListener(String idProfile, UserDetail userProfile) {
        try {
            TalkChat chat = TalkDao.getInstance().getByProfile(idProfile);
            if (chat != null) {
                chat.setImageProfile(userProfile.getImgProfile());
                chat.setImageProfileThumb(userProfile.getImgProfileThumb());
                chat.setAge(userProfile.getAge());
                chat.setNick(userProfile.getNick());
                chat.setGender(userProfile.getGender());
                chat.setNeedEval(userProfile.isNeedEval());
                chat.setImages(userProfile.getImages());
                TalkDao.getInstance().updateDetail(chat);
                EventBus.getDefault().post(new TalkUpdatedEvent(chat));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs on the executor, so the caller returns before the talk is gone.
     */
    public void delete(TalkChat talk) {
        executor.execute(() -> deleteTalk(talk));
    }

    private void deleteTalk(TalkChat talk) {
        deleteTalk(talk, true);
    }

    /**
     * Messages are cleaned first, then the row is deleted and the profile unsubscribed; the sender
     * is stamped before serializing so the "leave talk" payload names the current user.
     */
    private void deleteTalk(TalkChat talk, boolean sendLeave) {
        try {
            MessageController.getInstance().cleanChat(talk.getIdServer());
            TalkDao.getInstance().delete(talk.getIdServer());
            UserController.getInstance().unsubscribeProfile(talk.getIdProfile());
            talk.setIdProfileFrom(UserController.getInstance().getUserId());

            if (sendLeave) {
                Sync sync = new Sync();
                sync.setType(SyncType.TALK);
                sync.setIdServer(UUID.randomUUID().toString());
                sync.setValue(AppUtils.gson().toJson(talk));
                sync.setEmit("leave talk");
                SyncDao.getInstance().insert(sync);
                EventBus.getDefault().post(new LeaveTalkSocketEvent(sync));
            }

            // Posted whether or not a leave was queued, but skipped when an earlier step throws.
            EventBus.getDefault().post(new TalkDeletedEvent(talk));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void deleteOldTalks() {
        try {
            //Delete talks older than the configured number of days
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            // The preference is stored as a string with a default of "7"; text that is not a
            // number throws, the exception is logged, and nothing is deleted. With 7 days, the
            // cutoff is now minus 604,800,000 ms.
            int days = Integer.parseInt(sharedPreferences.getString("prefTalkClean", "7"));
            Date dateBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
            List<TalkChat> talks = TalkDao.getInstance().listFromDatabaseClean(dateBefore.getTime());
            for (TalkChat talkChat : talks) {
                // Each talk goes through deleteTalk with sendLeave on, so every old talk also
                // queues a "leave talk". This runs on the caller's thread, not the executor.
                deleteTalk(talkChat);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Clears the stored last message without flagging it as new, then reloads the talk to announce
     * it; an unknown id posts nothing.
     */
    public void removeLastMessage(String idTalk) {
        try {
            TalkDao.getInstance().updateLastMessage(null, idTalk, false);
            TalkChat talk = TalkDao.getInstance().get(idTalk);
            if (talk != null) {
                EventBus.getDefault().post(new TalkUpdatedEvent(talk));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * Saves the flag first, then reloads the talk so the queued "update talk" payload holds the
     * new value; if the talk can't be found, neither a sync record nor an event is produced.
     */
    public void updateFavorite(String idTalk, boolean favorite) {
        try {
            TalkDao.getInstance().updateFavorite(idTalk, favorite);
            TalkChat talk = TalkDao.getInstance().get(idTalk);

            if (talk != null) {
                talk.setIdProfileFrom(UserController.getInstance().getUserId());

                Sync sync = new Sync();
                sync.setType(SyncType.TALK);
                sync.setIdServer(UUID.randomUUID().toString());
                sync.setValue(AppUtils.gson().toJson(talk));
                sync.setEmit("update talk");
                SyncDao.getInstance().insert(sync);
                EventBus.getDefault().post(new UpdateTalkSocketEvent(sync));

                EventBus.getDefault().post(new TalkUpdatedEvent(talk));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A null message does nothing; the event carries the talk as reloaded after the update.
     */
    public void updateLastMessage(MessageChat message, boolean needNew) {
        if (message != null) {
            try {
                TalkDao.getInstance().updateLastMessage(message, message.getIdTalk(), needNew);
                EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(message.getIdTalk())));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Runs on the executor and acts only when the talk has unread messages. Every message that is
     * not mine, not yet OTHER_VISUALIZED and has a talk id goes to updateReceivedMessage, after
     * which the unread counter is reset and the reloaded talk is announced.
     */
    public void markRead(String idTalk) {
        executor.execute(() -> {
            try {
                TalkChat talk = TalkDao.getInstance().get(idTalk);
                if (talk != null && talk.getNews() > 0) {
                    Log.d(TAG, "marcar lida");
                    List<MessageChat> messages = MessageController.getInstance().list(idTalk);
                    for (int i = 0; i < messages.size(); i++) {
                        MessageChat message = messages.get(i);
                        if (!message.isMine()
                                && !message.getStatus().equals(StatusType.OTHER_VISUALIZED)
                                && !AppUtils.isEmpty(message.getIdTalk())) {
                            MessageController.getInstance().updateReceivedMessage(message);
                        }
                    }
                    TalkDao.getInstance().resetNews(idTalk);
                    EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(idTalk)));
                } else {
                    Log.d(TAG, "nada para atualizar");
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        });
    }

}
