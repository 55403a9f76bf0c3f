package com.dalledor.apps.iform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.data.DatabaseHelper;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EMApplicationTest {

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(1))) return true;
            }
        }
        return false;
    }

    @Test
    public void startCopiesTheBundledDatabaseAndUpgradesItToVersion5() {
        // Robolectric has already run this application's start, so these assertions check what
        // start left behind.
        EMApplication app = (EMApplication) RuntimeEnvironment.getApplication();
        assertSame(app, EMApplication.getInstance());
        assertTrue(app.getDatabasePath(DatabaseHelper.dataDbName()).exists());
        SQLiteDatabase db = EMApplication.getDatabase();
        assertEquals(5, db.getVersion());
        // Passing the table name as the assertion message makes a failure name the missing table.
        for (String table : new String[]{"ZCElementDependency", "ZCCompanyInfo", "ZCRecordPostProcessing", "ZCUser",
                "ZCUserPage", "ZCUserGroup", "ZCPageGroup", "ZCPageLabel", "ZCElementLabel", "ZCOptionsLabel", "ZCVersion"}) {
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
                assertTrue(table, c.moveToFirst());
            }
        }
        assertTrue(hasColumn(db, "ZCPage", "IS_LOOKUP"));
        assertTrue(hasColumn(db, "ZCDataRecord", "JAVASCRIPT_STATE"));
        assertTrue(hasColumn(db, "ZCOptions", "CONDITION_VALUE"));
        assertTrue(EMApplication.getDatabaseHelper().isDatabaseIndexUpdated());
        assertTrue(EMApplication.getMediaFolder().isDirectory());
        assertTrue(EMApplication.getDeviceIdentifier().startsWith("35"));
    }

    @Test
    public void aCopyThatFailsPartwayLeavesNoDatabaseFile() {
        Context base = RuntimeEnvironment.getApplication();
        // The anonymous subclass is attached to the real base context so only getResources
        // changes, and every raw resource it opens is served by the failing stream.
        EMApplication app = new EMApplication() {
            { attachBaseContext(base); }

            @Override
            public Resources getResources() {
                Resources res = base.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // storage fills up after the first few kilobytes
                        return new InputStream() {
                            int n;

                            @Override
                            public int read() throws IOException {
                                // The counter starts at 0, so the stream gives 4097 zero bytes and
                                // throws on the next read.
                                if (n++ > 4096) throw new IOException("No space left on device");
                                return 0;
                            }
                        };
                    }
                };
            }
        };
        // The failed copy must reach the caller as a RuntimeException and must leave no file
        // behind.
        assertThrows(RuntimeException.class, () -> app.openDatabase("partial.db"));
        assertFalse(app.getDatabasePath("partial.db").exists());
    }

    @Test
    public void companyInfoKeepsRowOneFromStartToStart() {
        // the first start creates row 1, whose company info the first sync downloads whatever its version;
        // settings are saved there and read back at the next start
        ZCCompanyInfo info = ZCCompanyInfo.getNewSharedCompanyInfo();
        assertTrue(ZCCompanyInfo.shouldDownloadCompanyInfo(1));
        assertEquals(Collections.singletonList(null), info.getValidServerIdList());
        info.setAppBackground(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        info.save();
        assertNotNull(ZCCompanyInfo.getNewSharedCompanyInfo().getAppBackground());
        // A count of one shows that save updated row 1 rather than inserting a second row.
        try (Cursor c = EMApplication.getDatabase().rawQuery("SELECT COUNT(*) FROM ZCCompanyInfo", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void aSyncRefreshingTheCompanyInfoNeverShowsItNullToTheScreen() throws Exception {
        // the sync's worker thread refreshes the shared company info while the screen reads it
        Thread sync = new Thread(() -> {
            for (int i = 0; i < 30; i++) ZCCompanyInfo.getNewSharedCompanyInfo();
        });
        sync.start();
        while (sync.isAlive()) {
            assertNotNull(ZCCompanyInfo.getSharedCompanyInfo());
        }
        sync.join();
    }

    @Test
    public void dataDbNameFollowsTheStoredUserName() {
        Context context = RuntimeEnvironment.getApplication();
        // an ordinary build has no default user name, so a new app starts on the fallback file
        assertEquals("emdb.db", DatabaseHelper.dataDbName());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "john doe@x").commit();
        // The stored name is URL-encoded before ".db" is added: the space becomes "+" and "@"
        // becomes "%40".
        assertEquals("john+doe%40x.db", DatabaseHelper.dataDbName());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "").commit();
        // With an empty stored name and newApp set to false, the fallback file name is expected
        // again.
        context.getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
        assertEquals("emdb.db", DatabaseHelper.dataDbName());
    }

    @Test
    public void upgradeFromVersion4RebuildsZCVersionWithoutIndexing() {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        // Dropping ZCVersion and setting version 4 makes a version-4 database, and reopening it
        // runs the upgrade.
        db.execSQL("DROP TABLE ZCVersion");
        db.setVersion(4);
        EMApplication.getInstance().closeDatabase();
        EMApplication.getInstance().openDatabase(DatabaseHelper.dataDbName());
        assertEquals(5, EMApplication.getWriteableDatabase().getVersion());
        // The upgrade from 4 must leave the index-updated flag false, unlike the fresh start in
        // the first test.
        assertFalse(EMApplication.getDatabaseHelper().isDatabaseIndexUpdated());
    }

    @Test
    public void errorReporterWritesAReportAndHandsTheCrashOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Throwable[] handedOn = new Throwable[1];
        // A recording handler takes the place of the default one, so the handed-on crash can be
        // checked without ending the test JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.init(context);
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("inner"));
        reporter.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        // Exactly one report is expected, and it must hold the messages of both the crash and its
        // cause.
        File[] reports = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("boom"));
        assertTrue(report.contains("inner"));
    }
}
