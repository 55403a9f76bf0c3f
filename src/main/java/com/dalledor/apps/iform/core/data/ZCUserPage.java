/*
 * Keeps the ZCUserPage table in step with the server during sync. shouldDownloadUserPage returns
 * true only when no row with the ID exists. deleteUserPagesNotAssigned removes every row whose ID
 * is missing from the given array, and a null or empty array clears the table.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

public class ZCUserPage {
    public static boolean shouldDownloadUserPage(long id) {
        boolean result = true;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCUserPage where ID=?", new String[] { Long
                .toString(id) });
        try{
            result = !c.moveToFirst();
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
        return result;
    }

    public static void deleteUserPagesNotAssigned(Object[] userPages) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // An absent or empty list removes every assignment row.
        if (userPages == null || userPages.length == 0) {
            db.delete("ZCUserPage", null, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // IDs are joined with their toString() values, so [1, 8] becomes "ID NOT IN (1,8)".
        for (Object userPageId : userPages) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(userPageId);
        }
        db.delete("ZCUserPage", "ID NOT IN (" + sb.toString() + ")", null);
    }

}
