/*
 * Robolectric tests that drive PagesActivity, the record list of one form page, and check both the
 * rows it draws and the database rows it changes. Before each test the inspection form is seeded
 * through FormFixture. Each test then inserts records with record(...) and opens the activity with
 * the intent a form tile sends, or with the intent the editor builds for a subform. The static
 * helpers lay out the ListView and act on an adapter position, where position 0 is a disabled
 * header and records start at 1. Other test classes reuse them. A record id of -999 in a started
 * intent marks a new record.
 */
package com.dalledor.apps.iform.core.activities;

import static com.dalledor.apps.iform.core.activities.FormFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PagesActivityTest {

    @Before
    public void seed() {
        // Runs before every test, so the PAGE, NAME, COUNT and subform ids used below exist in the
        // database.
        inspectionForm();
    }

    /** The intent a tile tap sends. */
    static PagesActivity open(Intent intent) {
        // setClass retargets any intent, such as the child-list intent from the editor, at
        // PagesActivity; setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(PagesActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), PagesActivity.class)).setup().get();
    }

    static Intent tile() {
        // "inspection" comes back as the ParentNamePath extra once the activity starts the editor.
        return new Intent().putExtra("PageId", PAGE).putExtra("FormName", "inspection");
    }

    static View row(PagesActivity a, int position) {
        // Drains posted main-looper work so the adapter's rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.getListView();
        // Nothing lays the list out in tests, so it is measured 480 px wide and up to 10000 px
        // tall, then laid out. With the top at 0, getChildAt then matches the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 10000);
        return list.getChildAt(position);
    }

    static String texts(View row) {
        LinearLayout base = row.findViewById(R.id.record_list_item_layout_base);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.getChildCount(); i++)
            if (base.getChildAt(i) instanceof TextView) sb.append('|').append(((TextView) base.getChildAt(i)).getText());
        return sb.toString();
    }

    static int status(View row) {
        ImageView icon = row.findViewById(R.id.record_list_item_record_status);
        // Gives 0 when no icon is set, otherwise the drawable resource the icon was created from,
        // for comparison with R.drawable ids.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static void tap(PagesActivity a, int position) {
        // Moves the clock one second forward before each click, the same step the map tests take
        // to get past the click debounce.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ListView list = a.getListView();
        list.performItemClick(row(a, position), position, list.getItemIdAtPosition(position));
    }

    static void longPress(PagesActivity a, int position) {
        ListView list = a.getListView();
        // Calls the long-click listener directly, which sets up the context menu; tests then pick
        // R.id.delete through onContextItemSelected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, position), position, list.getItemIdAtPosition(position));
    }

    static long recordIdOf(Intent intent) {
        // A missing extra reads as 0, which cannot be confused with the -999 new-record id.
        return intent.getLongExtra("RecordId", 0);
    }

    @Test
    public void listShowsAHeaderThenEachRecordsDisplayFieldsAndStatus() {
        record(PAGE, 0, 0, true, 0, 0, NAME, "Pump", COUNT, 3);
        record(PAGE, 0, 0, false, 0, 0, NAME, "Valve");
        record(PAGE, 0, 0, false, 100, 5, NAME, "Hose", COUNT, 2.5);
        record(PAGE, 0, 0, false, 200, 6, NAME, "Tap");
        long fromServer = record(PAGE, 0, 0, false, 100, 7, NAME, "Pipe");
        // Flags the last record as coming from the server, which the fifth record row shows with
        // the record_download icon.
        db().execSQL("UPDATE ZCDataRecord SET IS_FROM_SERVER=1 WHERE ID=?", new Object[]{fromServer});
        PagesActivity a = open(tile());

        // One header row plus the five records.
        assertEquals(6, a.getListView().getAdapter().getCount());
        assertEquals("|NAME|COUNT", texts(row(a, 0)));
        assertFalse(a.getListView().getAdapter().isEnabled(0));
        assertEquals("|Pump|3", texts(row(a, 1)));
        assertEquals("|Hose|2.5", texts(row(a, 3)));
        assertEquals(R.drawable.record_draft, status(row(a, 1)));
        assertEquals(R.drawable.record_wait, status(row(a, 2)));
        assertEquals(R.drawable.record_done, status(row(a, 3)));
        assertEquals(R.drawable.record_partial, status(row(a, 4)));
        assertEquals(R.drawable.record_download, status(row(a, 5)));
    }

    @Test
    public void aFormWithoutRecordsStartsANewOne() {
        PagesActivity a = open(tile());

        // With no records the activity opens the editor for a new record by itself while it is
        // being created.
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PageEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-999L, recordIdOf(next));
        assertEquals("inspection", next.getStringExtra("ParentNamePath"));
    }

    @Test
    public void plusStartsANewRecordAndTappingARowOpensIt() {
        long id = record(PAGE, 0, 0, true, 0, 0, NAME, "Pump");
        PagesActivity a = open(tile());
        // With at least one record, opening the list starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a).clickMenuItem(R.id.activity_page_list_action_plus);
        assertEquals(-999L, recordIdOf(shadowOf(a).getNextStartedActivityForResult().intent));

        // The header row is disabled, so tapping it starts nothing; tapping row 1 opens the record
        // with Position 0, one less than the list position because of the header.
        tap(a, 0);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        tap(a, 1);
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(id, recordIdOf(next));
        assertEquals(0, next.getIntExtra("Position", -5));
    }

    @Test
    public void longPressDeletesARecordWithItsFields() {
        record(PAGE, 0, 0, true, 0, 0, NAME, "Pump");
        long valve = record(PAGE, 0, 0, false, 100, 4, NAME, "Valve");
        PagesActivity a = open(tile());

        // Long-pressing row 1 targets Pump, so after the delete only the header and Valve remain,
        // and only Valve's fields remain in ZCDataField.
        longPress(a, 1);
        a.onContextItemSelected(new RoboMenuItem(R.id.delete));

        assertEquals(2, a.getListView().getAdapter().getCount());
        assertEquals("|Valve|", texts(row(a, 1)));
        assertEquals(1, count("SELECT COUNT(*) FROM ZCDataRecord"));
        assertEquals(0, count("SELECT COUNT(*) FROM ZCDataField WHERE RECORD_ID<>?", valve));
    }

    @Test
    public void aSubformRowOpensTheChildListWhichWritesItsCountBackAndRefusesToDeleteServerRecords() {
        // Marks the ITEMS element as a batch-mode subform, which the editor passes on as
        // IsBatchMode.
        db().execSQL("UPDATE ZCElement SET REFERENCE_ID_1=? WHERE ID=?", new Object[]{"SUBFORM_BATCH_MODE", ITEMS});
        long parent = record(PAGE, 0, 0, true, 0, 0, NAME, "Pump");
        record(CHILD_PAGE, parent, ITEMS, false, 100, 9, NOTE, "from server");
        record(CHILD_PAGE, parent, ITEMS, false, 0, 0, NOTE, "local");
        // Opens the parent record's editor and taps its ITEMS row, which starts the child list for
        // result.
        PageEditActivity editor = PageEditActivityTest.open(parent, 0);
        PageEditActivityTest.tap(editor, ITEMS);
        Intent childList = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertTrue(childList.getBooleanExtra("IsEditor", false));
        assertTrue(childList.getBooleanExtra("IsBatchMode", false));
        PagesActivity a = open(childList);
        // Header plus the two child records.
        assertEquals(3, a.getListView().getAdapter().getCount());

        longPress(a, 1);
        // Row 1 is the child seeded as the server's record, so the long press shows a toast
        // instead of a menu.
        assertEquals("Delete is not allowed (Record owned by server).", ShadowToast.getTextOfLatestToast());
        longPress(a, 2);
        a.onContextItemSelected(new RoboMenuItem(R.id.delete));
        // Deleting the local child updates the parent editor's ITEMS count to 1.
        assertEquals(1, editor.mController.getDataValue(ITEMS));

        shadowOf(a).clickMenuItem(R.id.activity_page_list_action_plus);
        Intent newChild = shadowOf(a).getNextStartedActivityForResult().intent;
        PageEditActivity child = Robolectric.buildActivity(PageEditActivity.class, newChild).setup().get();
        PageEditActivityTest.done(child);
        // Hands the child editor's result code and intent back to the list, as onActivityResult
        // would receive them.
        shadowOf(a).receiveResult(newChild, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());

        assertEquals(2, editor.mController.getDataValue(ITEMS));
        // The new count reaches both the parent's controller and its stored ZCDataField row.
        assertEquals("2", text("SELECT VALUE_NUM FROM ZCDataField WHERE RECORD_ID=? AND ELEMENT_ID=?", parent, ITEMS));
        // After the result, the list starts another new child record at once.
        assertEquals(-999L, recordIdOf(shadowOf(a).getNextStartedActivityForResult().intent));
    }
}
