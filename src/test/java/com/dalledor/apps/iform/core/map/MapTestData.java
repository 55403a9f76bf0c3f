/*
 * Writes map test rows straight into the app's writable database. page() inserts page 1 and its
 * elements, record() adds a data record and returns its id, and esri() and gps() attach a field
 * value to a record. Call page() before the others, since record and field rows carry PAGE and the
 * element ids that page() creates.
 */
package com.dalledor.apps.iform.core.map;

import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

/**
 * Page 1 "sites" with an ESRI element (10) and a location text element (11); records go in with
 * the locations each source gives them.
 */
public final class MapTestData {

    /**
     * Tests use GPS_ELEMENT to build a location source, and esri() and gps() write their fields
     * against these two element ids.
     */
    public static final long PAGE = 1, ESRI_ELEMENT = 10, GPS_ELEMENT = 11;

    public static void page(boolean withEsriElement) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.execSQL("INSERT INTO ZCPage (ID, NAME, LABEL, VERSION, IS_DISABLED, IS_SUB, IS_LOOKUP) VALUES (?, 'sites', 'Sites', 1, 0, 0, 0)",
                new Object[]{PAGE});
        if (withEsriElement) {
            // The sort order puts the ESRI element before the location text element.
            element(ESRI_ELEMENT, 44, "where", 1);
        }
        element(GPS_ELEMENT, 37, "gps", 2);
    }

    private static void element(long id, int type, String name, int sort) {
        // The label is the upper-cased name, so "gps" is labelled "GPS".
        EMApplication.getWriteableDatabase().execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, LABEL, DATA_TYPE, SORT_ORDER, IS_DISABLED) "
                + "VALUES (?, ?, ?, ?, ?, ?, 0)", new Object[]{id, PAGE, name, name.toUpperCase(), type, sort});
    }

    /** A record whose created and modified locations are "lat,lon" (or null for none). */
    public static long record(String created, String modified, int uploadStatus, boolean draft, boolean fromServer) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.execSQL("INSERT INTO ZCDataRecord (NAME, PAGE_ID, PARENT_ID, UPLOADSTATUS, IS_DRAFT, IS_FROM_SERVER, CREATED_LOCATION, MODIFIED_LOCATION) "
                + "VALUES ('r', ?, 0, ?, ?, ?, ?, ?)", new Object[]{PAGE, uploadStatus, draft ? 1 : 0, fromServer ? 1 : 0,
                location(created), location(modified)});
        // The new record's id is read back as the largest ID in the table.
        return db.compileStatement("SELECT MAX(ID) FROM ZCDataRecord").simpleQueryForLong();
    }

    private static String location(String latLon) {
        // "43,-73" becomes "43:-73:0:0:0:0:0:0"; null is stored as empty text.
        return latLon == null ? "" : latLon.replace(',', ':') + ":0:0:0:0:0:0";
    }

    public static void esri(long record, double lat, double lon) {
        // Writes latitude and longitude as JSON strings, so esri(r, 40, -70) stores "40.0" and
        // "-70.0", with empty object and global ids.
        field(record, ESRI_ELEMENT, 6, "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"objectId\":\"\",\"globalId\":\"\"}");
    }

    public static void gps(long record, String text) {
        // Stores the text as given with field type 0; null text leaves VALUE_TXT null.
        field(record, GPS_ELEMENT, 0, text);
    }

    private static void field(long record, long element, int fieldType, String value) {
        EMApplication.getWriteableDatabase().execSQL("INSERT INTO ZCDataField (PAGE_ID, ELEMENT_ID, RECORD_ID, FIELD_TYPE, VALUE_TXT) VALUES (?, ?, ?, ?, ?)",
                new Object[]{PAGE, element, record, fieldType, value});
    }
}
