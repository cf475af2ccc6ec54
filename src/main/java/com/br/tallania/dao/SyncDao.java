/*
 * Stores pending sync records in an SQLite table, each with a server id, a type, a value and an
 * emit string, behind a lazily created singleton. load reads the records of the requested types
 * after first wiping the whole table when it holds more than 500 rows. The delete methods remove
 * records by server id, the two-argument form only when an "ok" string is among its arguments.
 * Each method catches and logs its own errors, so a failure shows up as an empty or partial list
 * or a count of 0 rather than an exception.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.tallania.entity.Sync;
import com.br.tallania.entity.type.SyncType;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class SyncDao {

    private static final String TAG = "SyncDao";
    private static SyncDao instance;

    public static synchronized SyncDao getInstance() {
        if (instance == null) {
            instance = new SyncDao();
        }
        return instance;
    }

    private SyncDao() {
    }

    /**
     * Runs one query per requested type and appends the rows in that order; a type whose query
     * fails is logged and skipped, and a type repeated in the arguments returns its rows twice.
     * With no types the result is empty, but the size check still runs.
     */
    public List<Sync> load(SyncType... typeSync) {
        checkAndClean();
        List<Sync> list = new ArrayList<>();

        for (SyncType type : typeSync) {

            Cursor cursor = null;
            try {
                SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
                cursor = database.rawQuery("SELECT * FROM " + BaseDao.SYNC_TABLE_NAME + " WHERE " + BaseDao.SYNC_COLUMN_TYPE + " = ?", new String[]{String.valueOf(type.getValue())});
                while (cursor.moveToNext()) {
                    Sync sync = new Sync();
                    sync.setId(cursor.getLong(cursor.getColumnIndex(BaseDao.SYNC_COLUMN_ID)));
                    sync.setIdServer(cursor.getString(cursor.getColumnIndex(BaseDao.SYNC_COLUMN_ID_SERVER)));
                    sync.setValue(cursor.getString(cursor.getColumnIndex(BaseDao.SYNC_COLUMN_VALUE)));
                    sync.setEmit(cursor.getString(cursor.getColumnIndex(BaseDao.SYNC_COLUMN_EMIT)));
                    sync.setType(SyncType.getInstance(cursor.getInt(cursor.getColumnIndex(BaseDao.SYNC_COLUMN_TYPE))));
                    list.add(sync);
                }

            } catch (Throwable t) {
                Log.e(TAG, t.getLocalizedMessage(), t);
                Crashlytics.logException(t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Writes the record and stores the new row id back into it; SQLiteDatabase.insert gives -1 on
     * failure, and a thrown error leaves the id unchanged.
     */
    public void insert(Sync sync) {

        try {

            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(BaseDao.SYNC_COLUMN_ID_SERVER, sync.getIdServer());
            values.put(BaseDao.SYNC_COLUMN_TYPE, sync.getType().getValue());
            values.put(BaseDao.SYNC_COLUMN_VALUE, sync.getValue());
            values.put(BaseDao.SYNC_COLUMN_EMIT, sync.getEmit());

            long id = database.insert(BaseDao.SYNC_TABLE_NAME, null, values);
            sync.setId(id);
        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        }
    }

    /**
     * Returns the number of rows removed for this server id, or 0 when none match or the delete
     * throws.
     */
    public Integer delete(String idSyncServer) {
        int deleted = 0;
        try {
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            deleted = database.delete(BaseDao.SYNC_TABLE_NAME, BaseDao.SYNC_COLUMN_ID_SERVER + " = ?", new String[]{idSyncServer});
        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        }
        return deleted;
    }

    /**
     * Counts all rows and deletes the whole table, not just the oldest rows, when there are more
     * than 500; for example 501 rows empties it while 500 keeps all.
     */
    private void checkAndClean() {

        Cursor c = null;
        try {
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            c = database.rawQuery("SELECT count(" + BaseDao.SYNC_COLUMN_ID + ") as total FROM " + BaseDao.SYNC_TABLE_NAME, new String[]{});
            if (c.moveToNext()) {
                long total = c.getLong(c.getColumnIndex("total"));
                if (total > 500) {
                    database.delete(BaseDao.SYNC_TABLE_NAME, "1 = 1", new String[]{});
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase database = BaseDao.getInstance().getWritableDatabase();
            // The "1 = 1" clause matches every row.
            database.delete(BaseDao.SYNC_TABLE_NAME, "1 = 1", new String[]{});
        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        }
    }


    /**
     * Deletes the record's rows only if some argument is a String equal to "ok" ignoring case; the
     * loop stops at the first one. For example {"OK"} deletes and returns the count, while {null,
     * 1} or an empty array returns 0. A null array throws, which is caught and also gives 0.
     */
    public Integer delete(Sync sync, Object[] objects) {
        int deleted = 0;
        try {
            for (Object object : objects) {
                if (object instanceof String && ((String) object).equalsIgnoreCase("ok")) {
                    deleted = delete(sync.getIdServer());
                    break;
                }
            }

        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
            Crashlytics.logException(t);
        }
        return deleted;
    }
}
