/*
 * Keeps the ZCPageGroup table in step with the server during sync. shouldDownloadPageGroup returns
 * true only when no row with the ID exists. deletePageGroupsNotAssigned removes every row whose ID
 * is missing from the given array, and a null or empty array clears the whole table. Instances
 * hold no state.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

public class ZCPageGroup {

    /**
     * Checks for existence only; the caller decides what to do when the row is missing.
     */
    public static boolean shouldDownloadPageGroup(long id) {
        boolean result = true;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCPageGroup where ID=?", new String[] { Long
                .toString(id) });
        try {
            result = !c.moveToFirst();

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public static void deletePageGroupsNotAssigned(Object[] pageGroups) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // An absent or empty list means nothing remains assigned, so every row is removed.
        if (pageGroups == null || pageGroups.length == 0) {
            db.delete("ZCPageGroup", null, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // IDs are joined with their toString() values, so [3, 7] becomes "ID NOT IN (3,7)".
        for (Object groupPageId : pageGroups) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(groupPageId);
        }
        db.delete("ZCPageGroup", "ID NOT IN (" + sb.toString() + ")", null);
    }

    public ZCPageGroup() {

    }

}
