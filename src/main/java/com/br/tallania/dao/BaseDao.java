/*
 * Opens the app's one SQLite database through a shared SQLiteOpenHelper and defines, as public
 * constants, the table and column names the DAOs build their queries from. At version 1, onCreate
 * builds five tables: messages, with indexes on talk and server id; pending sync entries; talks,
 * unique by server id; config name/value pairs; and blocked profiles keyed by profile id.
 * MyApplication.onCreate opens the database before any other code runs, so the file and tables
 * exist before the DAOs use them.
 */
package com.br.tallania.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.br.tallania.MyApplication;

/**
 * Singleton SQLite helper of the local store: the table and column names every DAO uses, and the
 * tables themselves. The data lives in the database file, so new DAO instances read it back.
 */
public class BaseDao extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chat.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at an older
     * version. onCreate runs only for a new file, so any schema change for existing installs has
     * to be made in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String MESSAGE_TABLE_NAME = "message";
    /**
     * _id is the row-id name that Android cursor adapters expect.
     */
    public static final String MESSAGE_COLUMN_ID = "_id";
    public static final String MESSAGE_COLUMN_ID_SERVER = "id_server";
    public static final String MESSAGE_COLUMN_ID_TALK_SERVER = "id_talk_server";
    public static final String MESSAGE_COLUMN_ID_PROFILE = "id_profile";
    /**
     * Never the first column: MessageDao.parseFromCursor takes index 0 as "no type column".
     */
    public static final String MESSAGE_COLUMN_TYPE = "type";
    public static final String MESSAGE_COLUMN_MSG = "msg";
    public static final String MESSAGE_COLUMN_MINE = "mine";
    public static final String MESSAGE_COLUMN_DATE_TIME = "date_time";
    public static final String MESSAGE_COLUMN_STATUS = "status";
    public static final String MESSAGE_COLUMN_URL = "url";
    public static final String MESSAGE_COLUMN_URL_THUMB = "url_thumb";
    public static final String MESSAGE_COLUMN_SIZE = "size";
    public static final String MESSAGE_COLUMN_SECONDS = "seconds";

    public static final String SYNC_TABLE_NAME = "sync";
    public static final String SYNC_COLUMN_ID = "_id";
    public static final String SYNC_COLUMN_ID_SERVER = "id_server";
    public static final String SYNC_COLUMN_TYPE = "type";
    public static final String SYNC_COLUMN_VALUE = "value";
    public static final String SYNC_COLUMN_EMIT = "emit";

    public static final String TALK_TABLE_NAME = "talk";
    public static final String TALK_COLUMN_ID = "_id";
    public static final String TALK_COLUMN_ID_SERVER = "talk_id_server";
    public static final String TALK_COLUMN_ID_PROFILE = "talk_id_profile";
    public static final String TALK_COLUMN_NICK = "talk_nick";
    public static final String TALK_COLUMN_AGE = "talk_age";
    public static final String TALK_COLUMN_GENDER = "talk_gender";
    public static final String TALK_COLUMN_IMAGE = "talk_image";
    public static final String TALK_COLUMN_IMAGE_THUMB = "talk_image_thumb";
    /**
     * JSON list of ImageProfile.
     */
    public static final String TALK_COLUMN_IMAGES = "talk_images";
    public static final String TALK_COLUMN_NEED_EVAL = "talk_need_eval";
    public static final String TALK_COLUMN_STATUS = "talk_status";
    public static final String TALK_COLUMN_NEWS = "talk_news";
    public static final String TALK_COLUMN_LAST_MESSAGE_ID = "talk_last_message_id";
    /**
     * Epoch ms, NULL when unknown.
     */
    public static final String TALK_COLUMN_LAST_UPDATE = "talk_last_update";
    public static final String TALK_COLUMN_FAVORITE = "talk_favorite";

    public static final String CONFIG_TABLE_NAME = "config";
    public static final String CONFIG_COLUMN_NAME = "name";
    public static final String CONFIG_COLUMN_VALUE = "value";

    public static final String BLOCKED_TABLE_NAME = "blocked";
    public static final String BLOCKED_COLUMN_ID_PROFILE = "id_profile";
    public static final String BLOCKED_COLUMN_ID_SERVER = "id_server";
    public static final String BLOCKED_COLUMN_NICK = "nick";
    public static final String BLOCKED_COLUMN_AGE = "age";
    public static final String BLOCKED_COLUMN_GENDER = "gender";
    public static final String BLOCKED_COLUMN_IMAGE = "image";
    public static final String BLOCKED_COLUMN_IMAGE_THUMB = "image_thumb";

    /**
     * One helper for the whole app, so every DAO shares the database it opens and caches.
     */
    private static BaseDao instance;

    private BaseDao() {
        // Takes the context MyApplication stored in its onCreate, so the first getInstance must
        // come after that point.
        super(MyApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized BaseDao getInstance() {
        if (instance == null) {
            instance = new BaseDao();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. type is NOT NULL with a default of
        // 1, so a row inserted without a type still reads back with one; date_time, size and
        // seconds default to 0.
        db.execSQL("CREATE TABLE " + MESSAGE_TABLE_NAME + " (" + MESSAGE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MESSAGE_COLUMN_ID_SERVER + " TEXT, " + MESSAGE_COLUMN_ID_TALK_SERVER + " TEXT, "
                + MESSAGE_COLUMN_ID_PROFILE + " TEXT, " + MESSAGE_COLUMN_TYPE + " INTEGER NOT NULL DEFAULT 1, "
                + MESSAGE_COLUMN_MSG + " TEXT, " + MESSAGE_COLUMN_MINE + " INTEGER, "
                + MESSAGE_COLUMN_DATE_TIME + " INTEGER DEFAULT 0, " + MESSAGE_COLUMN_STATUS + " INTEGER, "
                + MESSAGE_COLUMN_URL + " TEXT, " + MESSAGE_COLUMN_URL_THUMB + " TEXT, "
                + MESSAGE_COLUMN_SIZE + " INTEGER DEFAULT 0, " + MESSAGE_COLUMN_SECONDS + " INTEGER DEFAULT 0)");
        // These indexes let lookups by talk server id and by message server id avoid scanning the
        // whole message table.
        db.execSQL("CREATE INDEX message_talk ON " + MESSAGE_TABLE_NAME + "(" + MESSAGE_COLUMN_ID_TALK_SERVER + ")");
        db.execSQL("CREATE INDEX message_server ON " + MESSAGE_TABLE_NAME + "(" + MESSAGE_COLUMN_ID_SERVER + ")");

        // Nothing here is unique apart from _id, so the same server id and type can be queued more
        // than once.
        db.execSQL("CREATE TABLE " + SYNC_TABLE_NAME + " (" + SYNC_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SYNC_COLUMN_ID_SERVER + " TEXT, " + SYNC_COLUMN_TYPE + " INTEGER, "
                + SYNC_COLUMN_VALUE + " TEXT, " + SYNC_COLUMN_EMIT + " TEXT)");

        // talk_id_server is UNIQUE, so inserting a server id already present fails unless the DAO
        // asks for replace or ignore. Several rows can still have a NULL server id, because SQLite
        // does not count NULLs as duplicates.
        db.execSQL("CREATE TABLE " + TALK_TABLE_NAME + " (" + TALK_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TALK_COLUMN_ID_SERVER + " TEXT UNIQUE, " + TALK_COLUMN_ID_PROFILE + " TEXT, "
                + TALK_COLUMN_NICK + " TEXT, " + TALK_COLUMN_AGE + " INTEGER, " + TALK_COLUMN_GENDER + " TEXT, "
                + TALK_COLUMN_IMAGE + " TEXT, " + TALK_COLUMN_IMAGE_THUMB + " TEXT, " + TALK_COLUMN_IMAGES + " TEXT, "
                + TALK_COLUMN_NEED_EVAL + " INTEGER DEFAULT 0, " + TALK_COLUMN_STATUS + " INTEGER, "
                + TALK_COLUMN_NEWS + " INTEGER DEFAULT 0, " + TALK_COLUMN_LAST_MESSAGE_ID + " INTEGER DEFAULT 0, "
                + TALK_COLUMN_LAST_UPDATE + " INTEGER, " + TALK_COLUMN_FAVORITE + " INTEGER DEFAULT 0)");

        // name is the primary key, so each config name holds exactly one value.
        db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME + " (" + CONFIG_COLUMN_NAME + " TEXT PRIMARY KEY, "
                + CONFIG_COLUMN_VALUE + " TEXT)");

        // The profile id is the primary key, so a profile has at most one row; BlockedDao.insert
        // relies on this to replace the row when a profile is blocked again.
        db.execSQL("CREATE TABLE " + BLOCKED_TABLE_NAME + " (" + BLOCKED_COLUMN_ID_PROFILE + " TEXT PRIMARY KEY, "
                + BLOCKED_COLUMN_ID_SERVER + " TEXT, " + BLOCKED_COLUMN_NICK + " TEXT, " + BLOCKED_COLUMN_AGE + " INTEGER, "
                + BLOCKED_COLUMN_GENDER + " TEXT, " + BLOCKED_COLUMN_IMAGE + " TEXT, " + BLOCKED_COLUMN_IMAGE_THUMB + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
