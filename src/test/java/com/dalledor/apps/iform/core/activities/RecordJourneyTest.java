/*
 * Drives one record of the inspection form through the app's screens against an XmlRpcStandIn
 * server. The forms grid opens the record list, the plus menu opens a new record, editors and
 * in-row widgets fill it, Save keeps it as a draft and Done completes it. The record is then
 * reopened, changed, completed again and deleted with a long press. Each screen is built from the
 * intent the previous one started, and results are handed back by hand with receiveResult. After
 * each stage the test checks the form tile's counts and the newest record's stored values.
 */
package com.dalledor.apps.iform.core.activities;

import static com.dalledor.apps.iform.core.activities.PageEditActivityTest.row;
import static com.dalledor.apps.iform.core.activities.PageEditActivityTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.DatabaseHelper;

import exzact.XmlRpcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** A record of the server stand-in's inspection form, from the forms grid to its deletion. */
@RunWith(RobolectricTestRunner.class)
public class RecordJourneyTest {

    static final long SITE = 101, DEPTH = 102, DAY = 103, SAFE = 106, CONDITION = 107, ACTION = 108,
            READINGS = 117, VISITORS = 129;

    /**
     * Kept in a field so tile() can rebuild the inspection tile from the grid's adapter at any
     * stage of the journey.
     */
    FormsActivity forms;

    /** Draft, waiting and downloaded counts of the inspection tile ("-" when hidden). */
    String tile() {
        GridView grid = forms.findViewById(R.id.form_grid);
        // getView with a null convertView builds a new tile from the adapter's current data, so
        // the counts are read fresh on every call.
        View tile = grid.getAdapter().getView(0, null, grid);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.form_info_record_draft_text_view, R.id.form_info_record_wait_text_view,
                R.id.form_info_record_download_text_view}) {
            TextView count = tile.findViewById(id);
            // A hidden count reads as "-", so single-digit counts give one character each: "1-1"
            // is one draft, waiting hidden, one downloaded.
            sb.append(count.getVisibility() == View.VISIBLE ? count.getText() : "-");
        }
        return sb.toString();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected screen before building it, so navigation to
        // the wrong activity fails here rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a row, lets its editor do the given input, saves it and returns to the record. */
    static void edit(PageEditActivity record, long elementId, java.util.function.Consumer<Activity> input) {
        tap(record, elementId);
        // The tapped row starts its editor for a result, and this intent also decides which editor
        // class gets built.
        Intent intent = shadowOf(record).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(intent), intent).setup().get();
        input.accept(editor);
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
        // Delivers the result the record waits for after starting the editor, here RESULT_CANCELED
        // with no data.
        shadowOf(record).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class is a test failure, so the checked exception is rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    static String value(long elementId) {
        // Reads from the highest record id on page 1, the newest record; ifnull returns the text
        // column when set and the numeric one otherwise, so "Well 9" and 2.5 both come back as
        // text.
        return FormFixture.text("SELECT ifnull(VALUE_TXT, VALUE_NUM) FROM ZCDataField WHERE ELEMENT_ID=? AND RECORD_ID="
                + "(SELECT MAX(ID) FROM ZCDataRecord WHERE PAGE_ID=1)", elementId);
    }

    @Test
    public void aRecordIsCreatedFilledSavedCompletedReopenedEditedAndDeleted() throws Exception {
        // Closed in the finally block, so a failed assertion still shuts the server down.
        XmlRpcStandIn server = XmlRpcStandIn.start();
        try {
            // Runs AsyncTasks on the calling thread, so database work started by a tap is finished
            // before the next assertion reads the tile.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
            // Points the app at the server with a user name and password, written before any
            // activity is built.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("serverName", server.serverName()).putString("username", "inspector")
                    .putString("password", "secret").commit();
            EMApplication.getInstance().closeDatabase();
            // Reopens the application database on the file that DatabaseHelper.dataDbName() names,
            // before the first activity reads through it.
            EMApplication.getInstance().openDatabase(DatabaseHelper.dataDbName());
            forms = Robolectric.buildActivity(FormsActivity.class).setup().get();
            // Runs the work that setup posted to the main thread, so the tile reflects it.
            shadowOf(Looper.getMainLooper()).idle();
            // Starting state: no draft, no waiting record, one downloaded record.
            assertEquals("--1", tile());

            // tile tap: the form's records, then a new one from the plus menu
            GridView grid = forms.findViewById(R.id.form_grid);
            // The grid needs a measure and layout pass to have a child at position 0; without it,
            // getChildAt(0) returns null and the click has no view.
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
            grid.layout(0, 0, 480, 2000);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            PagesActivity pages = start(PagesActivity.class, shadowOf(forms).getNextStartedActivity());
            // Two rows before the journey; completing the new record raises this to 3.
            assertEquals(2, pages.getListView().getAdapter().getCount());
            shadowOf(pages).clickMenuItem(R.id.activity_page_list_action_plus);
            // Kept because the record's result must later be delivered to the list with this same
            // intent.
            Intent newRecord = shadowOf(pages).getNextStartedActivityForResult().intent;
            PageEditActivity record = start(PageEditActivity.class, newRecord);

            // fill: number, date and pick list through their editors, toggle, choice and counter in place
            edit(record, DEPTH, e -> ((EditText) e.findViewById(R.id.edit_text)).setText("2.5"));
            // The today button sets the current date, so the stored day is only checked to exist.
            edit(record, DAY, e -> e.findViewById(R.id.today).performClick());
            ((CheckBox) row(record, SAFE).findViewById(R.id.element_check_box)).performClick();
            ((Spinner) row(record, CONDITION).findViewById(R.id.element_picklist)).setSelection(3);
            // the choice narrows the pick list's options to repair and replace
            edit(record, ACTION, e -> {
                ListView options = e.findViewById(R.id.picklist);
                assertEquals(2, options.getAdapter().getCount());
                // Position 1 is the option that the check below expects stored as "replace".
                options.performItemClick(null, 1, options.getItemIdAtPosition(1));
            });
            // One tap on plus stores a visitor count of 1.
            row(record, VISITORS).findViewById(R.id.counter_button_plus).performClick();
            shadowOf(record).clickMenuItem(R.id.activity_page_edit_action_save);
            // Save keeps the record as a draft: one draft appears and the downloaded count is
            // unchanged.
            assertEquals("1-1", tile());

            // Done with the required site name empty keeps the draft; with it, the record is ready
            PageEditActivityTest.done(record);
            assertEquals("Site name is required.", PageEditActivityTest.lastDialogMessage());
            assertEquals("1-1", tile());
            edit(record, SITE, e -> ((EditText) e.findViewById(R.id.edit_text)).setText("Well 9"));
            // a subform row opens the child list, whose first record starts at once
            tap(record, READINGS);
            // The subform row starts a record list for the child records, for a result.
            PagesActivity readings = start(PagesActivity.class, shadowOf(record).getNextStartedActivityForResult().intent);
            // Read from the child list, not from the record, because that list is the one that
            // started the first child record.
            Intent reading = shadowOf(readings).getNextStartedActivityForResult().intent;
            PageEditActivity child = start(PageEditActivity.class, reading);
            PageEditActivityTest.done(child);
            // Hands the child's result back to the child list, as Android would when the child
            // finishes.
            shadowOf(readings).receiveResult(reading, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            PageEditActivityTest.done(record);
            assertTrue(record.isFinishing());
            // Completion moves the record from draft to waiting, giving "-11".
            assertEquals("-11", tile());
            // SAFE reads 1 after one checkbox click, CONDITION reads "poor" from spinner index 3,
            // and READINGS reads 1 after the one child record.
            assertEquals("Well 9|2.5|1|poor|replace|1|1", value(SITE) + "|" + value(DEPTH) + "|" + value(SAFE) + "|"
                    + value(CONDITION) + "|" + value(ACTION) + "|" + value(VISITORS) + "|" + value(READINGS));
            assertNotNull(value(DAY));

            // back in the list: reopen, edit, complete again
            shadowOf(pages).receiveResult(newRecord, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
            // The completed record adds a third row; position 2 below is that row.
            assertEquals(3, pages.getListView().getAdapter().getCount());
            PagesActivityTest.tap(pages, 2);
            record = start(PageEditActivity.class, shadowOf(pages).getNextStartedActivityForResult().intent);
            // A reopened completed record opens read-only, and the checkbox stays disabled until
            // the edit action.
            assertFalse(row(record, SAFE).findViewById(R.id.element_check_box).isEnabled());
            shadowOf(record).clickMenuItem(R.id.activity_page_edit_action_edit);
            ((CheckBox) row(record, SAFE).findViewById(R.id.element_check_box)).performClick();
            PageEditActivityTest.done(record);
            // The second click turns SAFE back to 0; completing again leaves the waiting count at
            // one rather than adding a record.
            assertEquals("0", value(SAFE));
            assertEquals("-11", tile());

            // delete by long press
            PagesActivityTest.longPress(pages, 2);
            // Delivers the context menu's delete choice directly, for the row the long press
            // selected.
            pages.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.delete));
            // Deleting the waiting record returns the tile to its starting counts.
            assertEquals("--1", tile());
            // Counts rows of page 3 that are not drafts and have SERVER_ID 0; none may remain
            // after the delete.
            assertEquals(0, FormFixture.count("SELECT COUNT(*) FROM ZCDataRecord WHERE PAGE_ID=3 AND IS_DRAFT=0 AND SERVER_ID=0"));
        } finally {
            server.close();
        }
    }
}
