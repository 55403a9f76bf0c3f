/*
 * Reads user rows from the ZCUser table during sync and page assignment. Static helpers check
 * whether a user row exists, look up an ID by user name, list the active users who may collect for
 * a page, and prune users the server no longer lists. The constructor reads only the user name.
 * load() fills the remaining profile fields, and until then the first name, last name and email
 * stay empty strings.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;

public class ZCUser {

    private String mUserName = "";

    private long mProfileId;

    private boolean mIsActive;

    private boolean mIsGroup;

    private String mFirstName = "";

    private String mLastName = "";

    private String mEmail = "";

    /**
     * Set by load(), which always runs its query.
     */
    private boolean mLoaded = false;

    /**
     * Cleared by load().
     */
    private boolean mDirty = false;

    private long _primaryKey;

    /**
     * Returns true when no row with this ID exists yet.
     */
    public static boolean shouldDownloadUser(long id) {
        boolean result = true;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCUser where ID=?", new String[] { Long.toString(id) });
        try{
            result = !c.moveToFirst();
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
        return result;
    }

    /**
     * Returns the ID of the first matching row, or 0 when the name is unknown.
     */
    public static long getUserIdByUserName(String userName) {
        SQLiteDatabase db = EMApplication.getDatabase();
        long userId = 0;
        Cursor c = db.rawQuery("SELECT ID FROM ZCUser WHERE USERNAME=?",
                new String[] { userName });
        try {
        	if(c.moveToFirst()) {
        		userId = c.getLong(0);
        	}
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
        return userId;
    }

    /**
     * Returns active non-group users for a page, ordered by user name, without duplicates. A user
     * qualifies through any of four branches with IS_COLLECT set: assigned directly to the page, a
     * member of a group assigned to the page, assigned to a page group that contains the page, or
     * a member of a group assigned to such a page group. In the last two branches,
     * ZCUserPage.PAGEID is matched against a page group ID.
     */
    public static ZCUser[] getAllUsersForUser(String loginName, long currentPageId) {
        ArrayList<ZCUser> activeUsers = new ArrayList<ZCUser>();
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db
                .rawQuery(
                        "SELECT distinct ID FROM ZCUser WHERE IS_ACTIVE=1 AND " +
                                "(ID IN (SELECT distinct USERID FROM ZCUserPage up, ZCUser u1 WHERE up.PAGEID = ? AND " +
                                "up.IS_COLLECT = 1 AND up.USERID = u1.ID AND u1.IS_ACTIVE = 1 AND u1.IS_GROUP = 0) OR " +
                                "ID IN(SELECT distinct u1.ID FROM ZCUserPage up, ZCUser u1, ZCUserGroup ug WHERE up.PAGEID = ? AND " +
                                "up.IS_COLLECT = 1 AND up.USERID = ug.GROUP_ID AND ug.USER_ID = u1.ID AND u1.IS_ACTIVE = 1 AND u1.IS_GROUP =0) OR " +
                                "ID IN (SELECT distinct up.USERID FROM ZCUserPage up, ZCUser u, ZCPageGroup pg, ZCPage p WHERE p.ID = ? AND pg.PAGE_ID = p.ID AND " +
                                "pg.GROUP_ID = up.PAGEID AND up.USERID = u.ID AND up.IS_COLLECT = 1 AND u.IS_ACTIVE = 1 AND u.IS_GROUP = 0) OR " +
                                "ID IN (SELECT distinct ug.USER_ID FROM ZCUserPage up, ZCUserGroup ug, ZCPageGroup pg, ZCPage p WHERE p.ID = ? AND pg.PAGE_ID = p.ID AND " +
                                "pg.GROUP_ID = up.PAGEID AND up.USERID = ug.GROUP_ID AND up.IS_COLLECT = 1) " +
                                ") ORDER BY ZCUser.USERNAME",new String[] {Long.toString(currentPageId), Long.toString(currentPageId),
                        Long.toString(currentPageId), Long.toString(currentPageId)});
        
        try {	
	        if (c.moveToFirst()) {
	            do {
	            	// Each constructor call runs its own query to read that user's name, so there
	            	// is one extra query per result row.
	            	activeUsers.add(new ZCUser(c.getLong(0)));
	            } while (c.moveToNext());
	        }
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
        return activeUsers.toArray(new ZCUser[activeUsers.size()]);
    }

    public static void deleteUsersNotAssigned(Object[] users) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // An absent or empty list removes every user row.
        if (users == null || users.length == 0) {
            db.delete("ZCUser", null, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // IDs are joined with their toString() values, so [5, 9] becomes "ID NOT IN (5,9)".
        for (Object userId : users) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(userId);
        }
        db.delete("ZCUser", "ID NOT IN (" + sb.toString() + ")", null);
    }

    /**
     * Queries only USERNAME. If no row exists, the name stays as an empty string.
     */
    public ZCUser(long primaryKey) {
        _primaryKey = primaryKey;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db
                .rawQuery(
                        "SELECT USERNAME FROM ZCUser WHERE ID=?", new String[] { Long
                                .toString(primaryKey) });
        try{
	        if (c.moveToFirst()) {
	            mUserName = c.getString(0);
	        }
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
    }

    public long getPrimaryKey() {
        return _primaryKey;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Re-reads the row on every call. If the row is missing, the fields keep their values, but the
     * flags still mark the user as loaded and clean.
     */
    public void load() {

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db
                .rawQuery(
                        "SELECT USERNAME, PROFILE_ID, IS_ACTIVE, IS_GROUP, FIRSTNAME, LASTNAME, EMAIL FROM ZCUser WHERE ID=?",
                        new String[] { Long.toString(_primaryKey) });
        try{
	        if (c.moveToFirst()) {
	            mUserName = c.getString(0);
	            mProfileId = c.getLong(1);
	            mIsActive = (c.getInt(2) == 1);
	            mIsGroup = (c.getInt(3) == 1);
	            // A null column becomes an empty string, so getters never return null for these
	            // fields.
	            mFirstName = (c.getString(4) == null) ? "" : c.getString(4);
	            mLastName = (c.getString(5) == null) ? "" : c.getString(5);
	            mEmail = (c.getString(6) == null) ? "" : c.getString(6);
	        }
	        mLoaded = true;
	        mDirty = false;
        } finally {
        	if(c != null) {
        		c.close();
        	}
        }
    }
}
