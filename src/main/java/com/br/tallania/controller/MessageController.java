/*
 * Turns chat messages that arrive as JSON from a socket server into stored messages, talk updates
 * and EventBus events, and queues outgoing messages and status receipts as Sync records that are
 * emitted later. Incoming data flows through receive or sync into received, which stores or
 * updates the message and then, for messages from others, calls updateReceivedMessage and publish
 * to send a status receipt back. Two in-memory dates, lastReceived and lastSend, mirror config
 * entries; received advances them and getLastSyncDate reads them to build the next incremental
 * sync request. A single-thread executor runs socket acknowledgement work one task at a time.
 */
package com.br.tallania.controller;

import android.Manifest;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.ChatActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.dao.MessageDao;
import com.br.tallania.dao.SyncDao;
import com.br.tallania.entity.LastSyncDate;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.Sync;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.entity.type.SyncType;
import com.br.tallania.events.MessageAddedEvent;
import com.br.tallania.events.MessageDeletedEvent;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.socket.SocketInterface;
import com.br.tallania.socket.events.CleanChatSocketEvent;
import com.br.tallania.socket.events.PublishMessageSocketEvent;
import com.br.tallania.task.DownloadImagesV2Task;
import com.br.tallania.task.DownloadManager;
import com.br.tallania.task.UploadAudioMessageV2Task;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.GsonUTCDateAdapter;
import com.br.tallania.util.NotificationChat;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Reached only through getInstance; its instance fields (the executor and the two sync dates) are
 * shared by every caller.
 */
public class MessageController {

    private static final String TAG ="MessageController";

    /**
     * Socket acknowledgement callbacks and download completion hand their work to this executor,
     * so the DAO writes and event posts they trigger run one at a time, in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private static MessageController instance;
    private MessageController(){ }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MessageController getInstance(){
        if(instance==null){
            instance = new MessageController();
        }
        return instance;
    }

    /**
     * Same as receive(data, true), so the message's date also advances the stored sync markers.
     */
    public void receive(String data){
        receive(data,true);
    }

    /**
     * Parses the JSON into a MessageChat and marks it as mine when its sender id matches the
     * current user id, ignoring case. A parse error or a missing sender id is logged and the
     * message is dropped.
     */
    public void receive(String data,boolean controlSync){
        try {
            MessageChat message = AppUtils.gson().fromJson(data, MessageChat.class);
            message.setMine(message.getIdProfileFrom().equalsIgnoreCase(UserController.getInstance().getUserId()));
            received(message,controlSync);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Re-emits every pending Sync of type MESSAGE or MESSAGE_UI, using the record's emit name as
     * event and its JSON value as the only argument. When the server acknowledges, the record is
     * passed to SyncDao.delete together with the ack arguments, and MESSAGE_UI records also get
     * their message status written and an update event posted.
     */
    public void syncPendingLocal(SocketInterface socketInterface){
        try {
            executor.execute(()->{
                try {
                    List<Sync> syncs = SyncDao.getInstance().load(SyncType.MESSAGE, SyncType.MESSAGE_UI);
                    for (Sync sync : syncs) {
                        // Each emit is queued as its own task, so all emits start after the
                        // loading task ends and run one after another.
                        executor.execute(()->{
                            try {
                                socketInterface.getSocket().emit(sync.getEmit(), new String[]{sync.getValue()}, args -> {
                                    // The ack arrives on the socket library's thread; the
                                    // follow-up work is moved onto the shared executor.
                                    executor.execute(() -> {
                                        try {
                                            SyncDao.getInstance().delete(sync, args);
                                            if (sync.getType().equals(SyncType.MESSAGE_UI)) {
                                                for (Object arg : args) {
                                                    if (arg instanceof String) {
                                                        // The message comes from the stored Sync value, not
                                                        // from the ack; the ack string is read only to get
                                                        // the server's date sent.
                                                        MessageChat message = AppUtils.gson().fromJson(sync.getValue(), MessageChat.class);
                                                        message.setMine(message.getIdProfileFrom().equalsIgnoreCase(UserController.getInstance().getUserId()));
                                                        // Own messages become SENT once acknowledged; for
                                                        // receipts about others' messages (queued by
                                                        // updateReceivedMessage) the status stored in the
                                                        // Sync value is written back unchanged.
                                                        if (message.isMine()) {
                                                            message.setStatus(StatusType.SENT);
                                                            MessageChat response = AppUtils.gson().fromJson((String) arg, MessageChat.class);
                                                            updateLastSyncSendDate(response.getDateSent());
                                                        }
                                                        MessageDao.getInstance().modifyStatus(message.getIdServer(), message.getIdTalk(), message.getStatus());
                                                        EventBus.getDefault().post(new MessageUpdatedEvent(message));
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            Log.e(TAG,e.getLocalizedMessage(),e);
                                            Crashlytics.logException(e);
                                        }
                                    });
                                });
                            }catch (Exception e){
                                Log.e(TAG,e.getLocalizedMessage(),e);
                                Crashlytics.logException(e);
                            }
                        });
                    }
                }catch (Exception e){
                    Log.e(TAG,e.getLocalizedMessage(),e);
                    Crashlytics.logException(e);
                }
            });
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Asks the server for changes after the stored markers. Anonymous logins send only "sync
     * message increment"; other logins first send "sync talk increment" and send the message
     * request from inside its ack, so the two requests never overlap.
     */
    public void sync(SocketInterface socketInterface){
        try {
            // Markers missing from config fall back to the current time, so the request carries
            // now for those dates.
            LastSyncDate lastSyncDate = getLastSyncDate();
            String idProfile =UserController.getInstance().getUserId();
            lastSyncDate.setUid(idProfile);
            if ("anonymous".equals(UserController.getInstance().getLoginMethod())) {
                socketInterface.getSocket().emit("sync message increment",new String[]{AppUtils.gson().toJson(lastSyncDate)},args -> {
                    executor.execute(() -> {
                        for (Object arg : args) {
                            if(arg instanceof String){
                                try {
                                    Type type = new TypeToken<ArrayList<MessageChat>>() {
                                    }.getType();
                                    List<MessageChat> messages = AppUtils.gson().fromJson((String) arg, type);
                                    // Walks the list from its last element to its first; with
                                    // three messages received is called for indices 2, 1, then 0.
                                    for (int i = messages.size(); i > 0; i--) {
                                        MessageChat message = messages.get(i - 1);
                                        message.setMine(idProfile.equals(message.getIdProfileFrom()));
                                        received(message, true);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getLocalizedMessage(), e);
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    });
                });
            }else{
                socketInterface.getSocket().emit("sync talk increment", new String[]{AppUtils.gson().toJson(lastSyncDate)}, args -> {
                    // Both requests serialise the same lastSyncDate object, so they carry the same
                    // dates even if received advances the markers in between.
                    socketInterface.getSocket().emit("sync message increment",new String[]{AppUtils.gson().toJson(lastSyncDate)},args2 -> {
                        executor.execute(() -> {
                            for (Object arg : args2) {
                                if(arg instanceof String){
                                    try {
                                        Type type = new TypeToken<ArrayList<MessageChat>>() {
                                        }.getType();
                                        List<MessageChat> messages = AppUtils.gson().fromJson((String) arg, type);
                                        for (int i = messages.size(); i > 0; i--) {
                                            MessageChat message = messages.get(i - 1);
                                            message.setMine(idProfile.equals(message.getIdProfileFrom()));
                                            received(message, true);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getLocalizedMessage(), e);
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                            // Talk payloads from the first ack are handed to TalkController only
                            // after all messages from the second ack have been processed.
                            for (Object arg : args) {
                                if(arg instanceof String){
                                    TalkController.getInstance().sync((String) arg);
                                }
                            }
                        });
                    });
                });
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * In-memory copies of the two sync markers; null until read from config or first advanced, and
     * compared against before any config write.
     */
    private Date lastReceived = null;
    private Date lastSend = null;

    /**
     * Drops messages where the current user is neither sender nor recipient. With controlSync, the
     * message's date sent advances the send marker for own messages and the receive marker for
     * others, even for deleted messages, which are otherwise ignored. Own messages take a
     * status-update path; others are inserted as new incoming messages.
     */
    private void received(MessageChat message,boolean controlSync){
        try {
            if (!(message.getIdProfileFrom().equals(UserController.getInstance().getUserId()) || message.getIdProfile().equals(UserController.getInstance().getUserId()))) {
                return;
            }
            if (controlSync) {
                if (message.isMine()) {
                    updateLastSyncSendDate(message.getDateSent());
                } else {
                    updateLastSyncReceiveDate(message.getDateSent());
                }
            }

            if (!message.isDeleted()) {
                if (message.isMine()) {
                    // With read receipts turned off (preference defaults to on), a seen status on
                    // an own message is kept locally as OTHER_RECEIVED.
                    if (message.getStatus() != null && message.getStatus().equals(StatusType.OTHER_VISUALIZED) && (!PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefReadReceipts", true))) {
                        message.setStatus(StatusType.OTHER_RECEIVED);
                    }
                    // The insert happens only for own messages not yet stored; the status write
                    // below runs in both cases.
                    if (!MessageDao.getInstance().isDuplicated(message)) {
                        message.setId(MessageDao.getInstance().insert(message));
                        TalkController.getInstance().updateLastMessage(message, false);
                    }
                    MessageDao.getInstance().modifyStatus(message.getIdServer(), message.getIdTalk(), message.getStatus());
                    TalkChat talk = TalkController.getInstance().getTalk(message.getIdTalk());
                    // The talk's cached last message is updated only when it is this same message
                    // and the new status value is not lower; for example a cached value of 3 and
                    // an incoming value of 2 leave 3 in place.
                    if (talk != null && talk.getLastMessage() != null && !AppUtils.isEmpty(talk.getLastMessage().getIdServer()) && (talk.getLastMessage().getIdServer().equalsIgnoreCase(message.getIdServer()))) {
                        MessageChat last = talk.getLastMessage();
                        if(last.getStatus().getValue()<=message.getStatus().getValue()) {
                            last.setStatus(message.getStatus());
                            TalkController.getInstance().updateLastMessage(last, false);
                        }
                    }
                    EventBus.getDefault().post(new MessageUpdatedEvent(message));
                } else {
                    // Messages from a blocked sender return before the try block, so its finally
                    // does not run and no receipt is published.
                    if (BlockProfileController.getInstance().verifyBlocked(message.getIdProfileFrom())) return;
                    try {
                        if (!MessageDao.getInstance().isDuplicated(message)) {
                            message.setId(MessageDao.getInstance().insert(message));
                            // Notifies when the message is SENT or SEND, unless this talk is the
                            // open chat and the user is online; an open chat with the user online
                            // gives false.
                            boolean notify = !(ChatActivity.CHAT_OPENED_ID.equals(message.getIdTalk()) && AppUtils.userOnline()) && (message.getStatus().equals(StatusType.SENT) || message.getStatus().equals(StatusType.SEND));
                            // A message in a talk the user is not yet in creates a placeholder
                            // talk with the anonymous nick, fixed age and gender and empty images,
                            // then stores and joins it.
                            if (!TalkController.getInstance().talkingTo(message.getIdTalk())) {
                                TalkChat talk = new TalkChat();
                                talk.setAge(18L);
                                talk.setFavorite(false);
                                talk.setGender("M");
                                talk.setIdServer(message.getIdTalk());
                                talk.setIdProfile(message.getIdProfileFrom());
                                talk.setImageProfileThumb("");
                                talk.setImageProfile("");
                                talk.setNick(MyApplication.getAppContext().getResources().getString(R.string.anonymous));
                                talk.setLastUpdate(message.getUpdated());
                                talk.setLastMessageId(message.getId());
                                talk.setLastMessage(message);
                                TalkController.getInstance().insert(talk);
                                TalkController.getInstance().joinTalk(talk);
                            }
                            TalkController.getInstance().updateLastMessage(message, notify);
                            EventBus.getDefault().post(new MessageAddedEvent(message));

                            // A system notification is shown only when notify is set and
                            // MainActivity is not running.
                            if (notify && !MainActivity.running) {
                                NotificationChat.showMessageNotification();
                            }
                            if(message.getType().equals(MessageType.AUDIO)){
                                // Without both storage permissions the audio is not fetched; it is
                                // marked finished and SENT while its url stays as received.
                                if(EasyPermissions.hasPermissions(MyApplication.getAppContext(),Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    message.setStarted(true);
                                    downloadAudio(message);
                                }else{
                                    message.setFinished(true);
                                    message.setStarted(false);
                                    message.setFailed(false);
                                    message.setStatus(StatusType.SENT);
                                    MessageDao.getInstance().modifyStatus(message.getIdServer(),message.getIdTalk(),StatusType.SENT);
                                    EventBus.getDefault().post(new MessageUpdatedEvent(message));
                                }
                            }else if(message.getType().equals(MessageType.IMAGE) && PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefDownload", false)) {
                                DownloadImagesV2Task.startDownload(message);
                            }
                        }
                    }finally {
                        updateReceivedMessage(message);
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads both markers from config as UTC strings; an empty value or a parse error leaves the
     * in-memory date as it was, and a still-null date becomes now in the result.
     */
    private LastSyncDate getLastSyncDate(){
        try {
            String val = ConfigController.getInstance().getConfig("last_sync_msg");
            if (!AppUtils.isEmpty(val)) {
                lastReceived = GsonUTCDateAdapter.getUTCFormat().parse(val);
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
        try {
            String val = ConfigController.getInstance().getConfig("last_sync_send_msg");
            if (!AppUtils.isEmpty(val)) {
                lastSend = GsonUTCDateAdapter.getUTCFormat().parse(val);
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
        // The constructor takes the send date first and the receive date second.
        return new LastSyncDate(lastSend!=null?lastSend:new Date(),lastReceived!=null?lastReceived:new Date());
    }

    /**
     * Moves the receive marker forward only: it writes when no marker exists or the stored one is
     * strictly earlier. With a stored 10:00, an incoming 09:59 is ignored and 10:01 is saved to
     * config and memory.
     */
    public void updateLastSyncReceiveDate(Date lastSync){
        try {
            if (lastReceived == null || lastReceived.before(lastSync)) {
                ConfigController.getInstance().insert("last_sync_msg", GsonUTCDateAdapter.getUTCFormat().format(lastSync));
                lastReceived = lastSync;
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Same forward-only rule as the receive marker, applied to the send marker and its own config
     * key.
     */
    public void updateLastSyncSendDate(Date lastSync){
        try {
            if (lastSend == null || lastSend.before(lastSync)) {
                ConfigController.getInstance().insert("last_sync_send_msg", GsonUTCDateAdapter.getUTCFormat().format(lastSync));
                lastSend = lastSync;
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Delegates to MessageDao with the given limit.
     */
    public List<MessageChat> lastUnreadMessages(int limit){
        return MessageDao.getInstance().lastUnreadMessages(limit);
    }

    /**
     * Does nothing until the user has local details. Online, the target is OTHER_VISUALIZED when
     * this talk's chat is open and OTHER_RECEIVED otherwise; offline it is OTHER_RECEIVED. A
     * message already OTHER_VISUALIZED never moves back. The status is always written to the DAO,
     * but a receipt is published only when it changed.
     */
    public void updateReceivedMessage(MessageChat message){
        try {
            if (UserController.getInstance().haveLocalDetail()) {
                boolean changed = false;
                if (AppUtils.userOnline()) {
                    StatusType status = null;
                    if (ChatActivity.CHAT_OPENED_ID.equals(message.getIdTalk())) {
                        status = StatusType.OTHER_VISUALIZED;
                    } else {
                        status = StatusType.OTHER_RECEIVED;
                    }
                    // Example: a SENT message in the open chat becomes OTHER_VISUALIZED and is
                    // published; an OTHER_VISUALIZED message with the chat closed stays as it is
                    // and nothing is published.
                    if (!message.getStatus().equals(status) && !message.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                        message.setStatus(status);
                        changed = true;
                    }
                } else {
                    if (!message.getStatus().equals(StatusType.OTHER_VISUALIZED) && !message.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                        changed = true;
                        message.setStatus(StatusType.OTHER_RECEIVED);
                    }
                }
                MessageDao.getInstance().modifyStatus(message.getIdServer(), message.getIdTalk(), message.getStatus());
                if (changed) {
                    if (message.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                        // With read receipts off, the seen status is still stored locally but a
                        // copy marked OTHER_RECEIVED is what gets sent.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("prefReadReceipts", true)) {
                            publish(message);
                        } else {
                            MessageChat copy = new MessageChat(message);
                            copy.setStatus(StatusType.OTHER_RECEIVED);
                            publish(copy);
                        }
                    } else {
                        publish(message);
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Addresses the payload to the other party: the recipient for own messages, the sender for
     * incoming ones. It stamps updated with now, sets pendingBy to the talk's profile when the
     * talk is known, stores the result as a MESSAGE_UI Sync under a new UUID, and posts the socket
     * event; the stored record is what syncPendingLocal re-emits until acknowledged.
     */
    private void publish(MessageChat message){
        try {
            String idProfileTo = message.getIdProfile();
            if (!message.isMine()) {
                idProfileTo = message.getIdProfileFrom();
            }
            message.setUpdated(new Date());
            TalkChat talk = TalkController.getInstance().getTalk(message.getIdTalk());
            if(talk!=null){
                String[] ids = new String[]{talk.getIdProfile()};
                message.setPendingBy(ids);
            }
            message.setSendTo(idProfileTo);
            Sync sync = new Sync();
            sync.setType(SyncType.MESSAGE_UI);
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setValue(AppUtils.gson().toJson(message));
            sync.setEmit("send message");
            SyncDao.getInstance().insert(sync);
            EventBus.getDefault().post(new PublishMessageSocketEvent(sync));
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * A message with no local id yet (id at most 0) gets a new server UUID, is inserted and
     * announced as added; a message that already has an id is only announced as updated. Both then
     * start the upload. Exceptions reach the caller.
     */
    public void sendAudio(MessageChat message,TalkChat chat)throws Exception{
        message.setStatus(StatusType.SEND);
        message.setIdProfile(chat.getIdProfile());
        message.setIdProfileFrom(UserController.getInstance().getUserId());
        message.setIdTalk(chat.getIdServer());
        message.setFinished(false);
        message.setStarted(true);
        message.setFailed(false);

        if(message.getId()<=0){
            message.setIdServer(UUID.randomUUID().toString());
            message.setId(MessageDao.getInstance().insert(message));
            EventBus.getDefault().post(new MessageAddedEvent(message));
        }else{
            EventBus.getDefault().post(new MessageUpdatedEvent(message));
        }
        UploadAudioMessageV2Task.doUpload(chat,message);
    }

    /**
     * Marks the message as started, downloads its url into an "audios" folder on external storage
     * with a .3gp suffix, and reports progress through update events. Errors before the download
     * starts are only logged, leaving the message marked started.
     */
    public void downloadAudio(MessageChat message){
        try {
            message.setFinished(false);
            message.setStarted(true);
            message.setFailed(false);
            EventBus.getDefault().post(new MessageUpdatedEvent(message));
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "audios");
            if(!dir.exists()){
                dir.mkdirs();
            }
            DownloadManager.download(message.getUrl(), dir.getPath(), ".3gp", new DownloadManager.Callback() {
                @Override
                public void onDownloadError(Exception e) {
                    Log.e(TAG,e.getLocalizedMessage(),e);
                    message.setFinished(false);
                    message.setStarted(false);
                    message.setFailed(true);
                    EventBus.getDefault().post(new MessageUpdatedEvent(message));
                }

                @Override
                public void onDownloadStarted(long tamanho) {

                }

                @Override
                public void onDownloadComplete(File file) {
                    executor.execute(()->{
                        try {
                            message.setStatus(StatusType.SENT);
                            MessageDao.getInstance().modifyStatus(message.getIdServer(),message.getIdTalk(),StatusType.SENT);
                            message.setUrl(file.getAbsolutePath());
                            message.setFinished(true);
                            message.setStarted(false);
                            message.setFailed(false);
                            MessageDao.getInstance().modifyPath(message);
                            EventBus.getDefault().post(new MessageUpdatedEvent(message));
                        }catch (Exception e){
                            Log.e(TAG,e.getLocalizedMessage(),e);
                            Crashlytics.logException(e);
                            message.setFinished(false);
                            message.setStarted(false);
                            message.setFailed(true);
                            EventBus.getDefault().post(new MessageUpdatedEvent(message));
                        }
                    });
                }

                @Override
                public void onDownloadProgress(long bytes) {

                }
            });
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Fills in a new server UUID when none is set, the talk's profile as recipient and the current
     * user as sender, then stores it. Only TEXT messages are published here; every message gets an
     * added event and its local id is returned.
     */
    public long insert(MessageChat message, TalkChat talk){
        if(AppUtils.isEmpty(message.getIdServer())){
            message.setIdServer(UUID.randomUUID().toString());
        }
        message.setIdProfile(talk.getIdProfile());
        message.setIdProfileFrom(UserController.getInstance().getUserId());
        message.setIdTalk(talk.getIdServer());
        message.setId(MessageDao.getInstance().insert(message));
        if(message.getType().equals(MessageType.TEXT)){
            send(message,talk);
        }
        EventBus.getDefault().post(new MessageAddedEvent(message));
        return message.getId();
    }

    /**
     * When the user is not yet in this talk, the talk is stored with this message as its last one;
     * otherwise the existing talk's last message is updated without a notification. The message is
     * then published.
     */
    public void send(MessageChat message,TalkChat chat){
        try{
            if(!TalkController.getInstance().talkingTo(message.getIdTalk())){
                chat.setLastMessageId(message.getId());
                chat.setLastMessage(message);
                TalkController.getInstance().insert(chat);
            }else {
                TalkController.getInstance().updateLastMessage(message, false);
            }
            message.setIdTalk(chat.getIdServer());
            message.setIdProfileFrom(UserController.getInstance().getUserId());
            publish(message);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Queues a "clean talk" Sync whose JSON holds the user id under fr and the talk id under it,
     * posts the socket event, then clears the local messages and the talk's last message without
     * waiting for the server.
     */
    public void cleanChat(String idTalk){
        try {
            JSONObject obj = new JSONObject();
            obj.put("fr", UserController.getInstance().getUserId());
            obj.put("it", idTalk);
            Sync sync = new Sync();
            sync.setValue(obj.toString());
            sync.setIdServer(UUID.randomUUID().toString());
            sync.setType(SyncType.MESSAGE);
            sync.setEmit("clean talk");
            SyncDao.getInstance().insert(sync);
            EventBus.getDefault().post(new CleanChatSocketEvent(sync));
            MessageDao.getInstance().clean(idTalk);
            TalkController.getInstance().removeLastMessage(idTalk);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the local media file for image and audio messages; urls that are empty or contain
     * "http" are treated as remote and skipped. Failures are logged and not rethrown.
     */
    private void deleteImage(MessageChat m){
        if(m.getType().equals(MessageType.IMAGE)) {
            if (!AppUtils.isEmpty(m.getUrl())&&!m.getUrl().contains("http")) {
                try {
                    AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(m.getUrl()));
                }catch (SecurityException e){
                    Log.e("delete","falha ao apagar image",e);
                }catch (IllegalArgumentException e){
                    Log.e("delete","falha ao apagar image",e);
                }catch (Exception e){
                    Crashlytics.logException(e);
                    Log.e("delete","falha ao apagar image",e);
                }
            }
        }else if(m.getType().equals(MessageType.AUDIO)){
            if (!AppUtils.isEmpty(m.getUrl())&&!m.getUrl().contains("http")) {
                try {
                    AppUtils.deleteFileFromMediaStore(MyApplication.getAppContext().getContentResolver(), new File(m.getUrl()));
                }catch (Exception e){
                    Crashlytics.logException(e);
                    Log.e("delete","falha ao apagar audio",e);
                }
            }
        }
    }

    /**
     * For each message: deletes its row by local id and talk id, removes its media file, and posts
     * a deleted event. An exception stops the loop, leaving the remaining messages untouched.
     */
    public void delete(MessageChat... messageChats){
        try {
            for (MessageChat m : messageChats) {
                MessageDao.getInstance().delete(m.getId(), m.getIdTalk());
                deleteImage(m);
                EventBus.getDefault().post(new MessageDeletedEvent(m));
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }

    public List<MessageChat> list(String idTalk){
        return MessageDao.getInstance().list(idTalk);
    }

    /**
     * True as soon as the talk holds one message not sent by the user; false for an empty talk or
     * when listing fails.
     */
    public boolean canSendImage(String idTalk){
        try {
            for (MessageChat mess : list(idTalk)) {
                if (!mess.isMine()) {
                    return true;
                }
            }
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Saves the message's path through modifyPath; a failure is logged and not rethrown.
     */
    public void updateImageDetails(MessageChat m){
        try {
            MessageDao.getInstance().modifyPath(m);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage(),e);
            Crashlytics.logException(e);
        }
    }
}
