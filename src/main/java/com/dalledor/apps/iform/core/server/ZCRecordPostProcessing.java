/*
 * Keeps a table of record ids, each paired with a post-processing action name. Insert adds a row,
 * remove deletes the rows matching both id and action, and the query returns every id queued under
 * one action.
 */
package com.dalledor.apps.iform.core.server;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;
import java.util.List;

public class ZCRecordPostProcessing {
    public static String ACTION_REMOVE                  = "REMOVE";
    public static String ACTION_SERVER_POST_PROCESSING  = "SERVER_POST_PROCESSING";

    public static void insertRecordPostProcessingForRecordId(long recordId, String action) {
        // VALUES (?,?) depends on the table having exactly two columns, filled in record-id then
        // action order.
        EMApplication.getWriteableDatabase().execSQL("INSERT INTO ZCRecordPostProcessing VALUES (?,?)", new Object[]{recordId, action});
    }

    public static void removeRecordPostProcessingForRecordId(long recordId, String action) {
        // Every row matching the pair is deleted, including duplicates.
        EMApplication.getWriteableDatabase().execSQL("DELETE FROM ZCRecordPostProcessing WHERE RECORD_ID=? AND ACTION=?", new String[]{Long.toString(recordId), action});
    }

    public static Long[] getRecordPostProcessingForAction(String action) {
        List<Long> result = new ArrayList<>();
        Cursor cursor = EMApplication.getDatabase().rawQuery("SELECT RECORD_ID FROM ZCRecordPostProcessing WHERE ACTION=?", new String[]{action});
        try {
            // No matching rows gives an empty array, not null.
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result.toArray(new Long[result.size()]);
    }
}
