/*
 * Saves ZCDataField values for record 1 on page 1 and checks how they compare, how a cleared value
 * survives a save and reload, how a record is found by a date value, and how an element formats a
 * counter stored as text. Each field goes through saved, which inserts the row and then saves the
 * value into it.
 */
package com.dalledor.apps.iform.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.dalledor.apps.iform.core.EMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

/** Field values of record 1 on page 1, saved and read back as the record screen and the record list do. */
@RunWith(RobolectricTestRunner.class)
public class ZCDataFieldTest {

    static ZCDataField saved(long elementId, Object value) {
        ZCDataField field = new ZCDataField();
        // The row is inserted before the ids and value are set, and save then writes them to that
        // row.
        field.insertIntoDatabase();
        field.setPageId(1);
        field.setElementId(elementId);
        field.setRecordId(1);
        field.setValue(value);
        field.save();
        return field;
    }

    @Test
    public void wholeNumbersAndJsonValuesSort() {
        // 2 sorts before 10 as numbers; compared as text, "10" would come first.
        assertTrue(saved(1, 2).compareTo(saved(1, 10)) < 0);
        assertTrue(saved(2, 20L).compareTo(saved(2, 10L)) > 0);
        // Maps compare by content, so "a" sorts before "b".
        assertTrue(saved(3, Collections.singletonMap("k", "a")).compareTo(saved(3, Collections.singletonMap("k", "b"))) < 0);
    }

    @Test
    public void aClearedValueStaysClearedAfterReload() {
        for (Object value : new Object[]{"Well 9", 4.5}) {
            ZCDataField field = saved(4, value);
            field.load();
            field.setValue(null);
            field.save();
            ZCDataField reloaded = ZCDataField.getDataFieldForRecord(1, 4);
            reloaded.load();
            assertNull(reloaded.getValue());
            // Removed so the next value starts with no field for element 4.
            reloaded.deleteFromDatabase();
        }
    }

    @Test
    public void aRecordIsFoundByADateWithATimeOfDay() {
        Date visit = new Date(1700000123000L);
        saved(5, visit);
        // The date carries a time of day, yet the lookup on element 5 still finds record 1.
        assertEquals(1, ZCDataField.getRecordIdWithLookupData(visit, 1, 5));
    }

    @Test
    public void aCounterValueStoredAsTextIsShown() {
        ContentValues counter = new ContentValues();
        counter.put("ID", 6);
        counter.put("PAGE_ID", 1);
        // The element is inserted directly with data type 46, so its display rule applies to the
        // stored text "3".
        counter.put("DATA_TYPE", 46);
        EMApplication.getWriteableDatabase().insertOrThrow("ZCElement", null, counter);
        ZCElement element = new ZCElement(6);
        element.load();
        ZCDataField field = saved(6, "3");
        field.load();
        assertEquals("3", element.getDisplayData(field.getValue()));
    }
}
