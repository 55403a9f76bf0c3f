/*
 * Robolectric tests of the record edit screen on the fixture's inspection form: filling rows in
 * place, text editors, Done, Save, Back, read-only records, conditions, dynamic values,
 * smart-table lookups, the user picker, audio clean-up and label fonts. Each test opens the screen
 * with the intent that PagesActivity.editPage sends, then uses the row helper to find a row's view
 * by element id after a full layout. The tests check results through the fixture's SQL helpers and
 * the record counts, and through the controller's data values.
 */
package com.dalledor.apps.iform.core.activities;

import static com.dalledor.apps.iform.core.activities.FormFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.editors.TextEditor;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.widget.AudioListViewItem;
import com.dalledor.apps.iform.core.widget.RangeListViewItem;
import com.dalledor.apps.iform.core.widget.UserPickerListViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageEditActivityTest {

    @Before
    public void seed() {
        inspectionForm();
    }

    /** The intent PagesActivity.editPage sends for a top-level record (-999 for a new one). */
    static PageEditActivity open(long recordId, int position) {
        // Returns the started activity. start() is used instead when a test must drive the
        // lifecycle.
        return start(recordId, position).get();
    }

    static ActivityController<PageEditActivity> start(long recordId, int position) {
        // The extras describe a top-level record: there is no parent record or parent element, and
        // "inspection" is the name path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageEditActivity.class)
                .putExtra("Position", position).putExtra("PageId", PAGE).putExtra("ParentRecordId", 0L)
                .putExtra("ParentElementId", 0L).putExtra("RecordId", recordId).putExtra("ParentNamePath", "inspection");
        return Robolectric.buildActivity(PageEditActivity.class, intent).setup();
    }

    static View row(PageEditActivity a, long elementId) {
        // Running pending main-looper work first makes the list reflect the latest changes before
        // it is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.getListView();
        // A 480-wide, 10000-tall layout is meant to make the list build a child view for every
        // row, including rows near the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by item id, which is the element id; -1 is the Done button row. A
            // hidden row, or a missing Done row, gives null.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == elementId) return list.getChildAt(i);
        }
        return null;
    }

    static void tap(PageEditActivity a, long elementId) {
        // Moves the app's clock a second forward, so successive taps are a second apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        View v = row(a, elementId);
        ListView list = a.getListView();
        int position = list.getPositionForView(v);
        // Clicks the item through the list, so the screen's item-click handling runs as it would
        // for a real tap.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    static void done(PageEditActivity a) {
        ((Button) row(a, -1)).performClick();
    }

    static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the click posted, so the dialog's effect is finished before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drafts() {
        return ZCDataRecord.getDraftDataRecordCountForPage(PAGE);
    }

    static int ready() {
        return ZCDataRecord.getReadyDataRecordCountForPage(PAGE);
    }

    static String field(String column, long recordId, long elementId) {
        // Returns the raw column value of one field of one record as text, for example "1" for a
        // ticked checkbox.
        return text("SELECT " + column + " FROM ZCDataField WHERE RECORD_ID=? AND ELEMENT_ID=?", recordId, elementId);
    }

    static long onlyRecord() {
        // Parses the id of the single top-level record on the page, so a test that makes more than
        // one such record cannot use it.
        return Long.parseLong(text("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND PARENT_ID=0", PAGE));
    }

    @Test
    public void newRecordIsFilledInPlaceAndSavedAsDraft() {
        // -999 opens a new record, and -1 is the position sent back to the caller.
        PageEditActivity a = open(-999L, -1);
        ((CheckBox) row(a, OK).findViewById(R.id.element_check_box)).performClick();
        ((Spinner) row(a, COLOR).findViewById(R.id.element_picklist)).setSelection(2);
        row(a, TALLY).findViewById(R.id.counter_button_plus).performClick();
        View level = row(a, LEVEL);
        SeekBar seekBar = level.findViewById(R.id.element_seekbar);
        seekBar.setProgress(7);
        ((RangeListViewItem) level).onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();

        // Save keeps the record as a draft and leaves the screen open with a dialog titled as a
        // saved draft.
        shadowOf(a).clickMenuItem(R.id.activity_page_edit_action_save);

        assertEquals(a.getString(R.string.form_saved_as_draft),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(a.isFinishing());
        long id = onlyRecord();
        assertEquals(1, drafts());
        assertEquals("1", field("VALUE_NUM", id, OK));
        assertEquals("b", field("VALUE_TXT", id, COLOR));
        assertEquals("1", field("VALUE_NUM", id, TALLY));
        assertEquals("7", field("VALUE_NUM", id, LEVEL));
        assertEquals("Blue", ((TextView) ((Spinner) row(a, COLOR).findViewById(R.id.element_picklist)).getSelectedView()).getText().toString());
    }

    @Test
    public void textRowOpensItsEditorAndDoneCompletesTheNewRecord() {
        PageEditActivity a = open(-999L, -1);
        tap(a, NAME);
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TextEditor.class.getName(), editor.getComponent().getClassName());
        // Robolectric only records the start, so the test builds the editor from the recorded
        // intent.
        TextEditor e = Robolectric.buildActivity(TextEditor.class, editor).setup().get();
        ((EditText) e.findViewById(R.id.edit_text)).setText("Pump 4");
        shadowOf(e).clickMenuItem(R.id.activity_element_editor_action_done);
        assertTrue(e.isFinishing());
        // The result comes back as cancelled with no data, yet the row shows "Pump 4". The text
        // therefore reaches the row without going through the result intent.
        shadowOf(a).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertEquals("Pump 4", ((TextView) row(a, NAME).findViewById(R.id.element_details)).getText().toString());

        done(a);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Done returns RESULT_OK with the position the screen was opened with, and the record is
        // then ready.
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("Position", -2));
        assertEquals(1, ready());
        assertEquals("Pump 4", field("VALUE_TXT", onlyRecord(), NAME));
    }

    @Test
    public void doneWithTheRequiredFieldEmptyKeepsTheRecordDraftWithItsMessage() {
        PageEditActivity a = open(-999L, -1);
        // Only the tally is set, so NAME, which is required, stays empty.
        row(a, TALLY).findViewById(R.id.counter_button_plus).performClick();

        done(a);

        assertEquals("NAME is required.", lastDialogMessage());
        assertFalse(a.isFinishing());
        assertEquals(1, drafts());
        assertEquals(0, ready());
    }

    @Test
    public void clientValidationFailureShowsItsMessageAndKeepsTheRecordDraft() {
        // VALIDATION_MESSAGE is a quoted expression and is shown without its quotes. The seeded
        // record has COUNT 3, which fails "count > 5".
        db().execSQL("UPDATE ZCElement SET CLIENT_VALIDATION=?, VALIDATION_MESSAGE=? WHERE ID=?",
                new Object[]{"count > 5", "'Count must exceed 5'", COUNT});
        long id = record(PAGE, 0, 0, true, 0, 0, NAME, "Pump", COUNT, 3);
        PageEditActivity a = open(id, 0);

        done(a);

        assertEquals("Count must exceed 5", lastDialogMessage());
        assertEquals(1, drafts());
    }

    @Test
    public void backAsksToSaveDiscardOrStay() {
        PageEditActivity a = open(-999L, -1);
        row(a, TALLY).findViewById(R.id.counter_button_plus).performClick();

        // Back does not leave at once; it asks whether to save, discard or stay. Neutral stays on
        // the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Discard finishes with RESULT_FIRST_USER and leaves no record at all, including the draft
        // row that the tally edit had created.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        assertEquals(0, count("SELECT COUNT(*) FROM ZCDataRecord"));

        PageEditActivity b = open(-999L, -1);
        row(b, TALLY).findViewById(R.id.counter_button_plus).performClick();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second screen and Back with the positive button saves the record as a draft.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
        assertEquals(1, drafts());
    }

    @Test
    public void aCompletedRecordOpensForReadingAndIsEditedAfterEdit() {
        long id = record(PAGE, 0, 0, false, 0, 0, NAME, "Pump");
        PageEditActivity a = open(id, 0);
        // A finished record opens with its inputs disabled until the edit menu item is used. Done
        // then saves it as ready with the new value.
        assertFalse(row(a, OK).findViewById(R.id.element_check_box).isEnabled());

        shadowOf(a).clickMenuItem(R.id.activity_page_edit_action_edit);
        CheckBox ok = row(a, OK).findViewById(R.id.element_check_box);
        assertTrue(ok.isEnabled());
        ok.performClick();
        done(a);

        assertTrue(a.isFinishing());
        assertEquals(1, ready());
        assertEquals("1", field("VALUE_NUM", id, OK));
    }

    @Test
    public void anUploadedRecordIsReadOnly() {
        long id = record(PAGE, 0, 0, false, 100, 7, NAME, "Pump");
        PageEditActivity a = open(id, 0);

        // There is no Done row, and the inputs stay disabled, though the values still show.
        assertNull(row(a, -1));
        assertFalse(row(a, OK).findViewById(R.id.element_check_box).isEnabled());
        assertEquals("Pump", ((TextView) row(a, NAME).findViewById(R.id.element_details)).getText().toString());
    }

    @Test
    public void aConditionHidesAndShowsItsRow() {
        // The dependency means that changes to OK re-check element 31's condition. The row is
        // hidden, so row() gives null, until the checkbox is ticked.
        element(31, PAGE, "reason", 1, 9, "CONDITION_VALUE", "ok == 1");
        dependency(OK, 31);
        PageEditActivity a = open(-999L, -1);
        assertNull(row(a, 31));

        ((CheckBox) row(a, OK).findViewById(R.id.element_check_box)).performClick();
        assertNotNull(row(a, 31));

        ((CheckBox) row(a, OK).findViewById(R.id.element_check_box)).performClick();
        assertNull(row(a, 31));
    }

    @Test
    public void aDynamicValueIsRecomputedWhenItsSourceChanges() {
        // The dependency makes each change to TALLY recompute element 32.
        element(32, PAGE, "twice", 2, 9, "DYNAMIC_VALUE", "tally * 2");
        dependency(TALLY, 32);
        PageEditActivity a = open(-999L, -1);

        row(a, TALLY).findViewById(R.id.counter_button_plus).performClick();
        row(a, TALLY).findViewById(R.id.counter_button_plus).performClick();

        // Two presses make tally 2, so the value is 2 * 2 = 4.0, stored as a double and shown as
        // "4".
        assertEquals(4.0, a.mController.getDataValue(32));
        assertEquals("4", ((TextView) row(a, 32).findViewById(R.id.element_details)).getText().toString());
    }

    @Test
    public void aSmartTableLookupFeedsDynamicValuesAndLabels() {
        // A lookup page with one record, P1 / Acme / 2.75, which element 33 searches by its code
        // column.
        page(5, "pumps", "IS_LOOKUP", 1);
        element(51, 5, "code", 1, 0);
        element(52, 5, "maker", 1, 1);
        element(53, 5, "rating", 2, 2);
        record(5, 0, 0, false, 100, 3, 51L, "P1", 52L, "Acme", 53L, 2.75);
        element(33, PAGE, "pump", 1, 9, "SMART_TBL_SEARCH", "pumps", "SMART_TBL_SEARCH_COL", "code");
        element(34, PAGE, "made_by", 1, 10, "DYNAMIC_VALUE", "pumps.maker", "DYNAMIC_LABEL", "'Made by ' + pumps.maker");
        element(35, PAGE, "pump_rating", 2, 11, "DYNAMIC_VALUE", "pumps.rating");
        dependency(33, 34);
        dependency(33, 35);
        PageEditActivity a = open(-999L, -1);
        // Before a lookup, the row shows its name in capitals as the label.
        assertEquals("MADE_BY", ((TextView) row(a, 34).findViewById(R.id.element_label)).getText().toString());

        // Choosing "P1" in element 33 updates both dependents. Element 34's value and dynamic
        // label come from the found record's maker, and element 35 gets its rating.
        a.mController.saveObject("P1", 33);

        assertEquals("Acme", a.mController.getDataValue(34));
        assertEquals("Made by Acme", ((TextView) row(a, 34).findViewById(R.id.element_label)).getText().toString());
        assertEquals(2.75, a.mController.getDataValue(35));
    }

    @Test
    public void aUserPickedFromTheUserPickerIsSavedByName() {
        element(36, PAGE, "assignee", 24, 9);
        // User 7 is made an active, single user with access to the page, so the picker can offer
        // that user.
        db().insertOrThrow("ZCUser", null, values("ID", 7L, "USERNAME", "ann", "PROFILE_ID", 1, "IS_ACTIVE", 1, "IS_GROUP", 0));
        db().insertOrThrow("ZCUserPage", null, values("USERID", 7L, "PAGEID", PAGE, "IS_COLLECT", 1, "IS_VIEW", 1));
        PageEditActivity a = open(-999L, -1);
        ZCElement assignee = new ZCElement(36);
        assignee.load();
        // The picker is built and linked to the controller directly rather than taken from the
        // list.
        UserPickerListViewItem picker = new UserPickerListViewItem(a, null);
        picker.setController(a.mController);
        picker.setElementAndDataObject(assignee, null);

        // Selecting position 0 saves the chosen user's name, "ann", as the value.
        picker.onItemSelected(null, null, 0, 0);

        assertEquals("ann", a.mController.getDataValue(36));
    }

    @Test
    public void anAudioRowReleasesItsPlayerWhenTheScreenCloses() {
        element(37, PAGE, "memo", 13, 9);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<PageEditActivity> c = start(-999L, -1);
        assertTrue(row(c.get(), 37) instanceof AudioListViewItem);

        // After destroy, each player must be in Robolectric's END state, which release() leads to.
        c.pause().stop().destroy();

        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void labelFontChosenInSettingsShowsOnTheRowLabels() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("labelFontSize")).setValue("18");
        ((ListPreference) settings.findPreference("labelFontType")).setValue("1");
        TextView label = row(open(-999L, -1), NAME).findViewById(R.id.element_label);
        float sp = label.getResources().getDisplayMetrics().scaledDensity;
        // A label size of 18 sp is 18 times scaledDensity in pixels, and the value "1" gives a
        // serif typeface.
        assertEquals(18 * sp, label.getTextSize(), 0.01);
        assertSame(Typeface.SERIF, label.getTypeface());

        ((ListPreference) settings.findPreference("labelFontSize")).setValue("14");
        label = row(open(-999L, -1), NAME).findViewById(R.id.element_label);
        assertEquals(14 * sp, label.getTextSize(), 0.01);
    }
}
