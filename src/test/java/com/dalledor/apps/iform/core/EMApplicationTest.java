package com.dalledor.apps.iform.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.data.DatabaseHelper;
import com.dalledor.apps.iform.core.util.ErrorReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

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
        EMApplication app = (EMApplication) RuntimeEnvironment.getApplication();
        assertSame(app, EMApplication.getInstance());
        assertTrue(app.getDatabasePath(DatabaseHelper.dataDbName()).exists());
        SQLiteDatabase db = EMApplication.getDatabase();
        assertEquals(5, db.getVersion());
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
        assertTrue(EMApplication.getDeviceId_2().startsWith("35"));
    }

    @Test
    public void dataDbNameFollowsTheStoredUserName() {
        Context context = RuntimeEnvironment.getApplication();
        // an ordinary build has no default user name, so a new app starts on the fallback file
        assertEquals("emdb.db", DatabaseHelper.dataDbName());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "john doe@x").commit();
        assertEquals("john+doe%40x.db", DatabaseHelper.dataDbName());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "").commit();
        context.getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
        assertEquals("emdb.db", DatabaseHelper.dataDbName());
    }

    @Test
    public void upgradeFromVersion4RebuildsZCVersionWithoutIndexing() {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.execSQL("DROP TABLE ZCVersion");
        db.setVersion(4);
        EMApplication.getInstance().closeDatabase();
        EMApplication.getInstance().openDatabase(DatabaseHelper.dataDbName());
        assertEquals(5, EMApplication.getWriteableDatabase().getVersion());
        assertFalse(EMApplication.getDatabaseHelper().isDatabaseIndexUpdated());
    }

    @Test
    public void errorReporterWritesAReportAndHandsTheCrashOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.init(context);
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("inner"));
        reporter.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
        File[] reports = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("boom"));
        assertTrue(report.contains("inner"));
    }
}
