package com.dalledor.apps.iform.core.activities.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    static final long PAGE = 1;

    static void insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        EMApplication.getWriteableDatabase().insertOrThrow(table, null, cv);
    }

    /** A form whose elements have the given data types, element i having id 10+i and name "e"+i. */
    static void form(Object... typeAndColumns) {
        insert("ZCPage", "ID", PAGE, "NAME", "form", "LABEL", "form", "VERSION", 1);
        for (int i = 0; i < typeAndColumns.length; i++) {
            Object[] e = typeAndColumns[i] instanceof Object[] ? (Object[]) typeAndColumns[i] : new Object[]{typeAndColumns[i]};
            ContentValues cv = new ContentValues();
            cv.put("ID", 10 + i);
            cv.put("PAGE_ID", PAGE);
            cv.put("NAME", "e" + i);
            cv.put("LABEL", "E" + i);
            cv.put("DATA_TYPE", (Integer) e[0]);
            cv.put("SORT_ORDER", i);
            for (int k = 1; k < e.length; k += 2) cv.put((String) e[k], String.valueOf(e[k + 1]));
            EMApplication.getWriteableDatabase().insertOrThrow("ZCElement", null, cv);
        }
    }

    static PageEditActivity newRecord() {
        Intent intent = new Intent().putExtra("PageId", PAGE).putExtra("RecordId", -999L);
        return Robolectric.buildActivity(PageEditActivity.class, intent).setup().get();
    }

    /** Taps the row as a user does and starts the editor the record screen asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tapRow(PageEditActivity record, int position, Class<T> editor) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the row's debounce
        ListView list = record.getListView();
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    static void done(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
    }

    static String row(PageEditActivity record, int position) {
        ListView list = record.getListView();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.element_details)).getText().toString();
    }

    /** Done on the record screen, then the stored text or number of the element. */
    static String stored(PageEditActivity record, long elementId) {
        ListView list = record.getListView();
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        try (Cursor c = EMApplication.getDatabase().rawQuery(
                "SELECT VALUE_TXT, VALUE_NUM FROM ZCDataField WHERE ELEMENT_ID=?", new String[]{String.valueOf(elementId)})) {
            assertTrue(c.moveToFirst());
            return c.isNull(0) ? String.valueOf(c.getDouble(1)) : c.getString(0);
        }
    }

    @Test
    public void textAndMaskedEditorsSaveTheirValues() {
        form(1, new Object[]{20, "WIDGET_TYPE", "(###) ###-####"});
        PageEditActivity record = newRecord();

        TextEditor text = tapRow(record, 0, TextEditor.class);
        ((EditText) text.findViewById(R.id.edit_text)).setText("hello");
        done(text);
        assertTrue(text.isFinishing());
        assertEquals("hello", row(record, 0));

        PhoneEditor phone = tapRow(record, 1, PhoneEditor.class);
        EditText number = phone.findViewById(R.id.edit_phone);
        number.setText("555");
        done(phone);
        assertFalse(phone.isFinishing());
        assertEquals(phone.getString(R.string.msg_invalid_phone), ShadowToast.getTextOfLatestToast());
        number.setText("5551234567");
        done(phone);
        assertTrue(phone.isFinishing());
        assertEquals("(555) 123-4567", row(record, 1));

        assertEquals("hello", stored(record, 10));
        assertEquals("(555) 123-4567", stored(record, 11));
    }
}
