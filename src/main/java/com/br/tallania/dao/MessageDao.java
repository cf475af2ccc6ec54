/*
 * Keeps chat messages in an SQLite table and mirrors each talk's messages in an in-memory Guava
 * cache keyed by the talk's server id. A read through list or isDuplicated loads the whole talk
 * from the table on a cache miss, through listFromDatabaseBackup and parseFromCursor. Each write
 * changes the table and either patches the cached list in place, only when that talk is already
 * cached, or invalidates the entry so the next read reloads it. The cached lists and their message
 * objects are shared by every caller; list returns a sorted copy of the list that holds the same
 * message objects.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageDao {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static MessageDao instance;

    /**
     * Maps a talk server id to that talk's messages; the lists are mutable and are patched in
     * place by insert, modifyStatus, modifyPath and delete.
     */
    private LoadingCache<String, List<MessageChat>> messageCache = null;

    private MessageDao() {
        // Holds at most 100 talks and drops a talk two hours after its last access; a miss loads
        // every row of the talk, newest local id first, since the limit passed is
        // Integer.MAX_VALUE.
        messageCache = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(2, TimeUnit.HOURS).build(new CacheLoader<String, List<MessageChat>>() {
            @Override
            public List<MessageChat> load(String idTalk) throws Exception {
                return listFromDatabaseBackup(idTalk, Integer.MAX_VALUE);
            }
        });
    }

    /**
     * Synchronized so that concurrent first callers still end up with a single instance.
     */
    public static synchronized MessageDao getInstance() {
        if (instance == null) {
            instance = new MessageDao();
        }
        return instance;
    }

    /**
     * Builds a message from the current cursor row, reading each column by name. Returns null when
     * the type column is missing or sits at index 0. Media fields are read only for IMAGE and
     * AUDIO rows; other types get text, ids, status and date only.
     */
    public static MessageChat parseFromCursor(Cursor cursor) {
        if (cursor.getColumnIndex(MessageDao.concat(BaseDao.MESSAGE_COLUMN_TYPE)) <= 0) {
            return null;
        }

        MessageType type = MessageType.getInstance(cursor.getInt(cursor.getColumnIndex(MessageDao
                .concat(BaseDao.MESSAGE_COLUMN_TYPE))));
        MessageChat message = new MessageChat(cursor.getString(cursor.getColumnIndex(MessageDao
                .concat(BaseDao.MESSAGE_COLUMN_MSG))), (cursor.getInt(cursor.getColumnIndex(MessageDao
                .concat(BaseDao.MESSAGE_COLUMN_MINE))) == 1));
        message.setId(cursor.getLong(cursor.getColumnIndex(MessageDao.concat(BaseDao.MESSAGE_COLUMN_ID))));
        message.setIdServer(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                .MESSAGE_COLUMN_ID_SERVER))));
        message.setIdTalk(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                .MESSAGE_COLUMN_ID_TALK_SERVER))));
        message.setType(type);
        message.setIdProfile(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                .MESSAGE_COLUMN_ID_PROFILE))));
        message.setStatus(StatusType.getInstance(cursor.getInt(cursor.getColumnIndex(MessageDao
                .concat(BaseDao.MESSAGE_COLUMN_STATUS)))));

        long dateSent = cursor.getLong(cursor.getColumnIndex(MessageDao.concat(BaseDao
                .MESSAGE_COLUMN_DATE_TIME)));
        // Zero is what insert stores for a missing date, so such rows come back with no date
        // rather than the epoch.
        if (dateSent > 0) {
            message.setDateSent(new Date(dateSent));
        }
        // A stored status of SEND marks the upload as failed and any other status as finished. For
        // images only one flag is set and the other keeps the object's default; the audio branch
        // sets both flags explicitly.
        if (type.equals(MessageType.IMAGE)) {
            if (!message.getStatus().equals(StatusType.SEND)) {
                message.setFinished(true);
            } else {
                message.setFailed(true);
            }
            message.setSize(cursor.getLong(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_SIZE))));
            message.setUrl(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_URL))));
            message.setUrlThumb(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_URL_THUMB))));
        } else if (type.equals(MessageType.AUDIO)) {
            if (!message.getStatus().equals(StatusType.SEND)) {
                message.setFinished(true);
                message.setFailed(false);
            } else {
                message.setFinished(false);
                message.setFailed(true);
            }

            // Playback state is never stored, so every loaded audio message starts stopped.
            message.setPlaying(false);
            message.setSize(cursor.getLong(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_SIZE))));
            message.setUrl(cursor.getString(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_URL))));
            message.setSeconds(cursor.getInt(cursor.getColumnIndex(MessageDao.concat(BaseDao
                    .MESSAGE_COLUMN_SECONDS))));
        }
        return message;
    }

    /**
     * Returns the column name unchanged; every column lookup in parseFromCursor goes through it.
     */
    private static String concat(String col) {
        return col;
    }

    /**
     * Only scans talks currently in the cache, so unread messages of evicted or never-loaded talks
     * are not returned. The result is newest first by local id. With limit 0 or negative the size
     * check never matches and every unread message is returned.
     */
    public List<MessageChat> lastUnreadMessages(int limit) {
        List<MessageChat> list = new ArrayList<>();
        List<MessageChat> unreadList = new ArrayList<>();
        for (List<MessageChat> talkMessages : messageCache.asMap().values()) {

            for (MessageChat ms : talkMessages) {
                // Unread means received from the other side with a non-null status whose value
                // differs from OTHER_VISUALIZED; messages with a null status are skipped.
                if (!ms.isMine() && (ms.getStatus() != null && ms.getStatus().getValue() != StatusType.OTHER_VISUALIZED.getValue())) {
                    unreadList.add(ms);
                }
            }
        }
        // Sorting comes before the cut so the limit keeps the highest local ids, e.g. ids 3, 9, 5
        // with limit 2 give 9, 5.
        orderDesc(unreadList);
        for (MessageChat ms : unreadList) {
            list.add(ms);
            if (list.size() == limit) {
                break;
            }
        }
        return list;
    }

    /**
     * Stores the message and returns its new local id, or 0 when the insert fails or throws. The
     * id from SQLite is written into the message even on failure, where SQLiteDatabase.insert
     * gives -1.
     */
    public long insert(MessageChat message) {
        try {
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(BaseDao.MESSAGE_COLUMN_MSG, message.getMessage());
            // Own messages are stored as 1 and others as 2; parseFromCursor reads only 1 as mine.
            if (message.isMine()) {
                values.put(BaseDao.MESSAGE_COLUMN_MINE, 1);
            } else {
                values.put(BaseDao.MESSAGE_COLUMN_MINE, 2);
            }
            if (message.getDateSent() != null) {
                values.put(BaseDao.MESSAGE_COLUMN_DATE_TIME, message.getDateSent().getTime());
            } else {
                values.put(BaseDao.MESSAGE_COLUMN_DATE_TIME, 0);
            }

            // Status and type must be non-null; a null throws here, is logged, and the method
            // returns 0 without inserting.
            values.put(BaseDao.MESSAGE_COLUMN_STATUS, message.getStatus().getValue());
            values.put(BaseDao.MESSAGE_COLUMN_ID_SERVER, message.getIdServer());
            values.put(BaseDao.MESSAGE_COLUMN_ID_TALK_SERVER, message.getIdTalk());
            values.put(BaseDao.MESSAGE_COLUMN_TYPE, message.getType().getValue());
            values.put(BaseDao.MESSAGE_COLUMN_ID_PROFILE, message.getIdProfile());

            // Only image and audio rows carry media columns; for other types they stay unset.
            if (message.getType().equals(MessageType.IMAGE)) {
                values.put(BaseDao.MESSAGE_COLUMN_URL, message.getUrl());
                values.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, message.getUrlThumb());
                values.put(BaseDao.MESSAGE_COLUMN_SIZE, message.getSize());
            } else if (message.getType().equals(MessageType.AUDIO)) {
                values.put(BaseDao.MESSAGE_COLUMN_URL, message.getUrl());
                values.put(BaseDao.MESSAGE_COLUMN_SECONDS, message.getSeconds());
                values.put(BaseDao.MESSAGE_COLUMN_SIZE, message.getSize());
            }
            long id = database.insert(BaseDao.MESSAGE_TABLE_NAME, null, values);
            message.setId(id);
            if (id > 0) {
                // The message is appended only when its talk is cached; otherwise the next load
                // reads it from the table. The append puts it at the end of a list loaded newest
                // first, so callers that need order must sort, as list does.
                if (messageCache.asMap().containsKey(message.getIdTalk())) {
                    messageCache.get(message.getIdTalk()).add(message);
                }
                return id;
            }
            return 0;

        } catch (Throwable t) {
            Crashlytics.logException(t);
            return 0;
        }
    }


    /**
     * Sets the status of every row with this server id in the table. In the cache only the last
     * matching entry of the talk is changed, and only when the new value is not lower than the
     * current one; for example a cached value 3 with a new value 2 stays 3 while the table row
     * becomes 2.
     */
    public void modifyStatus(String idServer, String idTalkServer, StatusType statusType) {
        try {
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(BaseDao.MESSAGE_COLUMN_STATUS, statusType.getValue());
            database.update(BaseDao.MESSAGE_TABLE_NAME, values, BaseDao.MESSAGE_COLUMN_ID_SERVER + " = ?", new String[]{idServer});

            if (messageCache.asMap().containsKey(idTalkServer)) {
                List<MessageChat> list = messageCache.get(idTalkServer);
                for (int i = list.size() - 1; i >= 0; i--) {
                    MessageChat message = list.get(i);
                    if (!AppUtils.isEmpty(message.getIdServer()) && message.getIdServer().equalsIgnoreCase(idServer)) {
                        if (message.getStatus().getValue() <= statusType.getValue()) {
                            message.setStatus(statusType);
                        }
                        return;
                    }
                }
            }

        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Saves the media location and size of a message matched by server id. AUDIO messages update
     * url and size; every other type is handled like an image and also updates the thumbnail.
     */
    public void modifyPath(MessageChat message) {
        try {
            if (message.getType().equals(MessageType.AUDIO)) {
                SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(BaseDao.MESSAGE_COLUMN_URL, message.getUrl());
                values.put(BaseDao.MESSAGE_COLUMN_SIZE, message.getSize());
                boolean updated = database.update(BaseDao.MESSAGE_TABLE_NAME, values, BaseDao.MESSAGE_COLUMN_ID_SERVER + " = ?", new String[]{String.valueOf(message.getIdServer())}) > 0;

                // The cache is patched only if at least one row changed, and only an entry with
                // the same server id that is also AUDIO is touched.
                if (updated && messageCache.asMap().containsKey(message.getIdTalk())) {
                    List<MessageChat> list = messageCache.get(message.getIdTalk());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        MessageChat chat = list.get(i);
                        if (!AppUtils.isEmpty(chat.getIdServer()) && chat.getIdServer().equalsIgnoreCase(message.getIdServer()) && chat.getType().equals(MessageType.AUDIO)) {
                            chat.setSize(message.getSize());
                            chat.setUrl(message.getUrl());
                            return;
                        }
                    }
                }

            } else {
                SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(BaseDao.MESSAGE_COLUMN_URL, message.getUrl());
                values.put(BaseDao.MESSAGE_COLUMN_URL_THUMB, message.getUrlThumb());
                values.put(BaseDao.MESSAGE_COLUMN_SIZE, message.getSize());
                boolean updated = database.update(BaseDao.MESSAGE_TABLE_NAME, values, BaseDao.MESSAGE_COLUMN_ID_SERVER + " = ?", new String[]{String.valueOf(message.getIdServer())}) > 0;

                // Here the cached entry must be an IMAGE, so a message of another non-audio type
                // updates the table but no cached entry.
                if (updated && messageCache.asMap().containsKey(message.getIdTalk())) {
                    List<MessageChat> list = messageCache.get(message.getIdTalk());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        MessageChat chat = list.get(i);
                        if (!AppUtils.isEmpty(chat.getIdServer()) && chat.getIdServer().equalsIgnoreCase(message.getIdServer()) && chat.getType().equals(MessageType.IMAGE)) {
                            chat.setSize(message.getSize());
                            chat.setUrl(message.getUrl());
                            chat.setUrlThumb(message.getUrlThumb());
                            return;
                        }
                    }
                }

            }
        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Removes the cached copy before the row, matching on local id and stopping at the first hit
     * from the end; a talk that is not cached is left alone and reloads without the row.
     */
    public void delete(long id, String idTalkServer) {
        try {
            if (messageCache.asMap().containsKey(idTalkServer)) {
                List<MessageChat> list = messageCache.get(idTalkServer);
                for (int i = list.size() - 1; i >= 0; i--) {
                    MessageChat chat = list.get(i);
                    if (chat.getId() == id) {
                        list.remove(i);
                        break;
                    }
                }
            }
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            database.delete(BaseDao.MESSAGE_TABLE_NAME, BaseDao.MESSAGE_COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Invalidating first empties every talk from the cache; the "1 = 1" clause matches every row
     * of the table.
     */
    public void deleteAll() {
        try {
            messageCache.invalidateAll();
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            database.delete(BaseDao.MESSAGE_TABLE_NAME, "1 = 1", new String[]{});
        } catch (Throwable t) {
            Log.e("MessageDao", t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        }
    }

    /**
     * Deletes every message of the talk, drops its cache entry so the next read loads an empty
     * list, then calls TalkDao to set the talk's last message to null.
     */
    public void clean(String idTalkServer) {
        try {

            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            database.delete(BaseDao.MESSAGE_TABLE_NAME, BaseDao.MESSAGE_COLUMN_ID_TALK_SERVER + " = ?", new String[]{idTalkServer});

            if (messageCache.asMap().containsKey(idTalkServer)) {
                messageCache.invalidate(idTalkServer);
            }
            TalkDao.getInstance().updateLastMessage(null, idTalkServer, false);

        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Returns the talk's messages oldest first by local id, loading them into the cache on a miss.
     * On any error the throwable is logged and whatever was collected so far is returned, possibly
     * empty or unsorted.
     */
    public List<MessageChat> list(String idTalkServer) {
        List<MessageChat> list = new ArrayList<>();

        try {
            // Copying into a new list lets the sort below leave the cached list's order alone, but
            // the message objects stay shared.
            list.addAll(messageCache.get(idTalkServer));

            for (MessageChat chat : list) {
                // Fills sender and receiver once per message: for received ones the sender is the
                // talk's profile and the receiver the current user, for own ones the reverse.
                // These setters change the cached objects, so later calls skip messages whose
                // sender is already set.
                if (!AppUtils.isEmpty(chat.getIdTalk())) {
                    TalkChat talk = TalkDao.getInstance().get(chat.getIdTalk());
                    if (talk != null) {
                        if (!chat.isMine() && AppUtils.isEmpty(chat.getIdProfileFrom())) {
                            chat.setIdProfileFrom(talk.getIdProfile());
                            chat.setIdProfile(UserController.getInstance().getUserId());
                        } else if (chat.isMine() && AppUtils.isEmpty(chat.getIdProfileFrom())) {
                            chat.setIdProfileFrom(UserController.getInstance().getUserId());
                            chat.setIdProfile(talk.getIdProfile());
                        }
                    }
                }
            }

            orderAsc(list);

        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
        return list;
    }

    /**
     * Ascending by local id.
     */
    private void orderAsc(List<MessageChat> list) {
        Collections.sort(list, new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat lhs, MessageChat rhs) {
                return (int) (lhs.getId() - rhs.getId());
            }
        });
    }

    /**
     * Descending by local id; used by lastUnreadMessages.
     */
    private void orderDesc(List<MessageChat> list) {
        Collections.sort(list, new Comparator<MessageChat>() {
            @Override
            public int compare(MessageChat lhs, MessageChat rhs) {
                return (int) (rhs.getId() - lhs.getId());
            }
        });
    }


    /**
     * Drops both the old and the new talk id from the cache so each reloads from the table on its
     * next read, then stores the new id in the talk column of the matching rows.
     */
    public void updateIdTalkServer(String idTalkServer, String idTalkNewServer) {
        try {
            if (messageCache.asMap().containsKey(idTalkServer)) {
                messageCache.invalidate(idTalkServer);
            }
            if (messageCache.asMap().containsKey(idTalkNewServer)) {
                messageCache.invalidate(idTalkNewServer);
            }
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(BaseDao.MESSAGE_COLUMN_ID_TALK_SERVER, idTalkNewServer);
            database.update(BaseDao.MESSAGE_TABLE_NAME, values, BaseDao.MESSAGE_COLUMN_ID_PROFILE + " = ?", new String[]{idTalkServer});

        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Loads up to limit messages of a talk, newest local id first. Errors are not caught here, so
     * a failing query surfaces through the cache loader and lands in the calling method's handler;
     * the cursor is closed in every case.
     */
    private List<MessageChat> listFromDatabaseBackup(String idTalkServer, long limit) {
        List<MessageChat> list = new ArrayList<>();
        SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();

        Cursor cursor = null;
        try {

            String table = BaseDao.MESSAGE_TABLE_NAME + " AS m";
            String selection = BaseDao.MESSAGE_COLUMN_ID_TALK_SERVER + " = ? ";
            String[] selectionArgs = new String[]{idTalkServer};
            String sortOrder = BaseDao.MESSAGE_COLUMN_ID + " DESC";
            String maxLimit = String.valueOf(limit);

            cursor = database.query(table, null, selection, selectionArgs, null, null, sortOrder, maxLimit);

            while (cursor.moveToNext()) {
                MessageChat message = parseFromCursor(cursor);
                list.add(message);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * True when the talk's messages, loaded on a cache miss, already hold one with the same server
     * id ignoring case; messages without a server id never count as duplicates, and any error
     * yields false.
     */
    public boolean isDuplicated(MessageChat message) {
        try {
            List<MessageChat> list = messageCache.get(message.getIdTalk());
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    MessageChat chat = list.get(i);
                    if (chat.getIdServer() != null && message.getIdServer() != null && chat.getIdServer().equalsIgnoreCase(message.getIdServer())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return false;
    }


}
