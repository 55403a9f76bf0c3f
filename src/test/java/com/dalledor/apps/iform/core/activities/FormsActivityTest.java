/*
 * End-to-end Robolectric tests of the forms screen: first start, login, sync, upload, logout,
 * database indexing, re-keying, remote wipe and cancel, all run against a local XML-RPC server
 * started for each test. AsyncTasks are sent to real threads kept in syncs. idle() drains the main
 * looper until those threads have ended and what they posted has run, so each test can check the
 * screen, the database and server.calls right after an action. The helpers tiles, query and
 * message turn the grid, SQL results and dialogs into strings for compact asserts. account() saves
 * a returning user, and readyRecord() writes a finished record the way the editor does.
 */
package com.dalledor.apps.iform.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;

import exzact.XmlRpcStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The start, settings, log in, sync, upload, log out and index jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormsActivityTest {

    /**
     * Holds the threads started for AsyncTasks. It is a copy-on-write list because the executor
     * adds to it while idle() streams over it, possibly from another thread.
     */
    static final List<Thread> syncs = new CopyOnWriteArrayList<Thread>();
    XmlRpcStandIn server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which tearDown closes, so rows and calls changed by one
        // test do not reach the next.
        server = XmlRpcStandIn.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the sync runs on a thread of its own, as in the app, against a stand-in that answers at once
        syncs.clear();
        // Every AsyncTask runs on its own new thread and is recorded, so idle() can tell when all
        // background work is finished.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread sync = new Thread(r);
            syncs.add(sync);
            sync.start();
        });
        // the app's statics outlive a test's application
        EMApplication.setUserName(null);
        // Reflection resets this private static to the empty string, so a user name recorded by an
        // earlier test in the same JVM does not carry over into this one.
        Field lastIndexCheck = FormsActivity.class.getDeclaredField("sLastDatabaseIndexCheckUsername");
        lastIndexCheck.setAccessible(true);
        lastIndexCheck.set(null, "");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A user who has used the app before: server and account saved. */
    void account(String username) {
        // newApp=false skips the first-start path, which otherwise opens settings; the saved
        // server, name and password are then used at login.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
        prefs.edit().putString("serverName", server.serverName()).putString("username", username)
                .putString("password", "secret").commit();
    }

    /** Runs the screen's queue until the tasks started have ended and their results are shown. */
    static void idle() {
        // Uses a no-op hook, so only the looper drain and the wait for threads take place.
        idle(() -> { });
    }

    /** As idle(), running afterTask after each task of the queue. */
    static void idle(Runnable afterTask) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            // Threads that have already ended are noted before the drain, so everything they
            // posted is run by the drain below. A thread that was still alive may post later, so
            // it stays in the list and the outer loop goes round again until no threads are left.
            List<Thread> ended = syncs.stream().filter(t -> !t.isAlive()).collect(Collectors.toList());
            while (!looper.isIdle()) {
                looper.runOneTask();
                afterTask.run();
            }
            // Only the threads noted as ended before the drain are removed. Threads that were
            // started during the drain keep the loop running.
            syncs.removeAll(ended);
        } while (!syncs.isEmpty());
    }

    /**
     * The latest dialog shown, which is how each test reads the result or prompt of the last
     * action.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        // idle() runs what the click started, such as a sync or an indexing task, before the
        // caller checks anything.
        dialog.getButton(button).performClick();
        idle();
    }

    static FormsActivity forms() {
        // setup() can start the automatic sync, and idle() waits for it to finish.
        FormsActivity activity = Robolectric.buildActivity(FormsActivity.class).setup().get();
        idle();
        return activity;
    }

    static void sync(FormsActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.activity_form_list_action_sync);
        idle();
    }

    /** "name downloaded/uploaded" of each tile, counts left out when hidden. */
    static String tiles(FormsActivity activity) {
        GridView grid = activity.findViewById(R.id.form_grid);
        ListAdapter adapter = grid.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Before the first sync the grid has no adapter, so the result is "".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, grid);
            sb.append(sb.length() > 0 ? ", " : "").append(((TextView) tile.findViewById(R.id.form_name)).getText());
            // For each tile the text is the name, then the downloaded count, then the uploaded
            // count. A hidden count shows as "-", so "Site Inspection 1 -" means one record
            // downloaded and no uploaded count shown.
            for (int id : new int[] {R.id.form_info_record_download_text_view, R.id.form_info_record_done_text_view}) {
                TextView count = tile.findViewById(id);
                sb.append(count.getVisibility() == View.VISIBLE ? " " + count.getText() : " -");
            }
        }
        return sb.toString();
    }

    static String query(String sql, String... args) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = EMApplication.getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Columns are joined by "," and rows by ";", so two rows of four columns come out
                // as "1,0,1,0;2,1,1,0". No rows gives "".
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : sb.length() > 0 ? ";" : "").append(c.getString(i));
            }
        }
        return sb.toString();
    }

    /** A finished record of the inspection form with its site name, as the record editor saves it. */
    static ZCDataRecord readyRecord(long pageId, long parentId, long parentElementId, long elementId, Object value) {
        // A record built with -1 gets its primary key from insertIntoDatabase(). The field below
        // needs that key as its RECORD_ID, so the record has to be inserted first.
        ZCDataRecord record = new ZCDataRecord(-1);
        record.insertIntoDatabase();
        record.setPageId(pageId);
        record.setParentId(parentId);
        record.setParentElementId(parentElementId);
        // A record that is not a draft is ready, and a sync uploads it.
        record.setIsDraft(false);
        record.save();
        com.dalledor.apps.iform.core.data.ZCDataField field = new com.dalledor.apps.iform.core.data.ZCDataField();
        field.insertIntoDatabase();
        field.setPageId(pageId);
        field.setElementId(elementId);
        field.setRecordId(record.getPrimaryKey());
        field.setValue(value);
        field.save();
        return record;
    }

    @Test
    public void launcherShowsTheSplashThenTheFormsScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Nothing has been started yet. Advancing the main looper by 500 ms lets the splash's
        // delayed start of the forms screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FormsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void firstStartGoesThroughSettingsToTheSyncedFormsGrid() {
        ActivityController<FormsActivity> controller = Robolectric.buildActivity(FormsActivity.class).setup();
        FormsActivity activity = controller.get();
        // Without a saved account, the forms screen first opens settings, and the grid stays
        // empty.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        assertEquals("", tiles(activity));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((EditTextPreference) settings.findPreference("serverName")).setText(server.serverName());
        ((EditTextPreference) settings.findPreference("username")).setText("inspector");
        ((EditTextPreference) settings.findPreference("password")).setText("secret");
        // These two asserts show that opening settings writes the defaults: a label font size of
        // "12" and autoSync on.
        assertEquals("12", prefs.getString("labelFontSize", null));
        assertTrue(prefs.getBoolean("autoSync", false));
        settings.finish();

        // back on the forms screen the empty grid starts a sync
        controller.pause().resume();
        // The resume after settings starts a sync, and idle() waits for its thread and its result
        // dialog.
        idle();
        assertEquals(server.serverName(), activity.serverProxy.getServerName());
        assertEquals(activity.getString(R.string.synchronization_successful), message(dialog()));
        assertEquals("Site Inspection 1 -, Field Map - -", tiles(activity));
        assertEquals("inspector", EMApplication.getUserName());
        // The database file is named after the signed-in user, so each user has a database of
        // their own.
        assertTrue(EMApplication.getDatabaseHelper().getDatabaseName().endsWith("inspector.db"));
    }

    @Test
    public void loginDialogAsksAgainForAMissingNameThenSyncs() {
        // A blank saved name makes the screen ask for a login.
        account("");
        FormsActivity activity = forms();
        AlertDialog login = dialog();
        // Pressing OK with the name still empty shows the required-name message, and the login
        // dialog comes back as the latest dialog.
        press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.menu_username_required), message(dialog()));
        login = dialog();
        ((EditText) login.findViewById(R.id.login_name)).setText("surveyor");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals("surveyor", prefs.getString("username", null));
        assertEquals(activity.getString(R.string.synchronization_successful), message(dialog()));
        assertEquals("Field Map - -", tiles(activity));
        // The first call the server sees uses the name typed into the dialog, not the blank saved
        // one.
        assertEquals("login35 surveyor", server.calls.get(0));
    }

    @Test
    public void anUnknownUserGetsTheErrorDialog() {
        account("nobody");
        FormsActivity activity = forms();
        // The server's error text is shown as it came. Only the login call was made, no sync
        // handler is left and the progress dialog is gone, so the sync has fully ended.
        assertEquals("Login failed: unknown user nobody", message(dialog()));
        assertEquals(1, server.calls.size());
        assertNull(activity.mSyncHandler);
        assertFalse(activity.mProgressDialog.isShowing());
    }

    @Test
    public void aReadyRecordIsUploadedAndShownAsUploaded() {
        account("inspector");
        FormsActivity activity = forms();
        // Page 1 with element 101 is the inspection form's site-name field, and the record is
        // ready, so the next sync uploads it.
        ZCDataRecord record = readyRecord(1, 0, 0, 101, "Well 12");
        sync(activity);
        // Reloading reads the upload status and server id that the sync wrote; the object in
        // memory does not have them.
        record.load();
        assertEquals(ZCDataRecord.UPLOAD_STATUS_UPLOADED, record.getUploadStatus());
        Map<String, Object> held = server.row("ZCDataRecord", "SERVER_ID", (int) record.getServerId());
        assertEquals(1, held.get("PAGE_ID"));
        // The server keeps the field under the record's server id, which links the field to the
        // uploaded record.
        assertEquals("Well 12", server.row("ZCDataField", "RECORD_ID", (int) record.getServerId()).get("Value"));
        assertEquals("Site Inspection 1 1, Field Map - -", tiles(activity));
    }

    @Test
    public void aFractionIsUploadedWithAPointWhateverTheLocale() {
        account("inspector");
        FormsActivity activity = forms();
        Locale locale = Locale.getDefault();
        try {
            // Each case sets a JVM-wide default locale, and the server must still get the decimal
            // point. In German, 1.5 is written 1,5. The finally block restores the default so
            // later tests are not affected.
            for (Object[] c : new Object[][] {{Locale.GERMANY, 1.5, "1.5"}, {new Locale("ar"), 1.05, "1.05"}}) {
                Locale.setDefault((Locale) c[0]);
                assertEquals(c[2], uploadedValue(activity, 102, c[1]));
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRatingDownloadedAsTextIsUploadedAsItIs() {
        account("inspector");
        FormsActivity activity = forms();
        // A value stored as the text "7" goes up as "7", not as a number such as 7.0.
        assertEquals("7", uploadedValue(activity, 110, "7"));
    }

    /** Syncs a ready record of the inspection form holding one field and gives the value the server keeps for it. */
    Object uploadedValue(FormsActivity activity, long elementId, Object value) {
        // Each call adds one more ready record. The record is reloaded because its server id is
        // only set in the database by the sync.
        ZCDataRecord record = readyRecord(1, 0, 0, elementId, value);
        sync(activity);
        record.load();
        return server.row("ZCDataField", "RECORD_ID", (int) record.getServerId()).get("Value");
    }

    @Test
    public void logoutEmptiesTheGridAndClearsTheCredentials() {
        account("inspector");
        FormsActivity activity = forms();
        // Closes the result dialog left by the sync that ran when the screen opened, before the
        // logout menu is used.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.activity_form_list_action_logout);
        assertEquals(activity.getString(R.string.menu_logout_confirmation), message(dialog()));
        // Confirming the logout empties the grid, removes the saved name and password, and sends
        // "logout inspector" as the last server call.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", tiles(activity));
        assertFalse(prefs.contains("username"));
        assertFalse(prefs.contains("password"));
        assertEquals("logout inspector", server.calls.get(server.calls.size() - 1));
    }

    @Test
    public void theIndexPromptAfterASyncIndexesTheDatabase() {
        account("inspector");
        // Clearing ZCVersion after the database is initialized makes the screen offer indexing
        // after the next sync.
        EMApplication.getDatabaseHelper().initializeDatabase();
        EMApplication.getWriteableDatabase().delete("ZCVersion", null, null);
        FormsActivity activity = forms();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.database_indexing_upgrade_popup_message), message(dialog()));
        // On this prompt the negative button starts the indexing, as the success message that
        // follows and isDatabaseIndexUpdated() show.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.database_indexing_upgrade_popup_successful), message(dialog()));
        assertTrue(EMApplication.getDatabaseHelper().isDatabaseIndexUpdated());
    }

    // The rules the sync rests on

    @Test
    public void changedVersionsAreDownloadedAgainAndUnassignedRowsDeleted() {
        account("inspector");
        FormsActivity activity = forms();
        // The server side is changed here: page 1 gets a new version and label, option list 1 gets
        // a new version and new labels, and one user and one page assignment are removed. The
        // check below expects option 7 to keep its old label "Water".
        server.row("ZCPage", "ID", 1).put("VERSION", 2);
        server.row("ZCPage", "ID", 1).put("LABEL", "Site Visit");
        server.row("ZCOptionList", "OPTION_LIST_ID", 1).put("VERSION", 2);
        server.row("ZCOptions", "OPTION_ID", 1).put("LABEL", "Fine");
        server.row("ZCOptions", "OPTION_ID", 2).put("LABEL", "Fair enough");
        server.row("ZCOptions", "OPTION_ID", 3).put("LABEL", "Bad");
        server.row("ZCOptions", "OPTION_ID", 7).put("LABEL", "Flood");
        server.rows("ZCUserPage").remove(server.row("ZCUserPage", "ID", 4));
        server.rows("ZCUser").remove(server.row("ZCUser", "ID", 2));
        // Clearing the calls means the counts below only cover this sync.
        server.calls.clear();
        sync(activity);
        // Only the inspection form is left, under its new label, and the now unassigned page 2 has
        // lost its elements locally.
        assertEquals("Site Visit 1 -", tiles(activity));
        assertEquals("Fine;Fair enough;Bad", query("SELECT LABEL FROM ZCOptions WHERE OPTION_LIST_ID=1 ORDER BY SORT_ORDER"));
        assertEquals("Water", query("SELECT LABEL FROM ZCOptions WHERE OPTION_ID=7"));
        assertEquals("", query("SELECT ID FROM ZCElement WHERE PAGE_ID=2"));
        assertEquals("1;10", query("SELECT ID FROM ZCUser ORDER BY ID"));
        assertEquals("1;2;3", query("SELECT ID FROM ZCUserPage ORDER BY ID"));
        // Each changed item is fetched exactly once, and records are not downloaded again.
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("getPage50")).count());
        assertEquals(1, server.calls.stream().filter(c -> c.startsWith("getOptionList50")).count());
        assertFalse(server.calls.contains("getRecords45 inspector"));
    }

    @Test
    public void downloadedRecordsKeepTheirParentsAndChildrenGoUpAfterTheirParents() {
        account("inspector");
        FormsActivity activity = forms();
        // Record 2 keeps record 1 as its local parent, and both arrive as drafts with no upload
        // status. The second query checks that the lookup records' fields 401 and 402 were stored
        // with them.
        assertEquals("1,0,1,0;2,1,1,0", query("SELECT SERVER_ID, IFNULL(PARENT_ID,-1), IS_DRAFT, IFNULL(UPLOADSTATUS,0) FROM ZCDataRecord"
                + " WHERE IS_LOOKUP=0 ORDER BY SERVER_ID"));
        assertEquals("P-100,Pump 100;V-200,Valve 200", query("SELECT f1.VALUE_TXT, f2.VALUE_TXT FROM ZCDataRecord r JOIN ZCDataField f1"
                + " ON f1.RECORD_ID=r.ID AND f1.ELEMENT_ID=401 JOIN ZCDataField f2 ON f2.RECORD_ID=r.ID AND f2.ELEMENT_ID=402"
                + " WHERE r.IS_LOOKUP=1 ORDER BY r.SERVER_ID"));
        // After the download, the client reports records 1 to 4 back to the server as processed.
        assertTrue(server.postProcessed.containsAll(List.of(1, 2, 3, 4)));

        ZCDataRecord parent = readyRecord(1, 0, 0, 101, "Tank 3");
        // The child points at the parent's local key through element 117. The draft child is made
        // a draft again, so only the parent and the child go up, which gives exactly two
        // newRecord51 calls.
        ZCDataRecord child = readyRecord(3, parent.getPrimaryKey(), 117, 301, "Meter B");
        ZCDataRecord draftChild = readyRecord(3, parent.getPrimaryKey(), 117, 301, "Meter C");
        draftChild.load();
        draftChild.setIsDraft(true);
        draftChild.save();
        server.calls.clear();
        sync(activity);
        parent.load();
        child.load();
        assertEquals(ZCDataRecord.UPLOAD_STATUS_UPLOADED, parent.getUploadStatus());
        assertEquals(ZCDataRecord.UPLOAD_STATUS_UPLOADED, child.getUploadStatus());
        // The child's PARENT_SERVER_ID on the server equals the parent's server id. This can only
        // hold if the parent was uploaded before the child.
        assertEquals((int) parent.getServerId(), server.row("ZCDataRecord", "SERVER_ID", (int) child.getServerId()).get("PARENT_SERVER_ID"));
        assertEquals(2, server.calls.stream().filter(c -> c.startsWith("newRecord51")).count());
    }

    @Test
    public void aFinishedDownloadedRecordGoesBackAsAnUpdateAndLeavesTheAssignments() {
        account("inspector");
        FormsActivity activity = forms();
        // Finds the local record that came down as server record 1 and finishes it, so the sync
        // sends it as an update rather than as a new record.
        ZCDataRecord record = new ZCDataRecord(ZCDataRecord.getRecordIdWithServerId(1, 1));
        record.load();
        record.setIsDraft(false);
        record.save();
        sync(activity);
        assertTrue(server.calls.contains("updateRecord51 inspector"));
        assertTrue(server.calls.contains("removeRecordAssignments45 inspector"));
        server.calls.clear();
        // After the update and the removal of the assignment, a second sync downloads no records,
        // and no post-processing rows are left.
        sync(activity);
        assertFalse(server.calls.contains("getRecords45 inspector"));
        assertEquals("", query("SELECT * FROM ZCRecordPostProcessing"));
    }

    /** Syncs from the menu and gives each status its progress dialog showed, in order. */
    static List<String> syncStatuses(FormsActivity activity) {
        List<String> shown = new ArrayList<String>();
        shadowOf(activity).clickMenuItem(R.id.activity_form_list_action_sync);
        // This hook runs after each main-looper task. A status is added only when it differs from
        // the one before, so the shown statuses A, A, B give [A, B].
        idle(() -> {
            String status = message(activity.mProgressDialog);
            if (shown.isEmpty() || !status.equals(shown.get(shown.size() - 1))) shown.add(status);
        });
        return shown;
    }

    @Test
    public void aChangedPasswordReKeysTheDatabaseOnceAndKeepsTheRecords() {
        account("inspector");
        FormsActivity activity = forms();
        String rekey = activity.getString(R.string.rekey_database);
        // The first sync with an unchanged password does not re-key.
        assertFalse(syncStatuses(activity).contains(rekey));
        prefs.edit().putString("password", "changed").commit();
        // After the password changes, the next sync shows the re-key status exactly once, still
        // succeeds and keeps both downloaded records. The sync after that does not re-key again.
        List<String> statuses = syncStatuses(activity);
        assertEquals(1, statuses.stream().filter(rekey::equals).count());
        assertEquals(activity.getString(R.string.synchronization_successful), message(dialog()));
        assertEquals("1;2", query("SELECT SERVER_ID FROM ZCDataRecord WHERE IS_LOOKUP=0 ORDER BY SERVER_ID"));
        assertFalse(syncStatuses(activity).contains(rekey));
    }

    @Test
    public void aRemoteWipeEmptiesTheDeviceAcknowledgesAndBringsTheAssignedFormsBack() throws Exception {
        account("inspector");
        FormsActivity activity = forms();
        // Leaves a local draft and a file in the media folder for the wipe to remove.
        ZCDataRecord draft = readyRecord(1, 0, 0, 101, "Draft");
        draft.load();
        draft.setIsDraft(true);
        draft.save();
        File photo = new File(EMApplication.getMediaFolder(), "photo.jpg");
        assertTrue(photo.createNewFile());
        // Marks the user for a remote wipe on the server, so the next sync wipes the device.
        server.remoteWipes.add("inspector");
        sync(activity);
        assertEquals("", query("SELECT RECORD_ID FROM ZCDataField WHERE VALUE_TXT=?", "Draft"));
        assertFalse(photo.exists());
        // The server records this device's identifier as wiped and clears the pending wipe. The
        // assigned forms then come back in the same sync.
        assertEquals(EMApplication.getDeviceIdentifier(), server.wipedDevices.get("inspector"));
        assertTrue(server.remoteWipes.isEmpty());
        assertEquals("Site Inspection 1 -, Field Map - -", tiles(activity));
        server.calls.clear();
        sync(activity);
        // A second sync does not acknowledge the wipe again, and it brings both records back.
        assertFalse(server.calls.contains("postProcessingRemoteWipe inspector"));
        assertEquals("1;2", query("SELECT SERVER_ID FROM ZCDataRecord WHERE IS_LOOKUP=0 ORDER BY SERVER_ID"));
    }

    @Test
    public void aCancelStopsTheSyncAfterTheCurrentStep() throws Exception {
        account("inspector");
        // This executor does not record threads, so idle() does not wait for a sync that is
        // blocked on the held server.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        FormsActivity activity;
        // The sync thread cannot get a login answer while the test holds the server's monitor, so
        // the cancel happens during that step.
        synchronized (server) {
            // the stand-in answers nothing while it is held, so the sync waits in its log in
            activity = forms();
            ProgressDialog progress = activity.mProgressDialog;
            progress.cancel();
            idle();
        }
        // After the monitor is released, the login finishes. The test polls until the sync handler
        // is cleared, then checks that nothing after the login was called.
        while (activity.mSyncHandler != null) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(List.of("login35 inspector"), server.calls);
        assertFalse(activity.mProgressDialog.isShowing());
        assertEquals("", tiles(activity));
    }
}
