/*
 * Maps one row of the ZCPage SQLite table, keyed by its ID, and provides static helpers used
 * during sync: a version check that decides whether a page must be downloaded, a lookup of an ID
 * by page name, and pruning of pages the server no longer lists. An instance is lazy: the
 * constructor stores only the key, load() fills the fields once, the setters raise the dirty flag,
 * and save() writes back only when that flag is set. After save(), load() must run again before
 * the dates or the icon are read. The display-field and sort-field getters parse settings out of
 * the second reference string, so they depend on load() having run first, and each caches its
 * result on the instance.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class ZCPage {

    /**
     * Cache filled by the first call to getDisplayFieldIndex; null means it has not been parsed
     * yet.
     */
    private int mDisplayFieldIndexList[] = null;

    /**
     * Cache filled by the first call to getSortFieldElementIdList; it holds element primary keys,
     * and a negative key means that field sorts in descending order.
     */
    private long mSortFieldElementIdList[] = null;

    /**
     * Returns true unless a row with this ID already has a VERSION at least as high as the one
     * given. For example, if version 3 is stored, asking with 4 counts 0 rows and returns true,
     * while asking with 3 counts 1 row and returns false.
     */
    public static boolean shouldDownloadPage(long id, int version) {
        boolean result = true;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(ID) FROM ZCPage where ID=? and VERSION>=?",
                new String[] { Long.toString(id), Long.toString(version) });
        if (c != null) {
            try {
                c.moveToFirst();
                if (c.getInt(0) == 0) {
                    result = true;
                } else {
                    result = false;
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Compares every stored page against the server's list and removes each one whose ID is
     * absent, along with its elements and dependencies. An empty list therefore deletes every
     * page.
     */
    public static void deletePagesNotAssigned(ArrayList<Long> pages) {
        // get all pages currently in database
        ZCPage[] databasePages = getPages();
        // loop through them and delete those not listed from server
        for (int i = 0; i < databasePages.length; i++) {
            ZCPage p = databasePages[i];
            // The long key is autoboxed to Long, so contains() matches by value through
            // Long.equals.
            if (!pages.contains(p.getPrimaryKey())) {
                // remove the page
                p.deleteFromDatabase();
            }
        }
    }

    /**
     * Returns bare instances in SORT_ORDER order; only the key is set, and none of them has been
     * loaded.
     */
    private static ZCPage[] getPages() {
        SQLiteDatabase db = EMApplication.getDatabase();
        ArrayList<ZCPage> pages = new ArrayList<ZCPage>();
        Cursor c = db.rawQuery("SELECT ID FROM ZCPage ORDER BY SORT_ORDER", null);
        try {
            if (c.moveToFirst()) {
                pages.ensureCapacity(c.getCount());
                do {
                    ZCPage page = new ZCPage(c.getLong(0));
                    pages.add(page);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pages.toArray(new ZCPage[pages.size()]);
    }

    /**
     * Returns 0 when no page has this name or when the query fails before any row is read.
     */
    public static long getPageIdFromPageName(String pageName) {
        SQLiteDatabase db = EMApplication.getDatabase();
        long currentPageID = 0;
        Cursor c = db.rawQuery("SELECT ID FROM ZCPage where NAME=?", new String[] { pageName });
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Every matching row overwrites the value, so if names repeat, the ID from
                        // the last row the cursor returns wins.
                        currentPageID = c.getLong(0);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            // fall back to the value read so far
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return currentPageID;
    }

    private String _name;

    private String _description;

    private int _version;

    private Date _createdDate;

    private String _createdBy;

    private Date _modifiedDate;

    private String _modifiedBy;

    private boolean _isDisabled;

    private String _referenceId1;

    private String _referenceId2;

    private String _referenceId3;

    private String _referenceId4;

    private String _referenceId5;

    private boolean _isLocked;

    private Bitmap _icon;

    private String _label;

    private int _sortOrder;

    private boolean _isSub;

    private Date _lastRecordDate;

    private boolean _isLookup;

    /**
     * Row ID used by every query and by update and delete.
     */
    private long _primaryKey;

    /**
     * Set by load() so that repeated calls skip the query; save() clears it so the next load()
     * reads the row again.
     */
    private boolean _loaded;

    /**
     * Raised only by setters that change a value; save() writes to the database only while it is
     * set.
     */
    private boolean _dirty;

    private String _pageJavascript;

    /**
     * Does no database access; call load() before reading any other field.
     */
    public ZCPage(long primaryKey) {
        _primaryKey = primaryKey;
    }

    public String getName() {
        return _name;
    }

    public String getPageJavascript() {
        return _pageJavascript;
    }

    public String getDescription() {
        return _description;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int value) {
        // Comparing first keeps the flag down when the value is unchanged, so for example
        // setVersion(3) on version 3 causes no write.
        if (_version != value) {
            _version = value;
            _dirty = true;
        }
    }

    public Date getCreatedDate() {
        return _createdDate;
    }

    public String getCreatedBy() {
        return _createdBy;
    }

    public Date getModifiedDate() {
        return _modifiedDate;
    }

    public String getModifiedBy() {
        return _modifiedBy;
    }

    public boolean isDisabled() {
        return _isDisabled;
    }

    public void setDisabled(boolean value) {
        if (_isDisabled != value) {
            _isDisabled = value;
            _dirty = true;
        }
    }

    public String getReferenceId1() {
        return _referenceId1;
    }

    public String getReferenceId3() {
        return _referenceId3;
    }

    public Bitmap getIcon() {
        return _icon;
    }

    public void setIcon(Bitmap value) {
        // While no icon is held, any call raises the dirty flag, even a call that passes null.
        if (_icon == null || !_icon.equals(value)) {
            _icon = value;
            _dirty = true;
        }
    }

    public String getLabel() {
        return _label;
    }

    public long getPrimaryKey() {
        return _primaryKey;
    }

    /**
     * Runs its single query only while the loaded flag is down. If no row matches, the fields keep
     * their previous values, but the instance is still marked as loaded and clean.
     */
    public void load() {
        if (!_loaded) {
            String country = Locale.getDefault().getISO3Country(); // CHN/TWN
            String langCode = null;
            // Chinese is split by script: country CHN maps to zh-Hans and every other country to
            // zh-Hant. Other languages use the bare language code, such as "fr".
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                if (country.equalsIgnoreCase("CHN")) {
                    langCode = "zh-Hans";
                } else {
                    langCode = "zh-Hant";
                }
            } else {
                langCode = Locale.getDefault().getLanguage();
            }

            SQLiteDatabase db = EMApplication.getDatabase();
            // The label comes from the localized ZCPageLabel row for the language code if one
            // exists, and otherwise from the page's own LABEL column. Both joins are bound to the
            // same code.
            Cursor c = db
                    .rawQuery(
                            "SELECT "
                                    + "p.ID, p.NAME, p.DESCRIPTION, p.VERSION, p.CREATED_DATE, p.CREATED_BY, "
                                    + "p.MODIFIED_DATE, p.MODIFIED_BY, p.IS_DISABLED, p.REFERENCE_ID_1, "
                                    + "p.REFERENCE_ID_2, p.REFERENCE_ID_3, p.REFERENCE_ID_4, p.REFERENCE_ID_5, "
                                    + "p.IS_LOCKED, p.ICON, p.SORT_ORDER, "
                                    + "ifnull(pl.LABEL, ifnull(pl2.LABEL, p.LABEL)) AS LABEL, "
                                    + "p.IS_SUB, p.LAST_RECORD_DATE, p.IS_LOOKUP, p.PAGE_JAVASCRIPT "
                                    + "FROM ZCPage AS p "
                                    + "left join ZCPageLabel AS pl on p.ID = pl.PAGE_ID AND pl.LANG_CODE=? "
                                    + "left join ZCPageLabel AS pl2 on p.ID = pl2.PAGE_ID AND pl2.LANG_CODE=? "
                                    + "WHERE p.ID=?", new String[] { langCode, langCode,
                                    Long.toString(_primaryKey) });
            try {
                if (c.moveToFirst()) {
                    _name = c.getString(1);
                    _description = c.getString(2);
                    _version = c.getInt(3);
                    // The columns hold seconds, so they are multiplied by 1000 to get the
                    // milliseconds that Date expects; a stored 1500 becomes 1,500,000 ms.
                    _createdDate = new Date(c.getLong(4) * 1000);
                    _createdBy = c.getString(5);
                    _modifiedDate = new Date(c.getLong(6) * 1000);
                    _modifiedBy = c.getString(7);
                    _isDisabled = (c.getInt(8) == 1);
                    _referenceId1 = c.getString(9);
                    _referenceId2 = c.getString(10);
                    _referenceId3 = c.getString(11);
                    _referenceId4 = c.getString(12);
                    _referenceId5 = c.getString(13);
                    _isLocked = (c.getInt(14) == 1);
                    byte[] iconArray = c.getBlob(15);
                    // A null blob leaves the page with no icon, and callers must handle a null
                    // bitmap.
                    if (iconArray != null) {
                        _icon = BitmapFactory.decodeByteArray(iconArray, 0, iconArray.length);
                    } else {
                        // do not use a default icon
                        _icon = null;
                    }

                    _sortOrder = c.getInt(16);
                    _label = c.getString(17);
                    _isSub = (c.getInt(18) == 1);
                    _lastRecordDate = new Date(c.getLong(19) * 1000);
                    _isLookup = (c.getInt(20) == 1);

                    _pageJavascript = c.getString(21);
                }
                // Set even when the cursor was empty, so a missing row does not trigger a query on
                // every call.
                _loaded = true;
                _dirty = false;

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public void save() {
        // When the dirty flag is set, every date field must be non-null because getTime() is
        // called on each, so load() has to have run first.
        if (_dirty) {
            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            ContentValues values = new ContentValues();
            values.put("NAME", _name);
            values.put("DESCRIPTION", _description);
            values.put("VERSION", _version);
            // Milliseconds are divided by 1000.0 to return to the seconds that load() expects; the
            // result is stored as a double.
            double unixtimestamp = _createdDate.getTime() / 1000.0;
            values.put("CREATED_DATE", unixtimestamp);
            values.put("CREATED_BY", _createdBy);
            unixtimestamp = _modifiedDate.getTime() / 1000.0;
            values.put("MODIFIED_DATE", unixtimestamp);
            values.put("IS_DISABLED", _isDisabled);
            values.put("REFERENCE_ID_1", _referenceId1);
            values.put("REFERENCE_ID_2", _referenceId2);
            values.put("REFERENCE_ID_3", _referenceId3);
            values.put("REFERENCE_ID_4", _referenceId4);
            values.put("REFERENCE_ID_5", _referenceId5);
            values.put("IS_LOCKED", _isLocked);
            // ICON is left out when the icon is null, so the update leaves the stored blob
            // untouched instead of clearing it.
            if (_icon != null) {
                values.put("ICON", Util.getBitmapAsByteArray(_icon));
            }
            values.put("LABEL", _label);
            values.put("IS_SUB", _isSub);
            unixtimestamp = _lastRecordDate.getTime() / 1000.0;
            values.put("LAST_RECORD_DATE", unixtimestamp);
            values.put("IS_LOOKUP", _isLookup);

            values.put("SORT_ORDER", _sortOrder);

            values.put("PAGE_JAVASCRIPT", _pageJavascript);

            // Only an UPDATE is issued, so if no row has this ID nothing is written, and the dirty
            // flag is still cleared.
            db.update("ZCPage", values, "ID=?", new String[] { Long.toString(_primaryKey) });

            _dirty = false;
        }
        // Runs whether or not anything was written. The dates and the icon are released, and the
        // cleared loaded flag makes the next load() re-query. The string and flag fields keep
        // their values.
        _createdDate = null;
        _modifiedDate = null;
        _icon = null;
        _loaded = false;
    }

    /**
     * Dependencies are deleted first because their filter is a subquery on this page's ZCElement
     * rows; once those rows are gone, the subquery would match nothing.
     */
    public void deleteFromDatabase() {
        ZLog.d("ZCPage", "Deleting page " + _primaryKey);
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.delete("ZCElementDependency",
                "PARENT_ELEMENT_ID in (SELECT ID FROM ZCElement where PAGE_ID=?)",
                new String[] { Long.toString(_primaryKey) });
        db.delete("ZCElement", "PAGE_ID=?", new String[] { Long.toString(_primaryKey) });
        db.delete("ZCPage", "ID=?", new String[] { Long.toString(_primaryKey) });
    }

    /**
     * Reads DISPLAYFIELD from the second reference string, parses it once and caches the result.
     * For "DISPLAYFIELD=1, x,3;..." it returns [1, 3], because entries that fail to parse are
     * dropped.
     */
    public int[] getDisplayFieldIndex() {
        if (mDisplayFieldIndexList == null) {

            ArrayList<Integer> displayFieldIndexList = new ArrayList<Integer>();

            String displayIndexStr = "0,1,2";

            // With no reference string at all, the default is fields 0, 1 and 2. A reference
            // string without a DISPLAYFIELD key narrows the default to field 0.
            if (_referenceId2 != null) {
                // The capture stops at the first ';', so the other keys in the same string are
                // excluded.
                Pattern pattern = Pattern.compile("DISPLAYFIELD=([^;]+)");

                Matcher matcher = pattern.matcher(_referenceId2);
                if (matcher.find()) {
                    displayIndexStr = matcher.group(1);
                } else {
                    displayIndexStr = "0";// Display the first field as default.
                }
            }

            // Put the parsed list into the cache
            String displayIndex[] = displayIndexStr.split(",");

            for (int i = 0; i < displayIndex.length; ++i) {
                int curFieldIndex = -1;

                try {
                    curFieldIndex = Integer.parseInt(displayIndex[i].trim());
                } catch (Exception e) {
                    // If we could not parse the value then don't add it to the
                    // collection.
                    continue;
                }

                displayFieldIndexList.add(curFieldIndex);
            }

            // Put the final list in the member variable so that it's cached
            // for next time.
            mDisplayFieldIndexList = ArrayUtils.toPrimitive(displayFieldIndexList
                    .toArray(new Integer[displayFieldIndexList.size()]));
        }

        // Return the cached list of display field indexes.
        return mDisplayFieldIndexList;
    }

    /**
     * Turns each SORTFIELD entry, a position in this page's sort-ordered element list with an
     * optional 'a' or 'd' suffix, into that element's primary key, negated for 'd'. If the element
     * keys are [10, 20, 30], "2d,0" gives [-30, 10].
     */
    public long[] getSortFieldElementIdList() {
        if (mSortFieldElementIdList == null) {
            ArrayList<Long> sortFieldElementIdList = new ArrayList<Long>();

            String sortFieldIndexFullStr = "";

            if (_referenceId2 != null) {
                Pattern pattern = Pattern.compile("SORTFIELD=([^;]+)");
                Matcher matcher = pattern.matcher(_referenceId2);
                if (matcher.find()) {
                    sortFieldIndexFullStr = matcher.group(1);
                } else {
                    sortFieldIndexFullStr = "";
                }
            }

            // With no SORTFIELD, an empty array is cached, so the element list is never queried.
            if (sortFieldIndexFullStr.length() == 0) {
                // There are no sorting field configured for this page.
                mSortFieldElementIdList = ArrayUtils.toPrimitive(sortFieldElementIdList
                        .toArray(new Long[sortFieldElementIdList.size()]));
                return mSortFieldElementIdList;
            }

            Log.d("DevTrace", "getSortFieldElementIdList and get element for page by sort order");
            ZCElement[] pageElementList = ZCElement.getElementForPageBySortOrder(_primaryKey);

            String sortFieldIndexList[] = sortFieldIndexFullStr.split(",");

            Log.d("DevTrace", "ZCPage element list = " + pageElementList.toString()
                    + " display index = " + sortFieldIndexList.toString());

            // Pull out the field index and the optional sort order suffix. E.g. 'd' in '10d'.
            Pattern sortFieldPresentationPattern = Pattern.compile("([0-9]+)([ad]?)");

            for (int i = 0; i < sortFieldIndexList.length; ++i) {

                try {
                    Matcher matcher = sortFieldPresentationPattern.matcher(sortFieldIndexList[i]
                            .trim().toLowerCase(Locale.US));
                    if (matcher.find()) {
                        int curFieldIndex = Integer.parseInt(matcher.group(1));
                        // Only a 'd' suffix gives descending order; no suffix or 'a' means
                        // ascending.
                        boolean isAscending = (matcher.group(2).equals("d")) ? false : true;
                        // A position beyond the element list throws, and the catch below logs that
                        // entry and leaves it out.
                        sortFieldElementIdList.add(pageElementList[curFieldIndex].getPrimaryKey()
                                * (isAscending ? 1 : -1));
                    }
                } catch (Exception ex) {
                    ZLog.d("ZCPage", "Could not parse sort field: " + sortFieldIndexList[i]);
                }
            }

            mSortFieldElementIdList = ArrayUtils.toPrimitive(sortFieldElementIdList
                    .toArray(new Long[sortFieldElementIdList.size()]));
        }

        // Return the cached list of sort field element IDs.
        return mSortFieldElementIdList;
    }

    /**
     * True when the page has at least one element of the given data type.
     */
    public boolean isLocationChangeAllowed() {
        // elements of data type 44
        return ZCElement.getElementForPageByDataType(_primaryKey, 44).length > 0;
    }

    public boolean isInformative() {
        // A null reference string means the page is not informative; otherwise any occurrence of
        // the marker counts.
        return _referenceId1 == null ? false : _referenceId1.contains("PAGETYPE_INFO");
    }
}
