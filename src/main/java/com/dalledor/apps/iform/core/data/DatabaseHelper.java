/*
 * Manages the app's SQLite form database, whose file is named after the current user, and keeps
 * its schema current through cumulative version steps. dataDbName derives the file name from
 * preferences and is used by the constructor, the file-existence checks and the open/rekey
 * helpers. onCreate and onUpgrade both run one chain of schema blocks, and the final block builds
 * indexes, whose state is tracked in the ZCVersion key/value table through getVersion and
 * setVersion. initializeDatabase and rekeyDatabase close and reopen the application-wide database
 * held by EMApplication, passing the password kept in the default preferences.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opened at schema version 5; emptyDatabase and the file checks are also reachable through static
 * or application-wide state rather than only through this instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Context given to the constructor, used later to reach the default shared preferences holding
     * the password.
     */
    private final Context mContext;

    /**
     * Holds the last name produced by dataDbName; every call recomputes it rather than reusing it.
     */
    private static String sDbName = null;

    /**
     * Builds the database file name from the stored username: a new app with no username falls
     * back to the default user name resource, and a non-empty name is URL-encoded with ISO-8859-1
     * and given a ".db" suffix, so "john doe" becomes "john+doe.db". An installed app with an
     * empty username, or an encoding failure, yields "emdb.db".
     */
    public static String dataDbName() {
        EMApplication app = EMApplication.getInstance();
        Context context = app.getApplicationContext();

        SharedPreferences appPrefs = context.getSharedPreferences("AppPreferences", 0);
        boolean newApp = appPrefs.getBoolean("newApp", true);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String username = sharedPref.getString("username", "");
        // The default name is only substituted while "newApp" is still true, which is also its
        // value when the flag was never written.
        if (newApp && (username == null || username.length() == 0)) {
            username = context.getString(R.string.default_user_name);
        }
        if (username != null && username.length() > 0) {
            try {
                sDbName = URLEncoder.encode(username, "ISO-8859-1") + ".db";
                return sDbName;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        sDbName = "emdb.db";
        return sDbName;
    }

    /**
     * SQLiteOpenHelper compares 5 with the version stored in the file and calls onCreate for a new
     * file or onUpgrade for an older one on first open.
     */
    public DatabaseHelper(Context context) {
        super(context, dataDbName(), null, 5);
        mContext = context;
    }

    /**
     * Removes every row from the listed form tables but keeps the tables themselves; ZCVersion is
     * not listed, so the recorded index version survives a wipe.
     */
    public static void emptyDatabase() {
        String[] tables = {"ZCDataField", "ZCDataFieldBlob", "ZCDataRecord", "ZCElementDependency",
                "ZCOptions", "ZCOptionList", "ZCElement", "ZCPage", "ZCCompanyInfo",
                "ZCRecordPostProcessing", "ZCUser", "ZCUserPage", "ZCPageLabel", "ZCElementLabel",
                "ZCOptionsLabel","ZCUserGroup","ZCPageGroup" };
        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        for (String table : tables) {
            database.delete(table, null, null);
        }
        File folder = EMApplication.getMediaFolder();
        // listFiles returns null when the folder is missing or unreadable, hence the guard; only
        // direct entries are removed, and File.delete leaves non-empty subfolders in place.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                @SuppressWarnings("unused")
                boolean result = file.delete();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.i("em2.DatabaseHelper", "Creating database version 5");
        // A new file goes through the same path as an upgrade from version 0, so every block below
        // runs in order.
        onUpgrade(database, 0, 5);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        Log.i("em2.DatabaseHelper", "Opening database");

        super.onOpen(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Log.w("em2.DatabaseHelper", "Upgrading database from version " + oldVersion + " to version "
                + newVersion);

        // The version-1 block alters ZCPage, ZCElement, ZCDataRecord, ZCOptions and ZCOptionList,
        // so these tables must already be present in the file when it runs.
        if (oldVersion <= 0) {
            Log.d("em2.DatabaseHelper", "Running version 1 SQL statements");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN SORT_ORDER INTEGER");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_VALUE TEXT");
            database.execSQL("CREATE TABLE ZCElementDependency (PARENT_ELEMENT_ID INTEGER NOT NULL , NOTIFY_ELEMENT_ID INTEGER NOT NULL )");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN ATTACHMENT_LINK TEXT");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN CREATED_LOCATION TEXT");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN MODIFIED_LOCATION TEXT");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL TEXT");
            database.execSQL("UPDATE ZCPage SET LABEL=NAME");

            // ZCOptions is rebuilt by copying through a temporary table with SELECT *, which only
            // works while the old table has exactly these six columns in this order.
            database.execSQL("CREATE TEMPORARY TABLE TMPTABLE ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
            database.execSQL("INSERT INTO TMPTABLE SELECT * FROM ZCOptions");
            database.execSQL("DROP TABLE ZCOptions");
            database.execSQL("CREATE TABLE ZCOptions ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
            database.execSQL("INSERT INTO ZCOptions SELECT * FROM TMPTABLE");
            database.execSQL("DROP TABLE TMPTABLE");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ID INTEGER");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_SERVER_ID INTEGER");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN IS_SUB INTEGER");
            database.execSQL("CREATE TABLE ZCCompanyInfo ('ID' integer primary key, 'VERSION' integer, 'NAME' text, 'TITLE' text, 'FAQURL' text, 'HOMEMESSAGEURL' text, 'HOMEMESSAGEFILEPATH' text, 'BACKGROUND' blob)");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ELEMENT_ID INTEGER");
            database.execSQL("ALTER TABLE ZCOptions ADD COLUMN CONDITION_VALUE text");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN SERVER_ID INTEGER");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_FROM_SERVER INTEGER");

            database.execSQL("ALTER TABLE ZCOptionList ADD COLUMN REFERENCE_ID text");
            database.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_ID INTEGER");
            database.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_INDEX INTEGER");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_READONLY INTEGER");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN FAQFILEPATH text");

            database.execSQL("CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL , ACTION TEXT NOT NULL )");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN LAST_RECORD_DATE REAL");

            database.execSQL("ALTER TABLE ZCElement ADD COLUMN VALIDATION_MESSAGE TEXT");

            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BACKGROUNDLANDSCAPE BLOB");
            database.execSQL("CREATE TABLE ZCUser ('ID' integer primary key, 'USERNAME' text NOT NULL, 'PROFILE_ID' integer NOT NULL, 'IS_ACTIVE' integer NOT NULL )");
            database.execSQL("CREATE TABLE ZCUserPage ('ID' integer primary key, 'USERID' integer NOT NULL, 'PAGEID' integer NOT NULL, 'IS_COLLECT' integer NOT NULL, 'IS_VIEW' integer NOT NULL)");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND BLOB");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND2 BLOB");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DONEBUTTON BLOB");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SYNCBUTTON BLOB");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BASE_COLOR text");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TOP_TEXT_COLOR text");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_COLOR text");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_HL_COLOR text");

            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_LOOKUP INTEGER");
            database.execSQL("ALTER TABLE ZCPAGE ADD COLUMN IS_LOOKUP INTEGER");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH text");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH_COL text");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_JAVASCRIPT text");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PAGE_JAVASCRIPT text");

            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APP_IDLE_TIMEOUT REAL");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOGIN_FAIL_COUNT INTEGER");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RSA_PUB_KEY text");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ENCRYPT text");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_HIDE_TYPING text");
            database.execSQL("ALTER TABLE ZCUser ADD COLUMN HEARTBEAT text");
            database.execSQL("ALTER TABLE ZCOptionList ADD COLUMN OPTION_ICONS_URL text");
            database.execSQL("ALTER TABLE ZCOptions ADD COLUMN ICON BLOB");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN LABEL_ICON BLOB");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL_ICONS_URL text");
            database.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_TYPE integer");
            database.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_CREATE_TICKET integer");
            database.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_SERVICE_TICKET integer");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_ACCESS_TOKEN text");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_TOKEN_SECRET text");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN ON_CHANGE text");

            database.execSQL("CREATE TABLE ZCUserGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'USER_ID' integer NOT NULL, PRIMARY KEY (ID) )");
            database.execSQL("CREATE TABLE ZCPageGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'PAGE_ID' integer NOT NULL, PRIMARY KEY (ID) )");
            database.execSQL("ALTER TABLE ZCUser ADD COLUMN IS_GROUP INTEGER");

            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RECORDS_DOWNLOAD_SIZE INTEGER");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOCATION_UPDATE_IN_METERS INTEGER");

            database.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ACTION integer");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN KEYBOARD_TYPE integer");
            database.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_LABEL text");
            database.execSQL("CREATE TABLE ZCPageLabel ('PAGE_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY (PAGE_ID, LANG_CODE) )");
            database.execSQL("CREATE TABLE ZCElementLabel ('PAGE_ID' integer NOT NULL, 'ELEMENT_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, 'CONDITION' text, PRIMARY KEY(PAGE_ID, ELEMENT_ID, LANG_CODE))");
            database.execSQL("CREATE TABLE ZCOptionsLabel ('OPTION_ID' integer NOT NULL, 'OPTION_LIST_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY(OPTION_LIST_ID, OPTION_ID, LANG_CODE) )");

        }
        // Each later block runs when the stored version is below its number, so upgrading from 3
        // runs only the version 4 and 5 blocks, while a new file runs all of them.
        if (oldVersion < 2) {
            Log.d("em2.DatabaseHelper", "Running version 2 SQL statements");
            database.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN JAVASCRIPT_STATE TEXT");
        }
        if (oldVersion < 3) {
            Log.d("em2.DatabaseHelper", "Running version 3 SQL statements");
            database.execSQL("ALTER TABLE ZCUser ADD COLUMN FIRSTNAME TEXT");
            database.execSQL("ALTER TABLE ZCUser ADD COLUMN LASTNAME TEXT");
            database.execSQL("ALTER TABLE ZCUser ADD COLUMN EMAIL TEXT");
        }
        if (oldVersion < 4) {
            Log.d("em2.DatabaseHelper", "Running version 4 SQL statements");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BUTTON_TEXT_COLOR TEXT");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SHOW_SUBMIT_BUTTON INTEGER");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN ENABLE_BUTTON_TEXT_COLOR INTEGER");

            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_USER_ID TEXT");


            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN PROFILE_ID INTEGER");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SERVER_ID TEXT");
            database.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN OLD_SERVER_ID_LIST TEXT");

            // Resetting VERSION to 0 marks every company info row as outdated after its new
            // columns are added.
            database.execSQL("UPDATE ZCCompanyInfo SET VERSION = 0");
        }
        if (oldVersion < 5) {
            Log.d("em2.DatabaseHelper", "Running version 5 SQL statements");
            // Dropping before creating lets this block run whether or not an older ZCVersion table
            // is present, but any recorded versions are lost.
            database.execSQL("DROP TABLE IF EXISTS ZCVersion");
            database.execSQL("CREATE TABLE ZCVersion ('TYPE' TEXT PRIMARY KEY NOT NULL, 'VERSION' INTEGER NOT NULL)");
        }
        // Create index after all upgrades.
        if (oldVersion <= 0) {
            // Indexing must follow the version-5 block because it reads and writes ZCVersion, and
            // it relies on the PARENT_ID, SERVER_ID and PARENT_ELEMENT_ID columns added in version
            // 1.
            indexDatabase(database);
        }
    }

    /**
     * Looks up the stored version for a key in ZCVersion and returns 0 when no row exists, so a
     * missing key and a key set to 0 look the same.
     */
    public int getVersion(SQLiteDatabase database, String type) {

        int version = 0;

        Cursor cursor = database.rawQuery("SELECT VERSION FROM ZCVersion WHERE TYPE=? LIMIT 1",
                new String[]{type});
        try {
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d("em2.DatabaseHelper", "Get version for " + type + " = " + version);
        return version;
    }

    /**
     * Upserts the version for a key: TYPE is the primary key, so CONFLICT_REPLACE overwrites an
     * existing row instead of failing.
     */
    public void setVersion(SQLiteDatabase database, String type, int version) {

        ContentValues values = new ContentValues();
        values.put("TYPE", type);
        // The number is passed as text; the INTEGER column type makes SQLite store it as an
        // integer, so getInt reads it back.
        values.put("VERSION", Integer.toString(version));

        database.insertWithOnConflict("ZCVersion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("em2.DatabaseHelper", "Set version " + version + " for " + type);
    }

    /**
     * True once indexDatabase has recorded index version 1 or higher.
     */
    public boolean isDatabaseIndexUpdated() {
        return getVersion(getReadableDatabase(), "DATABASE_INDEX_VERSION") > 0;
    }

    public void indexDatabase() {
        indexDatabase(getWritableDatabase());
    }

    /**
     * Creates the record and field lookup indexes when no index version is recorded, then records
     * version 1.
     */
    public void indexDatabase(SQLiteDatabase database) {

        int version = getVersion(database, "DATABASE_INDEX_VERSION");
        if (version <= 0) {
            Log.d("em2.DatabaseHelper", "Running version 1 SQL indexing statements");
            // IF NOT EXISTS keeps a repeated run from failing when the indexes were built before
            // ZCVersion was reset.
            database.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx1 "
                    + "ON ZCDataRecord (PARENT_ID, PAGE_ID, PARENT_ELEMENT_ID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx2 "
                    + "ON ZCDataRecord (PAGE_ID, SERVER_ID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx1 "
                    + "ON ZCDataField (RECORD_ID, ELEMENT_ID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx2 "
                    + "ON ZCDataField (PAGE_ID, ELEMENT_ID)");
        }
        // Written on every call, even when the indexes were already present, so the key always
        // ends at 1.
        setVersion(database, "DATABASE_INDEX_VERSION", 1);
    }

    public boolean databaseFileExists() {
        String dbName = dataDbName();
        return databaseFileExists(dbName);
    }

    /**
     * getDatabasePath resolves the name inside the app's private database directory, the same
     * location SQLiteOpenHelper uses for a bare name.
     */
    public boolean databaseFileExists(String dbName) {
        Context context = EMApplication.getInstance().getApplicationContext();
        File file = context.getDatabasePath(dbName);
        return file.exists();
    }

    /**
     * Reopens the application database under the current user's file name and returns true in
     * every case. When the file is not found yet, the stored password is first recorded as the
     * last good password, so later rekeys start from it.
     */
    public boolean initializeDatabase() {
        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        String key = sharedPref.getString("password", "");

        if (database != null) {
            String dbName = dataDbName();

            boolean created = false;
            if (!databaseFileExists())
                created = true;

            if (created) {
                EMApplication.getInstance().setLastGoodPassword(key);
            }
            // The preference read falls back to "", so the reopen is skipped only when a null
            // value was saved for the password.
            if (key != null) initializeDatabaseWithName(dbName, key, null);
        }
        return true;
    }

    /**
     * Closes whatever database the application holds, then opens the named one, so callers always
     * end up connected to dbName; it returns true in every case.
     */
    public boolean initializeDatabaseWithName(String dbName, String key, String newKey) {

        EMApplication.getInstance().closeDatabase();
        EMApplication.getInstance().openDatabase(dbName);

        return true;
    }

    /**
     * Reopens the current user's database, passing the last good password as the old key and the
     * password now in preferences as the new key. The new password then becomes the last good one,
     * even when the reopen was skipped for a null password.
     */
    public boolean rekeyDatabase() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key = sharedPref.getString("password", "");
        String dbName = dataDbName();
        if (key != null)
            initializeDatabaseWithName(dbName, EMApplication.getInstance().getLastGoodPassword(),
                    key);
        EMApplication.getInstance().setLastGoodPassword(key);
        return true;
    }

}
