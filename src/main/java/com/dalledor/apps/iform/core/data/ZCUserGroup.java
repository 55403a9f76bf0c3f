/*
 * Keeps the ZCUserGroup table in step with the server during sync. shouldDownloadUserGroup returns
 * true only when no row with the ID exists. deleteUserGroupsNotAssigned removes every row whose ID
 * is missing from the given array, and a null or empty array clears the table.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

public class ZCUserGroup {
    public static boolean shouldDownloadUserGroup(long id) {
        boolean result = true;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCUserGroup where ID=?", new String[] { Long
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

    public static void deleteUserGroupsNotAssigned(Object[] userGroups) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // An absent or empty list means no group remains, so every row is removed.
        if (userGroups == null || userGroups.length == 0) {
            db.delete("ZCUserGroup", null, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // IDs are joined with their toString() values, so [2, 4] becomes "ID NOT IN (2,4)".
        for (Object userGroupId : userGroups) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(userGroupId);
        }
        db.delete("ZCUserGroup", "ID NOT IN (" + sb.toString() + ")", null);
    }

}
