/*
 * Lookups, the unread totals and the talksCached snapshot are answered from the map. The list
 * queries ask SQLite only for server ids under the wanted filter and order, then turn each id back
 * into its in-memory TalkChat. Every write goes through insert or the private update, which change
 * the TALK row and then call reload. reload runs fill, which also fetches the talk's last message
 * from the MESSAGE table through MessageDao.parseFromCursor. Most instance methods are
 * synchronized on the instance, so read-then-write steps such as counting news do not interleave.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.br.tallania.entity.ImageProfile;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton DAO of the talks. Every talk is kept in memory, keyed by its server id and loaded once
 * with its last message; each write goes to the TALK table first and then re-reads the row into
 * the same in-memory object, so holders of that object see the change. Failures are logged and
 * reported, never thrown.
 */
public class TalkDao {

    private static final String TAG = "TalkDao";
    private static TalkDao instance;

    /**
     * Keyed by server id, so a talk whose server id changes must be re-keyed, as updateIdServer
     * does; lookups by profile scan the values.
     */
    private final Map<String, TalkChat> talks = new HashMap<>();

    /**
     * Each row costs one extra query, made by fill, for its last message; an error keeps whatever
     * rows were already read.
     */
    private TalkDao() {
        Cursor cursor = null;
        try {
            cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.TALK_TABLE_NAME, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                TalkChat talk = fill(new TalkChat(), cursor);
                talks.put(talk.getIdServer(), talk);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Built lazily under the class lock, whereas the instance methods lock the instance.
     */
    public static synchronized TalkDao getInstance() {
        if (instance == null) {
            instance = new TalkDao();
        }
        return instance;
    }

    /**
     * Display order: newest activity first, talks without a date last.
     */
    public static void sortTalks(List<TalkChat> list) {
        // Swapping the arguments gives descending time, and a null date counts as 0. Example: lhs
        // dated 5000 ms and rhs undated give Long.compare(0, 5000) = -1, so lhs comes first. The
        // sort is stable, so equal times keep their input order. Not synchronized; it touches only
        // the caller's list.
        Collections.sort(list, (lhs, rhs) -> Long.compare(time(rhs.getLastUpdate()), time(lhs.getLastUpdate())));
    }

    private static long time(Date date) {
        return date == null ? 0L : date.getTime();
    }

    public synchronized TalkChat get(String idTalkServer) {
        return talks.get(idTalkServer);
    }

    /**
     * Linear scan in HashMap order: when two talks share a profile, which one is returned is not
     * defined. A null idProfile never matches.
     */
    public synchronized TalkChat getByProfile(String idProfile) {
        for (TalkChat talk : talks.values()) {
            if (talk.getIdProfile() != null && talk.getIdProfile().equals(idProfile)) {
                return talk;
            }
        }
        return null;
    }

    /**
     * A fresh list that holds the shared TalkChat objects; its order is the map's, so callers sort
     * it with sortTalks.
     */
    public synchronized List<TalkChat> talksCached() {
        return new ArrayList<>(talks.values());
    }

    /**
     * Stores the talk and sets its local id; a talk already stored under the same server id is
     * updated instead and the talk gets that row's id.
     */
    public synchronized long insert(TalkChat talk) {
        try {
            TalkChat old = talks.get(talk.getIdServer());
            // Known server id: the row keeps its news, favourite and last-message columns, because
            // detail holds only profile data and status. The reload inside updateDetail refreshes
            // the stored object old; the passed talk only gets the id and is not put in the map.
            if (old != null) {
                talk.setId(old.getId());
                updateDetail(talk);
                return talk.getId();
            }
            ContentValues values = detail(talk);
            values.put(BaseDao.TALK_COLUMN_ID_SERVER, talk.getIdServer());
            values.put(BaseDao.TALK_COLUMN_NEWS, talk.getNews());
            values.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, talk.getLastMessageId());
            // A null date goes in as SQL NULL, which fill reads back as null and sortTalks puts
            // last.
            values.put(BaseDao.TALK_COLUMN_LAST_UPDATE, talk.getLastUpdate() == null ? null : talk.getLastUpdate().getTime());
            values.put(BaseDao.TALK_COLUMN_FAVORITE, talk.isFavorite() ? 1 : 0);
            long id = BaseDao.getInstance().getWritableDatabase().insert(BaseDao.TALK_TABLE_NAME, null, values);
            talk.setId(id);
            // Put before reload, because reload refreshes only talks already in the map; it then
            // overwrites the object's fields, lastMessage included, with what the row holds.
            talks.put(talk.getIdServer(), talk);
            reload(talk.getIdServer());
            return id;
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
            // Callers get 0 when an exception was thrown.
            return 0;
        }
    }

    /**
     * Writes the profile's display data and the status, found by server id.
     */
    public synchronized void updateDetail(TalkChat talk) {
        // Matches by server id, so a talk missing from the map still has its row written, but
        // nothing in memory is refreshed.
        update(talk.getIdServer(), detail(talk));
    }

    public synchronized void updateFavorite(String idTalkServer, boolean favorite) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, matching the = 1 filter in listFromDatabase and the == 1 test in fill.
        values.put(BaseDao.TALK_COLUMN_FAVORITE, favorite ? 1 : 0);
        update(idTalkServer, values);
    }

    /**
     * Gives the talk of this profile a new server id.
     */
    public synchronized void updateIdServer(String idProfile, String idTalkNewServer) {
        try {
            // Looked up before the change, so the old server id that is still the map key is
            // known.
            TalkChat talk = getByProfile(idProfile);
            ContentValues values = new ContentValues();
            values.put(BaseDao.TALK_COLUMN_ID_SERVER, idTalkNewServer);
            // Matches by profile id, so every row of that profile gets the new server id, while
            // only the one talk found above is re-keyed in memory.
            BaseDao.getInstance().getWritableDatabase().update(BaseDao.TALK_TABLE_NAME, values, BaseDao.TALK_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
            if (talk != null) {
                // Removed under the old key before setIdServer changes it; the other way round,
                // the stale key would stay in the map.
                talks.remove(talk.getIdServer());
                talk.setIdServer(idTalkNewServer);
                talks.put(idTalkNewServer, talk);
            }
            reload(idTalkNewServer);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Makes the message the talk's last one and its date the talk's last activity (now when it
     * has none); needNew counts one more unread message. A null message clears the last message.
     */
    public synchronized void updateLastMessage(MessageChat message, String idTalkServer, boolean needNew) {
        ContentValues values = new ContentValues();
        if (message == null) {
            // Id 0 makes loadMessage return null on reload, so lastMessage becomes null; the
            // last-update column keeps its value.
            values.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, 0);
        } else {
            values.put(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID, message.getId());
            // Example: a message dated 1000 ms stores 1000; one with no date stores the current
            // time, which moves the talk to the top of the display order.
            values.put(BaseDao.TALK_COLUMN_LAST_UPDATE, message.getDateSent() == null ? System.currentTimeMillis() : message.getDateSent().getTime());
        }
        TalkChat talk = talks.get(idTalkServer);
        // The count comes from the in-memory talk, so news 2 becomes 3; with no talk in the map
        // the news column is not written.
        if (needNew && talk != null) {
            values.put(BaseDao.TALK_COLUMN_NEWS, talk.getNews() + 1);
        }
        update(idTalkServer, values);
    }

    public synchronized void resetNews(String idTalkServer) {
        ContentValues values = new ContentValues();
        values.put(BaseDao.TALK_COLUMN_NEWS, 0);
        update(idTalkServer, values);
    }

    public synchronized void delete(String idTalkServer) {
        try {
            // Only the TALK row is removed; if the delete throws, the map keeps the talk.
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.TALK_TABLE_NAME, BaseDao.TALK_COLUMN_ID_SERVER + " = ?", new String[]{idTalkServer});
            talks.remove(idTalkServer);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void deleteAll() {
        try {
            // The always-true where clause removes every row; the map is cleared only after the
            // delete returns.
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.TALK_TABLE_NAME, "1 = 1", new String[]{});
            talks.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The first talks in display order.
     */
    public List<TalkChat> listFromDatabase(int limit) {
        return listFromDatabase(false, limit, 0);
    }

    /**
     * One page of talks in display order, starting at item offset; favoritesOnly keeps only the
     * favourites, otherwise every talk is listed.
     */
    public synchronized List<TalkChat> listFromDatabase(boolean favoritesOnly, int limit, int offset) {
        // SQLite reads "offset,limit" as an offset followed by a count: offset 20 and limit 10
        // give "20,10", which is items 21 to 30. In DESC order SQLite puts NULL dates last, as
        // sortTalks does.
        return list(favoritesOnly ? BaseDao.TALK_COLUMN_FAVORITE + " = 1" : null, null,
                BaseDao.TALK_COLUMN_LAST_UPDATE + " DESC", offset + "," + limit);
    }

    /**
     * Talks whose last activity is older than the given time (epoch ms).
     */
    public synchronized List<TalkChat> listFromDatabaseClean(long time) {
        // A NULL last-update never satisfies the < test, so undated talks are never listed here.
        return list(BaseDao.TALK_COLUMN_LAST_UPDATE + " < ?", new String[]{String.valueOf(time)}, null, null);
    }

    public synchronized UnreadCount getUnreadCount() {
        // Example: news of 3, 0 and 2 give 5 messages spread over 2 talks.
        long messages = 0;
        long withNews = 0;
        for (TalkChat talk : talks.values()) {
            messages += talk.getNews();
            if (talk.getNews() > 0) {
                withNews++;
            }
        }
        return new UnreadCount(messages, withNews);
    }

    /**
     * The in-memory talks of the rows the query selects, in the query's order.
     */
    private List<TalkChat> list(String selection, String[] args, String orderBy, String limit) {
        List<TalkChat> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the server id column is read, because the talk data comes from the map.
            cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.TALK_TABLE_NAME,
                    new String[]{BaseDao.TALK_COLUMN_ID_SERVER}, selection, args, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                // Rows with no talk in the map are skipped, so a page can be shorter than its
                // limit.
                TalkChat talk = talks.get(cursor.getString(0));
                if (talk != null) {
                    list.add(talk);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private void update(String idTalkServer, ContentValues values) {
        try {
            // reload runs even when no row matched; it then finds no row and leaves the in-memory
            // talk as it is.
            BaseDao.getInstance().getWritableDatabase().update(BaseDao.TALK_TABLE_NAME, values, BaseDao.TALK_COLUMN_ID_SERVER + " = ?", new String[]{idTalkServer});
            reload(idTalkServer);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads the stored row into the in-memory talk of that server id.
     */
    private void reload(String idTalkServer) {
        TalkChat talk = talks.get(idTalkServer);
        if (talk == null) {
            return;
        }
        // Query errors propagate, and each caller runs reload inside its own try;
        // try-with-resources closes the cursor.
        try (Cursor cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.TALK_TABLE_NAME, null,
                BaseDao.TALK_COLUMN_ID_SERVER + " = ?", new String[]{idTalkServer}, null, null, null)) {
            if (cursor.moveToNext()) {
                fill(talk, cursor);
            }
        }
    }

    /**
     * Holds profile data and status only, so updateDetail never touches news, favourite, last
     * message or server id. Images are stored as a JSON array and status as its integer value, the
     * forms that fill reads back.
     */
    private ContentValues detail(TalkChat talk) {
        ContentValues values = new ContentValues();
        values.put(BaseDao.TALK_COLUMN_ID_PROFILE, talk.getIdProfile());
        values.put(BaseDao.TALK_COLUMN_NICK, talk.getNick());
        values.put(BaseDao.TALK_COLUMN_AGE, talk.getAge());
        values.put(BaseDao.TALK_COLUMN_GENDER, talk.getGender());
        values.put(BaseDao.TALK_COLUMN_IMAGE, talk.getImageProfile());
        values.put(BaseDao.TALK_COLUMN_IMAGE_THUMB, talk.getImageProfileThumb());
        values.put(BaseDao.TALK_COLUMN_IMAGES, talk.getImages() == null ? null : AppUtils.gson().toJson(talk.getImages()));
        values.put(BaseDao.TALK_COLUMN_NEED_EVAL, talk.isNeedEval() ? 1 : 0);
        values.put(BaseDao.TALK_COLUMN_STATUS, talk.getStatus() == null ? null : talk.getStatus().getValue());
        return values;
    }

    private TalkChat fill(TalkChat talk, Cursor cursor) {
        // Columns are found by name, so the cursor must carry every TALK column, as the queries
        // with a null projection do.
        talk.setId(cursor.getLong(cursor.getColumnIndex(BaseDao.TALK_COLUMN_ID)));
        talk.setIdServer(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_ID_SERVER)));
        talk.setIdProfile(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_ID_PROFILE)));
        talk.setNick(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_NICK)));
        talk.setAge(cursor.getLong(cursor.getColumnIndex(BaseDao.TALK_COLUMN_AGE)));
        talk.setGender(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_GENDER)));
        talk.setImageProfile(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE)));
        talk.setImageProfileThumb(cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_IMAGE_THUMB)));
        String images = cursor.getString(cursor.getColumnIndex(BaseDao.TALK_COLUMN_IMAGES));
        // The TypeToken subclass keeps the element type, so Gson builds ImageProfile objects
        // rather than generic maps; a NULL column gives null images.
        talk.setImages(images == null ? null : AppUtils.gson().fromJson(images, new TypeToken<ArrayList<ImageProfile>>() {
        }.getType()));
        talk.setNeedEval(cursor.getInt(cursor.getColumnIndex(BaseDao.TALK_COLUMN_NEED_EVAL)) == 1);
        int status = cursor.getColumnIndex(BaseDao.TALK_COLUMN_STATUS);
        // Checked with isNull because getInt cannot return null; a NULL status stays null.
        talk.setStatus(cursor.isNull(status) ? null : StatusType.getInstance(cursor.getInt(status)));
        talk.setNews(cursor.getLong(cursor.getColumnIndex(BaseDao.TALK_COLUMN_NEWS)));
        int lastUpdate = cursor.getColumnIndex(BaseDao.TALK_COLUMN_LAST_UPDATE);
        talk.setLastUpdate(cursor.isNull(lastUpdate) ? null : new Date(cursor.getLong(lastUpdate)));
        talk.setFavorite(cursor.getInt(cursor.getColumnIndex(BaseDao.TALK_COLUMN_FAVORITE)) == 1);
        talk.setLastMessageId(cursor.getLong(cursor.getColumnIndex(BaseDao.TALK_COLUMN_LAST_MESSAGE_ID)));
        // Runs on every fill, so each load and each reload also reads the last message row.
        talk.setLastMessage(loadMessage(talk.getLastMessageId()));
        return talk;
    }

    private MessageChat loadMessage(long id) {
        // 0 or below means no message, the value updateLastMessage stores to clear it.
        if (id <= 0) {
            return null;
        }
        try (Cursor cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.MESSAGE_TABLE_NAME, null,
                BaseDao.MESSAGE_COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Only the first row is parsed; an id with no stored message gives null.
            return cursor.moveToNext() ? MessageDao.parseFromCursor(cursor) : null;
        }
    }
}
