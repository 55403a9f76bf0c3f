/*
 * Keeps process-wide state in static fields that the rest of the app reads through static getters.
 * onCreate runs once per process: it sets sInstance, prepares the database, derives a device
 * identifier, builds the shared date formats, and starts error reporting and location lookup.
 * openDatabase copies a bundled database file on first run and creates the helper. getDatabase and
 * getWriteableDatabase then go through that helper, so they work only after openDatabase has run.
 * closeDatabase drops the cached handles and raises the close flag, and openDatabase clears it
 * again.
 */
package com.dalledor.apps.iform.core;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;

import com.esri.android.runtime.ArcGISRuntime;
import com.dalledor.apps.iform.core.data.DatabaseHelper;
import com.dalledor.apps.iform.core.util.ErrorReporter;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Base class for maintaining global application state.
 */
public class EMApplication extends Application {

    /**
     * These formats always use the US short style, so their text does not follow the device
     * locale; refreshDateTimeFormat rebuilds all three.
     */
    public static DateFormat DefaultDateTimeFormat;
    public static DateFormat DefaultDateFormat;
    public static DateFormat DefaultTimeFormat;

    /**
     * getDatabase opens this handle on first use and then reuses it; closeDatabase nulls it so the
     * next call opens it again through the current helper.
     */
    protected static SQLiteDatabase sReadOnlyDatabase;
    protected static File sMediaFolder;
    protected static String mUsername;
    protected static String mDeviceId;

    /**
     * This is an instance field, not a static one, so callers reach it through getInstance(); it
     * lives only in memory.
     */
    private String mLastGoodPassword;
    /**
     * openDatabase and closeDatabase set these flags, and isResetAdapter and isCloseAdapter are
     * the only ways to read them.
     */
    private boolean mResetAdapter;
    private boolean mCloseAdapter;

    public static EMApplication sInstance;
    protected static DatabaseHelper sDatabaseHelper;
    protected static SQLiteDatabase sWritableDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        // sInstance stays null until this line runs, so getInstance() returns null before the
        // application is created.
        EMApplication.sInstance = this;

        // The first open passes false for the reset flag, while the public overload always passes
        // true.
        openDatabase(DatabaseHelper.dataDbName(),false);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getDeviceId() != null)
            mDeviceId = tm.getDeviceId();
        else {
            // When there is no telephony id, the fallback builds one from 13 digits, each the last
            // digit of a Build string's length (for example, BOARD of length 7 gives 7), after a
            // leading "35", making 15 characters; identical builds yield identical ids.
            int abiInfo;
            // CPU_ABI is used below API 21, and the first SUPPORTED_ABIS entry from then on.
            if (Build.VERSION.SDK_INT < 21)
                abiInfo = Build.CPU_ABI.length() % 10;
            else
                abiInfo = Build.SUPPORTED_ABIS[0].length() % 10;

            // Locale.US keeps the digits ASCII whatever the device language.
            mDeviceId = String.format(Locale.US, "35%d%d%d%d%d%d%d%d%d%d%d%d%d",
                    Build.BOARD.length() % 10, Build.BRAND.length() % 10, abiInfo, Build.DEVICE.length() % 10,
                    Build.DISPLAY.length() % 10, Build.HOST.length() % 10, Build.ID.length() % 10,
                    Build.MANUFACTURER.length() % 10, Build.MODEL.length() % 10, Build.PRODUCT.length() % 10,
                    Build.TAGS.length() % 10, Build.TYPE.length() % 10, Build.USER.length() % 10);
        }


        refreshDateTimeFormat();
        ErrorReporter.getInstance().init(this);

        //Setting up location helper
        LocationHelper.getInstance().locate(this);

        //Setting the ArcGIS client ID
        ArcGISRuntime.setClientId("YOUR_ARCGIS_CLIENT_ID");
    }

    @Override
    public void onTerminate() {

        // The platform calls onTerminate only in emulated process environments, never on
        // production devices.
        mResetAdapter = false;
        mCloseAdapter = true;

        if (sReadOnlyDatabase != null && sReadOnlyDatabase.isOpen()) {
            sReadOnlyDatabase.close();
        }
        if (sWritableDatabase != null && sWritableDatabase.isOpen()) {
            sWritableDatabase.close();
        }

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // install runs here, before onCreate, so that classes in secondary dex files can be loaded
        // by the time onCreate uses them.
        MultiDex.install(this);
    }

    // accessor
    public static EMApplication getInstance() {
        return sInstance;

    }

    public boolean closeDatabase() {

        // Both handles are nulled as well as closed, so getDatabase reopens rather than returning
        // a closed handle; the result is always true.
        mResetAdapter = false;
        mCloseAdapter = true;

        if (sReadOnlyDatabase != null) {
            sReadOnlyDatabase.close();
            sReadOnlyDatabase = null;
        }
        if (sWritableDatabase != null) {
            sWritableDatabase.close();
            sWritableDatabase = null;
        }
        return true;
    }

    public void openDatabase(String dbName) {
        openDatabase(dbName,true);
    }
    /**
     * Creates a new helper, copies the bundled database if the file is absent, and makes sure the
     * media folder exists. The reset flag is taken from the caller, and the close flag is cleared.
     */
    private void openDatabase(String dbName, boolean resetAdapter) {

        sDatabaseHelper = new DatabaseHelper(this);
        mResetAdapter = resetAdapter;
        mCloseAdapter = false;

        //Copying the default exzact mobile db file, if db does not exists in device
        File dbFile = getDatabasePath(dbName);
        // An existing file is never overwritten, so the data on the device survives restarts.
        if (!dbFile.exists()) {
            try {
                //Ensure that the directory where the database will be copied exists
                File f = new File(dbFile.getParent());
                f.mkdirs();

                try (InputStream is = getResources().openRawResource(R.raw.exzactmobiledb);
                     FileOutputStream fos = new FileOutputStream(dbFile)) {
                    byte[] buffer = new byte[2048];
                    int length;
                    // read returns -1 at end of stream, which ends the loop; the data is copied in
                    // 2048-byte chunks.
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first; here it
                // is only logged, and start-up continues without deleting anything.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // a partial copy is removed and the start stops here, before the helper makes an
                // empty database in its place, so the next start copies the bundled one again
                dbFile.delete();
                throw new RuntimeException(e);
            }
        }
        // For example, "data.db" gives "data/media" under the app's files directory. dbName must
        // contain a dot, or substring(0, -1) throws.
        String folderName = dbName.substring(0, dbName.lastIndexOf(".")) + "/media";
        sMediaFolder = new File(getFilesDir(), folderName);
        if (!sMediaFolder.exists()) sMediaFolder.mkdirs();
    }

    public static SQLiteDatabase getDatabase() {
        // The readable handle is opened lazily on the first call and cached in the static field.
        if (EMApplication.sReadOnlyDatabase == null) {
            EMApplication.sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase();
        }

        return EMApplication.sReadOnlyDatabase;
    }

    public static SQLiteDatabase getWriteableDatabase() {
        // This handle is not cached here; each call asks the helper.
        return sDatabaseHelper.getWritableDatabase();
    }

    public static DatabaseHelper getDatabaseHelper() {
        return sDatabaseHelper;
    }

    public static File getMediaFolder() {
        return sMediaFolder;
    }

    public static String getDeviceIdentifier() {
        return mDeviceId;
    }

    public static void setUserName(String userName) {
        EMApplication.mUsername = userName;
    }

    public static String getUserName() {
        return mUsername;
    }


    public static void refreshDateTimeFormat() {
        DefaultDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        DefaultDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        DefaultTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
    }


    public void setLastGoodPassword(String password) {
        this.mLastGoodPassword = password;

    }

    public String getLastGoodPassword() {
        return this.mLastGoodPassword;
    }

    public boolean isResetAdapter() {
        return mResetAdapter;
    }

    public boolean isCloseAdapter() {
        return mCloseAdapter;
    }
}
