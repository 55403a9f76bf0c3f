/*
 * Inserts pages, elements, options, records and fields straight into the app's writable database,
 * with fixed ids so tests can refer to rows by the constants. values turns alternating key and
 * value arguments into ContentValues, and page, element and record add default columns that extra
 * pairs can override. inspectionForm builds one page holding nine elements of different data types
 * and a sub page holding a single text element. count and text read back one value from a query so
 * tests can check what the app wrote.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

/** Writes forms and records into the app's database the way a sync leaves them. */
final class FormFixture {

    /**
     * NOTE is the only element on CHILD_PAGE; every other element constant belongs to PAGE.
     */
    static final long PAGE = 1, CHILD_PAGE = 2, OPTIONS = 100;
    static final long NAME = 11, COUNT = 12, DATE = 13, OK = 14, COLOR = 15, KIND = 16, TALLY = 17,
            ITEMS = 18, LEVEL = 19, NOTE = 21;

    private FormFixture() {
    }

    static SQLiteDatabase db() {
        return EMApplication.getWriteableDatabase();
    }

    static ContentValues values(Object... kv) {
        ContentValues cv = new ContentValues();
        // Arguments must alternate String key and value: an odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) cv.putNull((String) kv[i]);
            else if (v instanceof Integer) cv.put((String) kv[i], (Integer) v);
            else if (v instanceof Long) cv.put((String) kv[i], (Long) v);
            else if (v instanceof Double) cv.put((String) kv[i], (Double) v);
            else cv.put((String) kv[i], v.toString());
        }
        return cv;
    }

    static void page(long id, String name, Object... kv) {
        ContentValues cv = values("ID", id, "NAME", name, "LABEL", name, "VERSION", 3, "SORT_ORDER", (int) id);
        // The extra pairs are added after the defaults, so a pair with the same key replaces the
        // default.
        cv.putAll(values(kv));
        // insertOrThrow throws on a constraint failure, such as inserting the same id twice.
        db().insertOrThrow("ZCPage", null, cv);
    }

    static void element(long id, long pageId, String name, int dataType, int sortOrder, Object... kv) {
        // The label is the upper-cased name: "name" gets the label "NAME".
        ContentValues cv = values("ID", id, "PAGE_ID", pageId, "NAME", name, "LABEL", name.toUpperCase(),
                "DATA_TYPE", dataType, "SORT_ORDER", sortOrder);
        cv.putAll(values(kv));
        db().insertOrThrow("ZCElement", null, cv);
    }

    static void option(long listId, String key, String label, int sortOrder) {
        db().insertOrThrow("ZCOptions", null, values("OPTION_LIST_ID", listId, "KEY_VALUE", key, "LABEL", label,
                "SORT_ORDER", sortOrder));
    }

    static void dependency(long parent, long notify) {
        db().insertOrThrow("ZCElementDependency", null, values("PARENT_ELEMENT_ID", parent, "NOTIFY_ELEMENT_ID", notify));
    }

    /** A form with a text, number, date, toggle, choice, pick list, counter, subform and range element. */
    static void inspectionForm() {
        page(PAGE, "inspection", "REFERENCE_ID_2", "DISPLAYFIELD=0,1");
        page(CHILD_PAGE, "item", "IS_SUB", 1);
        db().insertOrThrow("ZCOptionList", null, values("OPTION_LIST_ID", OPTIONS, "NAME", "colors", "VERSION", 1));
        option(OPTIONS, "r", "Red", 0);
        option(OPTIONS, "b", "Blue", 1);
        element(NAME, PAGE, "name", 1, 0, "IS_REQUIRED", 1);
        element(COUNT, PAGE, "count", 2, 1);
        element(DATE, PAGE, "day", 3, 2);
        element(OK, PAGE, "ok", 6, 3);
        element(COLOR, PAGE, "color", 7, 4, "OPTION_LIST_ID", OPTIONS);
        element(KIND, PAGE, "kind", 8, 5, "OPTION_LIST_ID", OPTIONS);
        element(TALLY, PAGE, "tally", 46, 6);
        // The subform element keeps the child page's id in DATA_SIZE.
        element(ITEMS, PAGE, "items", 18, 7, "DATA_SIZE", (int) CHILD_PAGE, "WIDGET_TYPE", "M");
        // Low and high values are stored as text, which RangeListViewItem parses with its defaults
        // of 0 and 100.
        element(LEVEL, PAGE, "level", 10, 8, "LOW_VALUE", "0", "HIGH_VALUE", "10");
        element(NOTE, CHILD_PAGE, "note", 1, 0);
    }

    /** A record as a sync leaves it, with text fields given as element id, value pairs. */
    static long record(long pageId, long parentId, long parentElementId, boolean draft, int uploadStatus,
                       long serverId, Object... fields) {
        // Every record is inserted as not from the server and not a lookup; only draft, upload
        // status and server id vary.
        long id = db().insertOrThrow("ZCDataRecord", null, values("NAME", "r", "PAGE_ID", pageId,
                "CREATED_DATE", 1.7e9, "MODIFIED_DATE", 1.7e9, "UPLOADSTATUS", uploadStatus, "IS_DRAFT", draft ? 1 : 0,
                "PARENT_ID", parentId, "PARENT_ELEMENT_ID", parentElementId, "SERVER_ID", serverId,
                "IS_FROM_SERVER", 0, "IS_LOOKUP", 0));
        for (int i = 0; i < fields.length; i += 2) {
            // Element ids must be passed as Long: an int literal such as 11 throws
            // ClassCastException, so use the constants.
            long elementId = (Long) fields[i];
            Object v = fields[i + 1];
            // Numbers go to VALUE_NUM with FIELD_TYPE 1 as doubles and anything else to VALUE_TXT
            // with FIELD_TYPE 0: (COUNT, 3) stores 3.0.
            db().insertOrThrow("ZCDataField", null, v instanceof Number
                    ? values("PAGE_ID", pageId, "ELEMENT_ID", elementId, "RECORD_ID", id, "FIELD_TYPE", 1,
                            "VALUE_NUM", ((Number) v).doubleValue())
                    : values("PAGE_ID", pageId, "ELEMENT_ID", elementId, "RECORD_ID", id, "FIELD_TYPE", 0,
                            "VALUE_TXT", v));
        }
        return id;
    }

    static int count(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery binds only strings, so each argument is converted; the result is -1 when the
        // query returns no row.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db().rawQuery(sql, a)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static String text(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db().rawQuery(sql, a)) {
            // Returns null both when the query returns no row and when the first column is NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
