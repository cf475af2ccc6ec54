/*
 * Keeps the CONFIG name/value rows in a HashMap that the constructor fills on the first
 * getInstance call, so later reads never touch the database. Each write runs its SQL through
 * BaseDao's writable database and then changes the map inside the same try, so an exception from
 * the database leaves the map as it was. Every instance method is synchronized on the single
 * instance, which serializes all access to the map.
 */
package com.br.tallania.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton key/value store of the CONFIG table, read through an in-memory copy that is loaded
 * once and kept in step with every write. Failures are logged and reported, never thrown.
 */
public class ConfigDao {

    private static final String TAG = "ConfigDao";
    private static ConfigDao instance;

    /**
     * Keyed by the name column; a key maps to null when a null value was inserted.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * If the query fails partway, the rows read so far stay loaded and getInstance still caches
     * this instance, so the load is not tried again.
     */
    private ConfigDao() {
        Cursor cursor = null;
        try {
            cursor = BaseDao.getInstance().getWritableDatabase().query(BaseDao.CONFIG_TABLE_NAME, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                values.put(cursor.getString(cursor.getColumnIndex(BaseDao.CONFIG_COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(BaseDao.CONFIG_COLUMN_VALUE)));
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
     * Built lazily under the class lock; the first caller pays for reading the whole table.
     */
    public static synchronized ConfigDao getInstance() {
        if (instance == null) {
            instance = new ConfigDao();
        }
        return instance;
    }

    /**
     * Never null: a missing key or a stored null both give "".
     */
    public synchronized String getValue(String name) {
        String value = values.get(name);
        return value == null ? "" : value;
    }

    /**
     * Checks keys, not values: after insert(name, null) this is true, while getValue gives the
     * empty string.
     */
    public synchronized boolean exist(String name) {
        return values.containsKey(name);
    }

    /**
     * Stores the pair, replacing any value the key already has. The value may be null.
     */
    public synchronized void insert(String name, String value) {
        try {
            ContentValues row = new ContentValues();
            row.put(BaseDao.CONFIG_COLUMN_NAME, name);
            row.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            // CONFLICT_REPLACE turns a constraint clash into a replacement of the old row, which
            // the map's put below mirrors.
            BaseDao.getInstance().getWritableDatabase().insertWithOnConflict(BaseDao.CONFIG_TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            values.put(name, value);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Changes the value of an existing key only; a missing key stays missing.
     */
    public synchronized void update(String name, String value) {
        try {
            ContentValues row = new ContentValues();
            row.put(BaseDao.CONFIG_COLUMN_VALUE, value);
            // The affected-row count gates the map write; when 0 rows match, the map is left
            // untouched.
            if (BaseDao.getInstance().getWritableDatabase().update(BaseDao.CONFIG_TABLE_NAME, row, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name}) > 0) {
                values.put(name, value);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void delete(String name) {
        try {
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.CONFIG_TABLE_NAME, BaseDao.CONFIG_COLUMN_NAME + " = ?", new String[]{name});
            values.remove(name);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }

    public synchronized void deleteAll() {
        try {
            // The always-true where clause selects every row; the map is cleared only after the
            // delete returns.
            BaseDao.getInstance().getWritableDatabase().delete(BaseDao.CONFIG_TABLE_NAME, "1 = 1", new String[]{});
            values.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }
    }
}
