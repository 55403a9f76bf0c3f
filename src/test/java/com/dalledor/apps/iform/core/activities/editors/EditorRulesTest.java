/*
 * Checks finer editor rules: mask formatting through MaskFormattingTextWatcher on a bare EditText,
 * the date editor's week and today buttons, reopening the time and number editors without losing
 * the stored value, and multiselect toggling with label search. The editor tests build a form with
 * EditorsTest's helpers, open an editor by tapping a record row, press Done and read the row text
 * back.
 */
package com.dalledor.apps.iform.core.activities.editors;

import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.done;
import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.form;
import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.insert;
import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.newRecord;
import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.row;
import static com.dalledor.apps.iform.core.activities.editors.EditorsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * The watcher is attached before setText, so the whole input passes through it as if typed; it
     * is returned so the caller can ask whether the result fills the mask.
     */
    static MaskFormattingTextWatcher typed(String mask, String input, String expected) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        MaskFormattingTextWatcher watcher = new MaskFormattingTextWatcher(mask);
        edit.addTextChangedListener(watcher);
        edit.setText(input);
        assertEquals(expected, edit.getText().toString());
        return watcher;
    }

    @Test
    public void maskFormatsInputAndRequiresItsMandatoryCharacters() {
        // Each # takes a digit and the literals are inserted around the digits: "5551234567"
        // becomes "(555) 123-4567".
        assertTrue(typed("(###) ###-####", "5551234567", "(555) 123-4567").isValidString());
        // a character the mask does not take ends the input
        assertFalse(typed("(###) ###-####", "55x1", "(55").isValidString());
        // Each ? takes a letter: "ab12" becomes "ab-12".
        assertTrue(typed("??-##", "ab12", "ab-12").isValidString());
        // The second ? meets "1", so input stops after "a" and a required character is missing.
        assertFalse(typed("??-##", "a1", "a").isValidString());
        // optional digits may stay empty; an escaped mask character is a literal
        assertTrue(typed("#####-9999", "12345", "12345-").isValidString());
        // The escaped # is written as a literal, and the 7 fills the real #, giving "#7".
        assertTrue(typed("\\##", "7", "#7").isValidString());
    }

    @Test
    public void dateButtonsMoveByAWeekAndBackToToday() {
        form(3);
        DateEditor date = tapRow(newRecord(), 0, DateEditor.class);
        TextView shown = date.findViewById(R.id.display_value);
        ((DatePicker) date.findViewById(R.id.date_selector)).updateDate(2024, 0, 31);
        // Month 0 is January for both DatePicker and GregorianCalendar; day 31 less seven days is
        // day 24.
        date.findViewById(R.id.last_week).performClick();
        assertEquals(EMApplication.DefaultDateFormat.format(new GregorianCalendar(2024, 0, 24).getTime()), shown.getText());
        date.findViewById(R.id.next_week).performClick();
        // Two weeks on from day 24 of month 0 is day 38, which rolls into month 1 as day 7.
        date.findViewById(R.id.next_week).performClick();
        assertEquals(EMApplication.DefaultDateFormat.format(new GregorianCalendar(2024, 1, 7).getTime()), shown.getText());
        date.findViewById(R.id.today).performClick();
        // The today button resets the shown value to the current date.
        assertEquals(EMApplication.DefaultDateFormat.format(new Date()), shown.getText());
    }

    @Test
    public void timeEditorReopensOnTheStoredTime() {
        form(4);
        PageEditActivity record = newRecord();
        GregorianCalendar stored = new GregorianCalendar();
        stored.add(Calendar.MINUTE, 150); // hour and minute both differ from the picker's start
        TimeEditor time = tapRow(record, 0, TimeEditor.class);
        ((TimePicker) time.findViewById(R.id.time_selector)).setHour(stored.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) time.findViewById(R.id.time_selector)).setMinute(stored.get(Calendar.MINUTE));
        // Done stores the chosen time; the editor is then reopened and closed without any change.
        done(time);
        done(tapRow(record, 0, TimeEditor.class));
        // The row must still show the stored time, so the reopened editor started from that time
        // and not from the current one.
        assertEquals(EMApplication.DefaultTimeFormat.format(stored.getTime()), row(record, 0));
    }

    /**
     * The "de" qualifier runs the test in German, where the decimal mark is a comma.
     */
    @Test
    @Config(qualifiers = "de")
    public void numberEditorKeepsAStoredFractionWhereTheDecimalMarkIsAComma() {
        form(2);
        PageEditActivity record = newRecord();
        TextEditor number = tapRow(record, 0, TextEditor.class);
        ((EditText) number.findViewById(R.id.edit_text)).setText("2.5");
        done(number);
        String shown = row(record, 0);
        number = tapRow(record, 0, TextEditor.class);
        // The stored 2.5 is shown with the locale's mark.
        assertEquals("2,5", ((EditText) number.findViewById(R.id.edit_text)).getText().toString());
        done(number);
        // Saving "2,5" back unchanged must leave the row as before, so the comma is read as the
        // decimal mark.
        assertEquals(shown, row(record, 0));
    }

    @Test
    public void multiselectTogglesKeysAndSearchesLabels() {
        insert("ZCOptionList", "OPTION_LIST_ID", 100, "NAME", "colors", "VERSION", 1);
        insert("ZCOptions", "OPTION_LIST_ID", 100, "KEY_VALUE", "r", "LABEL", "Red", "SORT_ORDER", 0);
        insert("ZCOptions", "OPTION_LIST_ID", 100, "KEY_VALUE", "b", "LABEL", "Blue", "SORT_ORDER", 1);
        insert("ZCOptions", "OPTION_LIST_ID", 100, "KEY_VALUE", "k", "LABEL", "Black", "SORT_ORDER", 2);
        // Cast to Object so the array is passed as one varargs element, one element of type 9 with
        // an OPTION_LIST_ID column, instead of being spread into separate arguments.
        form((Object) new Object[]{9, "OPTION_LIST_ID", 100});
        PageEditActivity record = newRecord();

        MultiselectEditor multi = tapRow(record, 0, MultiselectEditor.class);
        ListView options = multi.findViewById(R.id.picklist);
        // Taps Red, then Blue, then Red again, which leaves only Blue chosen.
        shadowOf(options).performItemClick(0);
        shadowOf(options).performItemClick(1);
        shadowOf(options).performItemClick(0); // a second tap drops the key
        RoboMenu menu = new RoboMenu(multi); // the action bar's menu, as the window builds it
        // The menu is created and prepared by hand to reach the search action's SearchView.
        multi.onCreateOptionsMenu(menu);
        multi.onPrepareOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.activity_searchable_element_editor_action_search).getActionView();
        search.setQuery("BL", false);
        // "BL" matches both Blue and Black, so the label search ignores case.
        assertEquals(2, options.getAdapter().getCount());
        // Position 1 of the filtered list is Black, and Blue stays chosen from before the search,
        // giving "Blue, Black".
        shadowOf(options).performItemClick(1);
        done(multi);
        assertEquals("Blue, Black", row(record, 0));
    }
}
