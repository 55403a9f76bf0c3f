/*
 * Caches one row of the ZCCompanyInfo SQLite table, holding a company's branding images, colors,
 * text fields and server settings, and writes it back. The constructor reads only NAME. load()
 * fills every field from the row and sets _loaded. save() writes all fields with an UPDATE when a
 * setter has set _dirty, then clears most cached fields and _loaded so that the next load()
 * rereads the table. A static shared instance for row 1 is built lazily, and the row is created
 * when its name is empty. Colors are kept as strings and parsed on demand, with defaults when a
 * value is empty or unparseable.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ZCCompanyInfo
{

    /**
     * Value of the ID column; every query, insert and update here matches on it.
     */
    private long _primaryKey;
    /**
     * Stays 1 until load() reads the row, whose VERSION then replaces it.
     */
    private int _version = 1;
    /**
     * Starts empty rather than null so getSharedCompanyInfo can test its length before any row is
     * read.
     */
    private String _name = "";
    private String _title;
    private String _faqURL;
    private String _faqFilePath;
    private String _homeMessageURL;
    private String _homeMessageFilePath;
    private Bitmap _appBackground;
    private Bitmap _appBackground2;
    private Bitmap _background;
    private Bitmap _backgroundLandscape;
    private Bitmap _syncButton;
    private Bitmap _doneButton;
    /**
     * _loaded turns load() into a no-op until something resets it; _dirty decides whether save()
     * writes anything.
     */
    private boolean _loaded = false;
    private boolean _dirty = false;

    private String _rsaPublicKey;
    private String _dropboxAccessToken;
    private String _dropboxTokenSecret;

    private String _baseColor;
    private String _topTextColor;
    private String _textColor;
    private String _textHighlightColor;

    private int _appIdleTimeout;
    private int _loginFailCount;
    private int _recordsDownloadSize;
    private int _locationUpdateInMeters;
    private long _profileId;
    private String _serverId;
    /**
     * Set by load() from a comma-separated column, and read by save() and getValidServerIdList.
     */
    private String[] _oldServerIdList;

    /**
     * Shared instance used by the static accessors. They are synchronized, so a sync's refresh
     * never shows it null to the screens.
     */
    private static ZCCompanyInfo _sharedCompanyInfo = null;

    /**
     * Drops the cached instance so the next one is built from the database again, rereading every
     * column instead of reusing fields already in memory.
     */
    public static synchronized ZCCompanyInfo getNewSharedCompanyInfo()
    {
        _sharedCompanyInfo = null;
        return getSharedCompanyInfo();
    }

    /**
     * Calls load() on every call, and load() does nothing once _loaded is true. If row 1 has an
     * empty name, insertIntoDatabase() creates row 1 unless it exists already.
     */
    public static synchronized ZCCompanyInfo getSharedCompanyInfo()
    {
        if(_sharedCompanyInfo == null) {
            _sharedCompanyInfo = new ZCCompanyInfo(1);
            if (_sharedCompanyInfo.getName().length() == 0) {
                _sharedCompanyInfo.insertIntoDatabase();
            }
        }
        _sharedCompanyInfo.load();
        return _sharedCompanyInfo;
    }

    public static boolean shouldDownloadCompanyInfo(int version)
    {
        // Compares against the stored VERSION; a newly inserted row reads 0, so any version other
        // than 0 asks for a download, while a stored 3 checked against 3 does not.
        return getSharedCompanyInfo().getVersion() != version;
    }


    /**
     * Reads only NAME for row pk, and a missing row leaves _name empty; the other fields stay
     * unset until load().
     */
    public ZCCompanyInfo(int pk)
    {
        _primaryKey = pk;
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        Cursor c = null;

        try {
            c = db.query("ZCCompanyInfo", new String[]{"NAME"}, "ID=?", new String[]{Long.toString(_primaryKey)}, null, null, null);
            if (c.moveToFirst()) {
                _name = c.getString(0);
            }
            _loaded = false;
        }
        finally {
            if (c != null) { c.close(); }
        }
    }

    public int getVersion() { return _version; }
    public String getName() { return _name; }
    public String getTitle() { return _title; }

    public void setDoneButton(Bitmap doneButton)
    {
        // Reference comparison: passing the same Bitmap object again leaves _dirty unchanged,
        // while a different object with identical pixels marks the info dirty.
        if(_doneButton != doneButton) {
            _doneButton = doneButton;
            _dirty = true;
        }
    }

    public void setSyncButton(Bitmap syncButton)
    {
        if(_syncButton != syncButton) {
            _syncButton = syncButton;
            _dirty = true;
        }
    }

    public Bitmap getAppBackground()
    {
        return _appBackground;
    }

    public void setAppBackground(Bitmap appBackground)
    {
        if(_appBackground != appBackground) {
            _appBackground = appBackground;
            _dirty = true;
        }
    }

    public void setAppBackground2(Bitmap appBackground2)
    {
        if(_appBackground2 != appBackground2) {
            _appBackground2 = appBackground2;
            _dirty = true;
        }
    }

    public void setBackground(Bitmap background)
    {
        if(_background != background) {
            _background = background;
            _dirty = true;
        }
    }

    public void setBackgroundLandscape(Bitmap backgroundLandscape)
    {
        if(_backgroundLandscape != backgroundLandscape) {
            _backgroundLandscape = backgroundLandscape;
            _dirty = true;
        }
    }

    /**
     * Inserts row _primaryKey holding only NAME, unless that row exists already. _loaded is set to
     * false, so load() then reads the row, and a new row's VERSION reads as 0.
     */
    public void insertIntoDatabase()
    {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        ContentValues vals = new ContentValues();

        vals.put("ID", _primaryKey);
        vals.put("NAME", _name);

        db.insertWithOnConflict("ZCCompanyInfo", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        _loaded = false;
    }


    public void load()
    {
        if (_loaded == false) {
            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            Cursor c = null;
            // Each value below is read by its index in this array, so adding or moving a column
            // here means changing the matching getter index too.
            final String cols[] = {"VERSION", "NAME", "TITLE", "FAQURL", "FAQFILEPATH", "HOMEMESSAGEURL", "HOMEMESSAGEFILEPATH", "BACKGROUND", "BACKGROUNDLANDSCAPE", "APPBACKGROUND", "APPBACKGROUND2", "DONEBUTTON", "SYNCBUTTON", "BASE_COLOR", "TOP_TEXT_COLOR", "TEXT_COLOR", "TEXT_HL_COLOR", "APP_IDLE_TIMEOUT", "RSA_PUB_KEY", "LOGIN_FAIL_COUNT", "DROPBOX_ACCESS_TOKEN", "DROPBOX_TOKEN_SECRET", "RECORDS_DOWNLOAD_SIZE", "LOCATION_UPDATE_IN_METERS", "PROFILE_ID", "SERVER_ID", "OLD_SERVER_ID_LIST"};

            try {
                c = db.query("ZCCompanyInfo", cols, "ID=?", new String[]{Long.toString(_primaryKey)}, null, null, null);
                if (c != null) {
                    // With no row nothing is set and _loaded stays false, so the next load()
                    // queries again.
                    if (c.getCount() > 0 && c.moveToFirst()) {
                        _version = c.getInt(0);
                        _name = c.getString(1);
                        _title = c.getString(2);
                        _faqURL = c.getString(3);
                        _faqFilePath = c.getString(4);
                        _homeMessageURL = c.getString(5);
                        _homeMessageFilePath = c.getString(6);
                        byte[] backgroundBlob = c.getBlob(7);
                        // A null blob leaves the Bitmap field as it was instead of clearing it.
                        if (backgroundBlob != null) {
                            _background = BitmapFactory.decodeByteArray(backgroundBlob, 0, backgroundBlob.length);
                        }
                        ZLog.d("EM2", "Blob is: "+backgroundBlob);
                        ZLog.d("EM2", "Background image: "+_background);

                        byte[] backgroundLandscapeBlob = c.getBlob(8);
                        if (backgroundLandscapeBlob != null) {
                            _backgroundLandscape = BitmapFactory.decodeByteArray(backgroundLandscapeBlob, 0, backgroundLandscapeBlob.length);
                        }

                        byte[] appBackgroundBlob = c.getBlob(9);
                        if (appBackgroundBlob != null) {
                            _appBackground = BitmapFactory.decodeByteArray(appBackgroundBlob, 0, appBackgroundBlob.length);
                        }

                        byte[] appBackground2Blob = c.getBlob(10);
                        if (appBackground2Blob != null) {
                            _appBackground2 = BitmapFactory.decodeByteArray(appBackground2Blob, 0, appBackground2Blob.length);
                        }

                        byte[] doneButtonBlob = c.getBlob(11);
                        if (doneButtonBlob != null) {
                            _doneButton = BitmapFactory.decodeByteArray(doneButtonBlob, 0, doneButtonBlob.length);
                        }

                        byte[] syncButtonBlob = c.getBlob(12);
                        if (syncButtonBlob != null) {
                            _syncButton = BitmapFactory.decodeByteArray(syncButtonBlob, 0, syncButtonBlob.length);
                        }

                        _baseColor = c.getString(13);
                        _topTextColor = c.getString(14);
                        _textColor = c.getString(15);
                        _textHighlightColor = c.getString(16);

                        _appIdleTimeout = c.getInt(17);
                        _rsaPublicKey = c.getString(18);
                        _loginFailCount = c.getInt(19);
                        _dropboxAccessToken = c.getString(20);
                        _dropboxTokenSecret = c.getString(21);

                        _recordsDownloadSize = c.getInt(22);
                        _locationUpdateInMeters = c.getInt(23);
                        _profileId = c.getLong(24);
                        _serverId = c.getString(25);
                        String oldServerIdListStr = c.getString(26);
                        // The empty check is needed because "".split(",") yields one empty string
                        // rather than an empty array; "a,b" becomes {"a","b"}.
                        _oldServerIdList = ((oldServerIdListStr == null) || (oldServerIdListStr.length() == 0)) ? new String[]{} : oldServerIdListStr.split(",");

                        // Set only after every column has been read; an exception above leaves
                        // _loaded false so that load() tries again.
                        _loaded = true;
                        _dirty = false;
                    }
                }
            }
            catch (Exception e) {
                // Any failure, including an index that does not match cols, is only printed;
                // fields read before the failure keep their new values.
                e.printStackTrace();
            }
            finally {
                if (c != null) { c.close(); }
            }
        }
    }


    public void save()
    {
        // With _dirty false nothing is written, but the clearing below still happens.
        if (_dirty) {
            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            ContentValues vals = new ContentValues();

            vals.put("VERSION", _version);
            vals.put("NAME", _name);
            vals.put("TITLE", _title);
            vals.put("FAQURL", _faqURL);
            vals.put("FAQFILEPATH", _faqFilePath);
            vals.put("HOMEMESSAGEURL", _homeMessageURL);
            vals.put("HOMEMESSAGEFILEPATH", _homeMessageFilePath);
            // Each Bitmap is turned back into bytes by Util.getBitmapAsByteArray; a null Bitmap
            // stores a null blob.
            vals.put("BACKGROUND", _background != null ? Util.getBitmapAsByteArray(_background) : null);
            vals.put("BACKGROUNDLANDSCAPE", _backgroundLandscape != null ? Util.getBitmapAsByteArray(_backgroundLandscape) : null);
            vals.put("APPBACKGROUND", _appBackground != null ? Util.getBitmapAsByteArray(_appBackground) : null);
            vals.put("APPBACKGROUND2", _appBackground2 != null ? Util.getBitmapAsByteArray(_appBackground2) : null);
            vals.put("SYNCBUTTON", _syncButton != null ? Util.getBitmapAsByteArray(_syncButton) : null);
            vals.put("DONEBUTTON", _doneButton != null ? Util.getBitmapAsByteArray(_doneButton) : null);

            vals.put("BASE_COLOR", _baseColor);
            vals.put("TOP_TEXT_COLOR", _topTextColor);
            vals.put("TEXT_COLOR", _textColor);
            vals.put("TEXT_HL_COLOR", _textHighlightColor);

            vals.put("APP_IDLE_TIMEOUT", _appIdleTimeout);
            vals.put("RSA_PUB_KEY", _rsaPublicKey);
            vals.put("LOGIN_FAIL_COUNT", _loginFailCount);
            vals.put("DROPBOX_ACCESS_TOKEN", _dropboxAccessToken);
            vals.put("DROPBOX_TOKEN_SECRET", _dropboxTokenSecret);

            vals.put("RECORDS_DOWNLOAD_SIZE", _recordsDownloadSize);
            vals.put("LOCATION_UPDATE_IN_METERS", _locationUpdateInMeters);
            vals.put("PROFILE_ID", _profileId);
            vals.put("SERVER_ID", _serverId);
            // Inverse of the split in load(): {"a","b"} is stored as "a,b", and an empty array as
            // an empty string.
            vals.put("OLD_SERVER_ID_LIST", (_oldServerIdList.length == 0) ? "" : StringUtils.join(_oldServerIdList, ","));

            // UPDATE only, so the row must already exist, which insertIntoDatabase arranges;
            // _dirty is cleared only when exactly one row changed, and otherwise stays true.
            if (db.update("ZCCompanyInfo", vals, "ID=?", new String[]{Long.toString(_primaryKey)}) == 1) {
                _dirty = false;
            }
        }
        // Clears the cached strings, images and _loaded whether or not anything was written, so
        // the next load() rebuilds them from the table; fields not listed here, such as the
        // colors, numbers and server ids, keep their values.
        _name = null;
        _title = null;
        _faqURL = null;
        _faqFilePath = null;
        _homeMessageURL = null;
        _homeMessageFilePath = null;
        _appBackground = null;
        _appBackground2 = null;
        _background = null;
        _backgroundLandscape = null;
        _syncButton = null;
        _doneButton = null;
        _dropboxAccessToken = null;
        _dropboxTokenSecret = null;
        _loaded = false;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or a color name and throws on anything
     * else, which falls back to defaultColor; "#FF0000" gives opaque red, while "bogus" gives the
     * default.
     */
    private int getColorInt(String colorStr, int defaultColor)
    {
        int color = defaultColor;
        if(colorStr != null && colorStr.length() > 0) {
            try {
                color = Color.parseColor(colorStr);
            } catch(Exception ex) {
                // no need to do anything here, bad color value
            }
        }
        return color;
    }

    public int getTextColorInt()
    {
        // Falls back to black when TEXT_COLOR is empty or cannot be parsed.
        return getColorInt(_textColor, Color.parseColor("black"));
    }
    public int getBaseColorInt()
    {
        // The default comes from the app's color resources, so this getter and getTopTextColorInt
        // need EMApplication.sInstance to be set.
        return getColorInt(_baseColor, EMApplication.sInstance.getResources().getColor(R.color.title_background_solid));
    }
    public int getTextHighlightColorInt()
    {
        return getColorInt(_textHighlightColor, Color.parseColor("white"));
    }
    public int getTopTextColorInt()
    {
        return getColorInt(_topTextColor, EMApplication.sInstance.getResources().getColor(R.color.title_text));
    }

    public String getDropboxAccessToken()
    {
        return _dropboxAccessToken;
    }

    public String getDropboxTokenSecret()
    {
        return _dropboxTokenSecret;
    }

    public int getRecordsDownloadSize()
    {
        return _recordsDownloadSize;
    }

    public long getProfileId()
    {
        return _profileId;
    }

    public ArrayList getValidServerIdList()
    {
        // Copied into a new ArrayList because Arrays.asList is fixed-size and add would throw;
        // with _serverId "s3" and old ids {"s1","s2"} the result is [s3, s1, s2].
        ArrayList array = new ArrayList(Arrays.asList(_oldServerIdList));
        array.add(0, _serverId);
        return array;
    }
}
