/*
 * Keeps the locally blocked profiles both in the blocked table and in a LinkedHashMap keyed by
 * profile id. The constructor loads every row into the map once. Each write method changes the
 * table first and updates the map only when the database call did not throw, so both hold the same
 * profiles. Reads come from the map alone, and the instance methods synchronize on the single
 * instance.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.entity.TalkChat;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton DAO of the blocked profiles (local only: the server is not told), with an in-memory
 * copy keyed by profile id so that inCache stays cheap on every received message.
 */
public class BlockedDao {

    private static final String TAG = "BlockedDao";
    private static BlockedDao instance;

    /**
     * Insertion-ordered, and putting an existing key again keeps its old position. After a restart
     * the order is the order the unordered table query returns.
     */
    private final Map<String, TalkChat> blocked = new LinkedHashMap<>();

    private BlockedDao() {
        Cursor cursor = null;
        try {
            // All columns with no ordering; this runs once per process, because the instance is a
            // singleton.
            cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.BLOCKED_TABLE_NAME, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Column indexes are looked up by name, so the table's column order does not
                // matter here.
                TalkChat talk = new TalkChat(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_ID_PROFILE)));
                talk.setIdServer(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_ID_SERVER)));
                talk.setNick(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_NICK)));
                talk.setAge(cursor.getLong(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_AGE)));
                talk.setGender(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_GENDER)));
                talk.setImageProfile(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_IMAGE)));
                talk.setImageProfileThumb(cursor.getString(cursor.getColumnIndex(BaseDao.BLOCKED_COLUMN_IMAGE_THUMB)));
                // Every loaded entry is marked blocked; that flag is not stored in the table.
                talk.setBlocked(true);
                blocked.put(talk.getIdProfile(), talk);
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

    public static synchronized BlockedDao getInstance() {
        if (instance == null) {
            instance = new BlockedDao();
        }
        return instance;
    }

    /**
     * A copy of the blocked talks, in blocking order.
     */
    public synchronized Collection<TalkChat> cache() {
        // A new list, so callers can iterate it while another thread blocks or unblocks a profile;
        // the TalkChat objects in it are still shared.
        return new ArrayList<>(blocked.values());
    }

    public synchronized boolean inCache(String idProfile) {
        return blocked.containsKey(idProfile);
    }

    /**
     * Blocks the talk's profile, keeping its display data; blocking it again refreshes them.
     */
    public synchronized void insert(TalkChat talk) {
        try {
            ContentValues values = detail(talk);
            values.put(BaseDao.BLOCKED_COLUMN_ID_PROFILE, talk.getIdProfile());
            // CONFLICT_REPLACE on the profile-id key turns a repeated block into an update of the
            // stored details.
            BaseDao.getInstance().getWritableDatabase().insertWithOnConflict(BaseDao.BLOCKED_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The map holds the caller's own TalkChat, not a copy, so later changes to that object
            // show in cache until the map is reloaded at the next start.
            blocked.put(talk.getIdProfile(), talk);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void updateDetail(TalkChat talk) {
        try {
            // Changes only profiles that are already blocked: when no row matches, the map is left
            // alone, so this method never blocks a profile.
            if (BaseDao.getInstance().getWritableDatabase().update(BaseDao.BLOCKED_TABLE_NAME, detail(talk), BaseDao.BLOCKED_COLUMN_ID_PROFILE + " = ?", new String[]{talk.getIdProfile()}) > 0) {
                blocked.put(talk.getIdProfile(), talk);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void delete(String idProfile) {
        try {
            // Deleting an id that is not blocked removes zero rows and leaves the map unchanged.
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.BLOCKED_TABLE_NAME, BaseDao.BLOCKED_COLUMN_ID_PROFILE + " = ?", new String[]{idProfile});
            blocked.remove(idProfile);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void deleteAll() {
        try {
            // The "1 = 1" clause with no arguments matches every row, so the whole table is
            // emptied.
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.BLOCKED_TABLE_NAME, "1 = 1", new String[]{});
            blocked.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds every column except the key; insert adds the key itself, and updateDetail matches
     * rows on it.
     */
    private ContentValues detail(TalkChat talk) {
        ContentValues values = new ContentValues();
        values.put(BaseDao.BLOCKED_COLUMN_ID_SERVER, talk.getIdServer());
        values.put(BaseDao.BLOCKED_COLUMN_NICK, talk.getNick());
        values.put(BaseDao.BLOCKED_COLUMN_AGE, talk.getAge());
        values.put(BaseDao.BLOCKED_COLUMN_GENDER, talk.getGender());
        values.put(BaseDao.BLOCKED_COLUMN_IMAGE, talk.getImageProfile());
        values.put(BaseDao.BLOCKED_COLUMN_IMAGE_THUMB, talk.getImageProfileThumb());
        return values;
    }
}
