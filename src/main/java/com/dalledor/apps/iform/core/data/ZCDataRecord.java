/*
 * Maps rows of the ZCDataRecord SQLite table to objects and offers static queries over that table:
 * choosing records to upload, walking child records, counting top-level records per page by draft
 * and upload state, and reading the lookup records' modification times. A new instance reads only
 * the row's NAME, and load() fills in the other columns once. Setters set mIsDirty only when a
 * value changes, and save() writes the row back by primary key only when dirty. Sorting is done
 * through compareTo, which loads both records and compares the data fields named by the page's
 * sort field list, fetching them lazily through getDataField.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Instances sort by the owning page's sort fields and then by primary key, so two records never
 * compare equal unless they share a key.
 */
public class ZCDataRecord implements Comparable<ZCDataRecord>
{
	/**
	 * The local row ID, given to the constructor or replaced by the new row ID in
	 * insertIntoDatabase.
	 */
	private long mPrimaryKey;
	private long mPageId;
	private Date mCreatedDate;
	private Date mModifiedDate;
	private String mName;
	/**
	 * Compared against 100 and 200 in the upload queries; any value below 100, or NULL in the
	 * table, counts as not yet uploaded.
	 */
	private int mUploadStatus;
	/**
	 * A record counts as a draft until load() reads IS_DRAFT or setIsDraft(false) is called.
	 */
	private boolean mIsDraft = true;
	private ZCLocation mCreatedLocation;
	private ZCLocation mModifiedLocation;
	private long mParentId;
	private long mParentServerId;
	private long mParentElementId;
	private long mServerId;
	/**
	 * Position in the order the listing query returned it, set before any sort, so it can differ
	 * from the position in a sorted array.
	 */
	private int mInternalIndex;
	private boolean mIsDownloadedFromServer;
	private boolean mIsLookup;
	private String mJavascriptState;
    
	/**
	 * Cache of data fields keyed by boxed element id; it is created only in load(), so
	 * getDataField needs load() to have run first.
	 */
	private HashMap mDataFieldList;
	/**
	 * Guards load() so the row is read once; save() clears it so the next load() rereads the row,
	 * and insertIntoDatabase sets it so load() skips the read.
	 */
	private boolean mIsLoaded;
	private boolean mIsDirty = false;
	private ZCPage mPage;
	private static SQLiteStatement sUpdateStatement = null;
	private static SQLiteStatement sSaveStatement = null;
	private static SQLiteStatement sInsertStatement = null;
	
	/**
	 * Builds a depth-first list with each record followed by all of its descendants, drafts
	 * included. The first pass takes non-draft, not-yet-uploaded top-level records. The second
	 * pass takes non-draft, not-yet-uploaded records whose parent has status 100 or 200, so
	 * children added after their parent went up are still sent. The returned records are
	 * constructed but not loaded.
	 */
	public static ZCDataRecord[] getUploadDataRecords() {
		ArrayList<ZCDataRecord> drs = new ArrayList<ZCDataRecord>();
		SQLiteDatabase db = EMApplication.getDatabase();
		// grab top level edits
		String sql = "SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID=0 AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					long dataRecordId = cursor.getLong(0);
					drs.add(new ZCDataRecord(dataRecordId));
					// Adding the descendants right after their parent keeps each parent ahead of
					// its children in the result.
					drs.addAll(getAllChildDataRecordsForRecord(dataRecordId));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// grab all edits where the parent is already uploaded or waiting to be
		// uploaded
		sql = "SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID IN (SELECT ID FROM ZCDataRecord WHERE UPLOADSTATUS in (100, 200)) AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0";
		cursor = db.rawQuery(sql, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					long dataRecordId = cursor.getLong(0);
					drs.add(new ZCDataRecord(dataRecordId));
					drs.addAll(getAllChildDataRecordsForRecord(dataRecordId));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return drs.toArray(new ZCDataRecord[drs.size()]);
	}

	/**
	 * Recursively collects every descendant of parentId, depth first, whatever its draft or upload
	 * state. A parentId of zero or less returns an empty list without querying. The internal index
	 * numbers each record among its own siblings only, starting at 0 for every parent.
	 */
	private static ArrayList getAllChildDataRecordsForRecord(long parentId)
	{
		int index = 0;
		ArrayList<ZCDataRecord> dr = new ArrayList<ZCDataRecord>();
		if (parentId > 0)
		{
			SQLiteDatabase db = EMApplication.getDatabase();
			// Grab the ids for every child record, drafts included
			String sql = "SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? ";
			Cursor cursor = db.rawQuery(sql,
					new String[] { Long.toString(parentId) });
			try
			{
				if (cursor.moveToFirst())
				{
					do
					{
						long dataRecordId = cursor.getLong(0);
						ZCDataRecord dataRecord = new ZCDataRecord(
								dataRecordId);
						dr.add(dataRecord);
						dr.addAll(getAllChildDataRecordsForRecord(dataRecordId));
						// The index is set after the recursive call, but because index++ is local
						// to this call, each nested level keeps its own count.
						dataRecord.setInternalIndex(index++);
					}
					while (cursor.moveToNext());
				}
			} finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		return dr;
	}
	
	/**
	 * Returns true as soon as any non-draft descendant, reached only through non-draft records,
	 * has upload status 0 or 1. Each child is loaded so its status is read from the table. The
	 * early return still closes the cursor through the finally block.
	 */
	public static boolean hasReadyChildDataRecordForRecord(long parentId) {
		if(parentId > 0) {
			SQLiteDatabase db = EMApplication.getDatabase();
			String sql = "SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? AND IS_DRAFT=0 ";
			Cursor cursor = db.rawQuery(sql,
					new String[] { Long.toString(parentId) });
			try
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// Get each child
						long dataRecordId = cursor.getLong(0);
						ZCDataRecord dataRecord = new ZCDataRecord(
								dataRecordId);
						dataRecord.load();
						// Check the child
						if(dataRecord.getUploadStatus() == ZCDataRecord.DATARECORD_STATE_NOT_STARTED || dataRecord.getUploadStatus() == ZCDataRecord.DATARECORD_STATE_PENDING_RESP)
							return true;
						// Check if the child has other children to be uploaded
						else if(hasReadyChildDataRecordForRecord(dataRecordId))
							return true;
					}
					while (cursor.moveToNext());
				}
			} finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		return false;
	}
    
	/**
	 * Returns the top-level (PARENT_ID=0), non-lookup records of a page, sorted by compareTo. A
	 * lookup flag of NULL counts as not a lookup.
	 */
	public static ZCDataRecord[] getDataRecordsForPage(long pageId)
	{
		int index = 0;
		ZCDataRecord dr;
		List<ZCDataRecord> drs;
    	
    	// The page is loaded once and handed to every record, so compareTo does not load the page
    	// again for each record.
    	ZCPage page = new ZCPage(pageId);
    	page.load();

		Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] {ZCDataRecord.COL_ID}, ZCDataRecord.COL_PARENT_ID + "=0 AND " + ZCDataRecord.COL_PAGE_ID + "=? AND (" + ZCDataRecord.COL_IS_LOOKUP + " IS NULL OR " + ZCDataRecord.COL_IS_LOOKUP + " = 0)", new String[] { Long.toString(pageId) }, null, null, null);
		try
		{
			drs = new ArrayList<ZCDataRecord>(cursor.getCount());
			if (cursor.moveToFirst())
			{
				do
				{
					dr = new ZCDataRecord(cursor.getLong(0));
					dr.setPage(page);
					drs.add(dr);
					// The index follows query order and is assigned before Arrays.sort reorders
					// the array.
					dr.setInternalIndex(index++);
				}
				while (cursor.moveToNext());
			}
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		ZCDataRecord[] records = drs.toArray(new ZCDataRecord[drs.size()]);
        Arrays.sort(records);
		return records;
	}
	
	// Direct child records of the given parent record, page and parent element, sorted
	public static ZCDataRecord[] getChildDataRecordsForRecord(long parentRecordId, long pageId, long parentElementId) {
		return getChildDataRecordsForRecord(parentRecordId, pageId, parentElementId, true);
	}

	/**
	 * When parentRecordId is zero or less, no query runs and the result is empty, although the
	 * page is still loaded. Passing shouldSort as false keeps query order, so array positions
	 * match the internal indexes.
	 */
	public static ZCDataRecord[] getChildDataRecordsForRecord(long parentRecordId, long pageId, long parentElementId, boolean shouldSort) {
		int index = 0;
		ArrayList<ZCDataRecord> drs = new ArrayList<ZCDataRecord>();
		
    	ZCPage page = new ZCPage(pageId);
    	page.load();
    	
		// Only real parent records are queried
		if(parentRecordId > 0)
		{
			Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] {ZCDataRecord.COL_ID}, ZCDataRecord.COL_PARENT_ID + "=? AND " + ZCDataRecord.COL_PAGE_ID + "=? AND " + ZCDataRecord.COL_PARENT_ELEMENT_ID + "=?", new String[] { Long.toString(parentRecordId), Long.toString(pageId), Long.toString(parentElementId) }, null, null, null);
			try
			{
				// The list is sized to the cursor's row count before the rows are read.
				drs.ensureCapacity(cursor.getCount());
				if (cursor.moveToFirst())
				{
					do
					{
						long dataRecordId = cursor.getLong(0);
						ZCDataRecord dataRecord = new ZCDataRecord(
								dataRecordId);
						dataRecord.setPage(page);
						drs.add(dataRecord);
						dataRecord.setInternalIndex(index++);
					}
					while (cursor.moveToNext());
				}
			} finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		ZCDataRecord[] records = drs.toArray(new ZCDataRecord[drs.size()]);
		if (shouldSort)
			Arrays.sort(records);
		return records;
	}
	
	// Sets the parent server id of all child records of the given parent record
	public static void replaceServerParentId(long oldParentId, int newParentId) {
		ContentValues cv = new ContentValues(1);
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		cv.put(ZCDataRecord.COL_PARENT_SERVER_ID, newParentId);
		int recordsUpdated = db.update("ZCDataRecord", cv, ZCDataRecord.COL_PARENT_ID + "=?", new String[] { Long.toString(oldParentId) });
		ZLog.i("ZCDataRecord","ZCDataRecords updated: " + recordsUpdated);
	}
	
	/**
	 * True when no local row on the page carries that server id, because getRecordIdWithServerId
	 * returns 0 for no match.
	 */
	public static boolean shouldDownloadRecord(long serverId, long pageId) {
		return (ZCDataRecord.getRecordIdWithServerId(serverId, pageId) == 0);
	}
	
	/**
	 * Returns the local ID of the first matching row, or 0 when there is none.
	 */
	public static long getRecordIdWithServerId(long serverId, long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=?";
		Cursor cursor = db.rawQuery(sql, new String[] {Long.toString(pageId), Long.toString(serverId)});
		try {
			// Returning from inside try still runs the finally block, so the cursor is closed on
			// both paths.
			if(cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Counts top-level, non-draft records on the page whose status is exactly 200.
	 */
	public static int getPartiallyUploadedDataRecordCountForPage(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND IS_DRAFT=0 AND UPLOADSTATUS=200";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[]{Long.toString(pageId)});
			// A COUNT query always yields one row, so the fallback return of 0 is only reached if
			// the cursor is empty.
			if(cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
		
	/**
	 * Counts top-level drafts that were created on the device; drafts downloaded from the server
	 * are left out.
	 */
	public static int getDraftDataRecordCountForPage(long pageId)
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND IS_DRAFT=1 AND IS_FROM_SERVER=0";
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql,
					new String[] { Long.toString(pageId) });
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Uses the same not-yet-uploaded test as getUploadDataRecords, restricted to one page's
	 * top-level records.
	 */
	public static int getReadyDataRecordCountForPage(long pageId)
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0";
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql,
					new String[] { Long.toString(pageId) });
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Counts top-level, non-draft records whose status is exactly 100; status 200 records are
	 * counted by getPartiallyUploadedDataRecordCountForPage instead.
	 */
	public static int getUploadedDataRecordCountForPage(long pageId)
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND UPLOADSTATUS=100 AND IS_DRAFT=0";
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql,
					new String[] { Long.toString(pageId) });
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Counts top-level downloaded records, drafts included, and skips lookups, where NULL counts
	 * as not a lookup.
	 */
	public static int getDownloadedDataRecordCountForPage(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND IS_FROM_SERVER=1 " 
						+ "AND (" + COL_IS_LOOKUP + " IS NULL OR " + COL_IS_LOOKUP + " = 0)";
		Cursor c = null;
		try
		{
			c = db.rawQuery(sql, new String[] {Long.toString(pageId)});
			if(c.moveToFirst())
			{
				return c.getInt(0);
			}
		} finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return 0;
	}
	
	/**
	 * MAX without GROUP BY always returns one row, so a Date object is created whenever the query
	 * runs. Dates are stored as fractional seconds; getLong drops the fraction, so a stored
	 * 12345.678 becomes 12345000 ms.
	 */
	public static Date getLatestLookupModifiedDate(long pageId)
	{
		Date result = null;
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT MAX(" + ZCDataRecord.COL_MODIFIED_DATE + ") FROM ZCDataRecord WHERE " + ZCDataRecord.COL_PAGE_ID 
			+ "=? AND " + ZCDataRecord.COL_IS_LOOKUP + "=1 ";
		Cursor c = null;
		try
		{
			c = db.rawQuery(sql, new String[] {Long.toString(pageId)});
			if(c.moveToFirst())
			{
				//convert to milliseconds from seconds
				result = new Date(c.getLong(0) * 1000);
			}
		} finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * The page id is bound twice because both the outer query and the MAX subquery have a
	 * placeholder. Rows whose date ties the maximum are all counted.
	 */
	public static int getLookupRecordCountLatestModifiedDate(long pageId)
	{
		int result = 0;
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT COUNT(ID) FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1 AND " 
			+ COL_MODIFIED_DATE + " = (SELECT MAX(" + COL_MODIFIED_DATE + ") FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1)";
		Cursor c = null;
		try
		{
			c = db.rawQuery(sql, new String[] {Long.toString(pageId), Long.toString(pageId)});
			if(c.moveToFirst())
			{
				result = c.getInt(0);
			}
		} finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Uses a strict less-than, so rows that tie the latest date are counted by
	 * getLookupRecordCountLatestModifiedDate and not here.
	 */
	public static int getLookupRecordCountOlderThanLatestModifiedDate(long pageId)
	{
		int result = 0;
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT COUNT(ID) FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1 AND " 
			+ COL_MODIFIED_DATE + " < (SELECT MAX(" + COL_MODIFIED_DATE + ") FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1)";
		Cursor c = null;
		try
		{
			c = db.rawQuery(sql, new String[] {Long.toString(pageId), Long.toString(pageId)});
			if(c.moveToFirst())
			{
				result = c.getInt(0);
			}
		} finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns the boxed Long server ids of lookup rows whose modified date equals the page's
	 * latest lookup date, in cursor order.
	 */
	public static ArrayList getLookupRecordServerIdsLatestModifiedDate(long pageId)
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT " + COL_SERVER_ID + " FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1 AND " 
			+ COL_MODIFIED_DATE + " = (SELECT MAX(" + COL_MODIFIED_DATE + ") FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1)";
		Cursor c = null;
		ArrayList result = new ArrayList();
		try 
		{
			c = db.rawQuery(sql, new String[] {Long.toString(pageId), Long.toString(pageId)});
			if(c.moveToFirst())
			{
				do 
				{
					// The long is autoboxed into the raw list as a Long.
					result.add(c.getLong(0));
				}while(c.moveToNext());
			}
		} finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns the server ids of lookup rows strictly older than the latest lookup date. Together
	 * with the previous method, this covers every lookup row that has a modified date.
	 */
	public static ArrayList getLookupRecordServerIdsOlderThanLatestModifiedDate(long pageId)
	{
		SQLiteDatabase db = EMApplication.getDatabase();
		String sql = "SELECT " + COL_SERVER_ID + " FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1 AND " 
			+ COL_MODIFIED_DATE + " < (SELECT MAX(" + COL_MODIFIED_DATE + ") FROM ZCDataRecord WHERE " + COL_PAGE_ID + "=? AND " + COL_IS_LOOKUP + "=1)";
		Cursor c = null;
		ArrayList result = new ArrayList();
		try {	
			c = db.rawQuery(sql, new String[] {Long.toString(pageId), Long.toString(pageId)});
			if(c.moveToFirst())
			{
				do 
				{
					result.add(c.getLong(0));
				}while(c.moveToNext());
			}
		} finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Table and column names shared by the queries in this class and by callers that build their
	 * own selections.
	 */
	public static final String TABLE_NAME = "ZCDataRecord";
	public static final String COL_ID = "ID";
	public static final String COL_NAME = "NAME";
	public static final String COL_PAGE_ID = "PAGE_ID";
	public static final String COL_CREATED_DATE = "CREATED_DATE";
	public static final String COL_MODIFIED_DATE = "MODIFIED_DATE";
	public static final String COL_UPLOAD_STATUS = "UPLOADSTATUS";
	public static final String COL_IS_DRAFT = "IS_DRAFT";
	public static final String COL_CREATED_LOCATION = "CREATED_LOCATION";
	public static final String COL_MODIFIED_LOCATION = "MODIFIED_LOCATION";
	public static final String COL_PARENT_ID = "PARENT_ID";
	public static final String COL_PARENT_ELEMENT_ID = "PARENT_ELEMENT_ID";
	public static final String COL_PARENT_SERVER_ID = "PARENT_SERVER_ID";
	public static final String COL_SERVER_ID = "SERVER_ID";
	public static final String COL_IS_FROM_SERVER = "IS_FROM_SERVER";
	public static final String COL_IS_LOOKUP = "IS_LOOKUP";
	public static final String COL_JAVASCRIPT_STATE = "JAVASCRIPT_STATE";
	

	/**
	 * These values match the 100 and 200 literals used in the SQL filters above.
	 */
	public static final int UPLOAD_STATUS_NOT_UPLOADED = 0;
	public static final int UPLOAD_STATUS_UPLOADED = 100;
	public static final int UPLOAD_STATUS_PARTIALLY_UPLOADED = 200;

	/**
	 * COMPLETED (0x64) equals 100 and PARTIALLY_COMPLETED (0xC8) equals 200, so they coincide with
	 * the upload status values and compare against the same field.
	 */
	public static final int DATARECORD_STATE_NOT_STARTED = 0x00;
	public static final int DATARECORD_STATE_PENDING_RESP = 0x01;
	public static final int DATARECORD_STATE_PENDING_DATA = 0x02;
	public static final int DATARECORD_STATE_PARTIALLY_COMPLETED = 0xC8;
	public static final int DATARECORD_STATE_COMPLETED = 0x64;

	
	/**
	 * Each construction costs one query. Only NAME is read here, and every other field keeps its
	 * Java default until load() runs. A key with no matching row yields the name "No name" and no
	 * error.
	 */
	public ZCDataRecord(long primaryKey)
	{
		mPrimaryKey = primaryKey;

		Cursor cursor = EMApplication.getDatabase().query(ZCDataRecord.TABLE_NAME, new String[] {ZCDataRecord.COL_NAME}, ZCDataRecord.COL_ID + "=?", new String[] { Long.toString(mPrimaryKey) }, null, null, null);
		
		try
		{
			if (cursor.moveToFirst())
			{
				mName = cursor.getString(0);
			} else
			{
				mName = "No name";
			}
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	public long getPrimaryKey()
	{
		return mPrimaryKey;
	}

	public String getName()
	{
		return mName;
	}

	public Date getCreatedDate()
	{
		return mCreatedDate;
	}
	public void setCreatedDate(Date createdDate)
	{
		// Changes only when the two values are not both null and differ. For example, an existing
		// date with a new null gives equals false, so the field becomes null and the record is
		// dirty; null and null leaves the record untouched.
		if((mCreatedDate != null || createdDate != null) && (mCreatedDate == null || !mCreatedDate.equals(createdDate)))
		{
			mIsDirty = true;
			mCreatedDate = createdDate;
		}
	}

	public Date getModifiedDate()
	{
		return mModifiedDate;
	}
	public void setModifiedDate(Date modifiedDate)
	{
		if((mModifiedDate != null || modifiedDate != null) && (mModifiedDate == null || !mModifiedDate.equals(modifiedDate)))
		{
			mIsDirty = true;
			mModifiedDate = modifiedDate;
		}
	}

	public ZCLocation getCreatedLocation()
	{
		return mCreatedLocation;
	}
	public void setCreatedLocation(ZCLocation createdLocation)
	{
		// There is no equality check here, so passing the same non-null location still marks the
		// record dirty.
		if(mCreatedLocation != null || createdLocation != null)
		{
			mIsDirty = true;
			mCreatedLocation = createdLocation;
		}
	}

	public ZCLocation getModifiedLocation()
	{
		return mModifiedLocation;
	}
	public void setModifiedLocation(ZCLocation modifiedLocation)
	{
		if(mModifiedLocation != null || modifiedLocation != null)
		{
			mIsDirty = true;
			mModifiedLocation = modifiedLocation;
		}
	}

	public int getUploadStatus()
	{
		return mUploadStatus;
	}
	public void setUploadStatus(int uploadStatus)
	{
		if(mUploadStatus != uploadStatus)
		{
			mIsDirty = true;
			mUploadStatus = uploadStatus;
		}
	}

	public boolean isDraft()
	{
		return mIsDraft;
	}
	public void setIsDraft(boolean isDraft)
	{
		if(mIsDraft != isDraft)
		{
			mIsDirty = true;
			mIsDraft = isDraft;
		}
	}

	public long getParentId()
	{
		return mParentId;
	}
	public void setParentId(long parentId)
	{
		if(mParentId != parentId)
		{
			mIsDirty = true;
			mParentId = parentId;
		}
	}

	public long getParentServerId()
	{
		return mParentServerId;
	}
	public void setParentServerId(long parentServerId)
	{
		if (mParentServerId != parentServerId)
		{
			mIsDirty = true;
			mParentServerId = parentServerId;
		}
	}

	public long getParentElementId()
	{
		return mParentElementId;
	}
	public void setParentElementId(long parentElementId)
	{
		if(mParentElementId != parentElementId)
		{
			mIsDirty = true;
			mParentElementId = parentElementId;
		}
	}

	public long getServerId()
	{
		return mServerId;
	}
	public void setServerId(long serverId)
	{
		if(mServerId != serverId)
		{
			mIsDirty = true;
			mServerId = serverId;
		}
	}
	
	public boolean isDownloadedFromServer() {
		return mIsDownloadedFromServer;
	}
	public void setIsDownloadedFromServer(boolean isDownloadedFromServer) {
		if(mIsDownloadedFromServer != isDownloadedFromServer)
		{
			mIsDirty = true;
			mIsDownloadedFromServer = isDownloadedFromServer;
		}
	}
	
	public boolean isLookup() {
		return mIsLookup;
	}
	public void setIsLookup(boolean isLookup) {
		if (mIsLookup != isLookup) {
			mIsDirty = true;
			mIsLookup = isLookup;
		}
	}
	
	public String getJavascriptState() {
		return mJavascriptState;
	}
	public void setJavascriptState(String javascriptState) {
		// When the current state is null, any call marks the record dirty, even one that passes
		// null.
		if (mJavascriptState == null || !mJavascriptState.equals(javascriptState)) {
			mIsDirty = true;
			mJavascriptState = javascriptState;
		}
	}
	
	public long getPageId() {
		return mPageId;
	}
	/**
	 * This does not set mIsDirty, so save() writes a new page id only when another setter has also
	 * marked the record dirty. A cached mPage is also kept unchanged.
	 */
	public void setPageId(long pageId) {
		mPageId = pageId;
	}
	
	/**
	 * Loads the page on first use and keeps it; setPage lets list builders share one loaded page
	 * instead.
	 */
	public ZCPage getPage() {
		if(mPage == null)
		{
    		mPage = new ZCPage(mPageId);
    		mPage.load();
		}
		return mPage;
	}
	public void setPage(ZCPage page) {
		mPage = page;
	}

	/**
	 * Reads every column of the row once per load cycle. It discards any values set before it and
	 * clears mIsDirty, so setters should be called after load(). If the row is missing, the fields
	 * keep their old values but the record still counts as loaded.
	 */
	public void load()
	{
		if(!mIsLoaded)
		{
			SQLiteDatabase db = EMApplication.getDatabase();
			Cursor cursor = db.query(ZCDataRecord.TABLE_NAME, new String[] {
					ZCDataRecord.COL_ID, ZCDataRecord.COL_PAGE_ID,
					ZCDataRecord.COL_CREATED_DATE,
					ZCDataRecord.COL_MODIFIED_DATE, ZCDataRecord.COL_NAME,
					ZCDataRecord.COL_UPLOAD_STATUS,
					ZCDataRecord.COL_IS_DRAFT,
					ZCDataRecord.COL_CREATED_LOCATION,
					ZCDataRecord.COL_MODIFIED_LOCATION,
					ZCDataRecord.COL_PARENT_ID,
					ZCDataRecord.COL_PARENT_SERVER_ID,
					ZCDataRecord.COL_PARENT_ELEMENT_ID,
					ZCDataRecord.COL_SERVER_ID,
					ZCDataRecord.COL_IS_FROM_SERVER, 
					ZCDataRecord.COL_IS_LOOKUP, 
					ZCDataRecord.COL_JAVASCRIPT_STATE}, 
					ZCDataRecord.COL_ID + "=?", new String[] { Long.toString(mPrimaryKey) }, null, null, null);
			try
			{
				if(cursor.moveToFirst())
				{
					// The column order must match the projection above, because values are read by
					// position.
					mPageId = cursor.getInt(1);
					// Stored dates are seconds; multiplying by 1000 gives the milliseconds Date
					// expects, for example 1700 seconds becomes 1700000 ms.
					mCreatedDate = new Date(cursor.getLong(2) * 1000); // Convert seconds to milliseconds
					mModifiedDate = new Date(cursor.getLong(3) * 1000);
					mName = cursor.getString(4);
					mUploadStatus = cursor.getInt(5);
					mIsDraft = (cursor.getInt(6) == 1);
					mCreatedLocation = new ZCLocation(cursor.getString(7));
					mModifiedLocation = new ZCLocation(cursor.getString(8));
					mParentId = cursor.getInt(9);
					mParentServerId = cursor.getInt(10);
					mParentElementId = cursor.getInt(11);
					mServerId = cursor.getInt(12);
					mIsDownloadedFromServer = (cursor.getInt(13) == 1);
					mIsLookup = (cursor.getInt(14) == 1); 
					mJavascriptState = cursor.getString(15);
				}
			} finally
			{
				if (cursor != null)
					cursor.close();
			}
			mIsLoaded = true;
			mIsDirty = false;
			// The data field cache is replaced on each real load, so fields cached before a save
			// are fetched again.
			mDataFieldList = new HashMap();
		}
	}

	public void save()
	{
		// Stamps the current time as the modified date.
		saveIgnoreModifiedDate(true);
	}
	
	/**
	 * Writes all mapped columns by UPDATE on the primary key, so the row must already exist, for
	 * example from insertIntoDatabase. mCreatedDate must be non-null, and mModifiedDate must also
	 * be non-null when updateModifiedDate is false. mIsLoaded is cleared even when nothing was
	 * written, so the next load() rereads the table.
	 */
	public void saveIgnoreModifiedDate(boolean updateModifiedDate) {

		if (mIsDirty)
		{
			SQLiteDatabase db = EMApplication.getWriteableDatabase();

			ContentValues cv = new ContentValues(34);

			cv.put(ZCDataRecord.COL_PAGE_ID, mPageId);
			// Dividing by 1000.0 stores fractional seconds, so 1500 ms is stored as 1.5.
			cv.put(ZCDataRecord.COL_CREATED_DATE, mCreatedDate.getTime() / 1000.0); // divide by 1000 to convert milliseconds to seconds

			if (updateModifiedDate)
			{
				cv.put(ZCDataRecord.COL_MODIFIED_DATE, new Date().getTime() / 1000.0);
			} else
			{
				cv.put(ZCDataRecord.COL_MODIFIED_DATE, mModifiedDate.getTime() / 1000.0);
			}

			cv.put(ZCDataRecord.COL_NAME, mName);
			cv.put(ZCDataRecord.COL_UPLOAD_STATUS, mUploadStatus);
			cv.put(ZCDataRecord.COL_IS_DRAFT, mIsDraft);
			// A null location is stored as an empty string rather than NULL.
			cv.put(ZCDataRecord.COL_CREATED_LOCATION, mCreatedLocation != null ? mCreatedLocation.getLocationStr() : "");
			cv.put(ZCDataRecord.COL_MODIFIED_LOCATION, mModifiedLocation != null ? mModifiedLocation.getLocationStr() : "");
			cv.put(ZCDataRecord.COL_PARENT_ID, mParentId);
			cv.put(ZCDataRecord.COL_PARENT_SERVER_ID, mParentServerId);
			cv.put(ZCDataRecord.COL_PARENT_ELEMENT_ID, mParentElementId);
			cv.put(ZCDataRecord.COL_SERVER_ID, mServerId);
			cv.put(ZCDataRecord.COL_IS_FROM_SERVER, mIsDownloadedFromServer);
			cv.put(ZCDataRecord.COL_IS_LOOKUP, mIsLookup);
			cv.put(ZCDataRecord.COL_JAVASCRIPT_STATE, mJavascriptState);
			int rows = db.update(ZCDataRecord.TABLE_NAME, cv, ZCDataRecord.COL_ID + "=?",
					new String[] { Long.toString(mPrimaryKey) });

			// A Java assert runs only when assertions are enabled, so a zero-row update otherwise
			// passes silently.
			assert (rows == 1);
			mIsDirty = false;
		}
		mIsLoaded = false;
	}

	/**
	 * Creates a row holding only NAME and the current time as the created date. NAME serves as the
	 * null-column hack, so the insert is valid even when mName is null. The new row ID replaces
	 * mPrimaryKey, and SQLiteDatabase.insert returns -1 on failure. Other fields reach the table
	 * only through a later save() after a setter marks the record dirty.
	 */
	public void insertIntoDatabase()
	{
		mCreatedDate = Calendar.getInstance().getTime();

		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		ContentValues cv = new ContentValues(2);

		cv.put(ZCDataRecord.COL_NAME, mName);
		cv.put(ZCDataRecord.COL_CREATED_DATE, mCreatedDate.getTime() / 1000.0); // divide by 1000 to convert milliseconds to seconds

		mPrimaryKey = db.insert(ZCDataRecord.TABLE_NAME, ZCDataRecord.COL_NAME, cv);
		assert (mPrimaryKey != -1);
		// Marking the record loaded stops a later load() from overwriting the in-memory fields
		// with the row's empty columns.
		mIsLoaded = true;

	}

	/**
	 * Deletes the whole subtree children first, then this row, then this record's data fields. The
	 * children are found by the draft-blind query, so draft descendants are removed too.
	 */
	public void deleteFromDatabase()
	{
		// We get the children and recurse down to make sure we get all of the
		// children regardless of their drafts status
		ArrayList<ZCDataRecord> drs = getAllChildDataRecordsForRecord(mPrimaryKey);
		for (int i = 0; i < drs.size(); i++)
			drs.get(i).deleteFromDatabase();
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		db.execSQL("DELETE FROM ZCDataRecord WHERE ID=?",
				new String[] { Long.toString(mPrimaryKey) });
		ZCDataField[] dataFields = ZCDataField
				.getDataFieldsForRecord(mPrimaryKey);
		for (int i = 0; i < dataFields.length; i++)
			dataFields[i].deleteFromDatabase();
	}
	
	/**
	 * A null argument orders this record after it. Both records are loaded first because
	 * getDataField needs the cache that load() creates.
	 */
	public int compareTo(ZCDataRecord otherDataRecord)
	{
		if (otherDataRecord == null)
		{
			return 1;
		}
		this.load();
		otherDataRecord.load();
		
		// Compare by the page's sort fields; a negative element id sorts descending
		int result = 0;
    	long[] fieldList = getPage().getSortFieldElementIdList();
		for(int i = 0; i < fieldList.length; i++)
		{
    		// A sort entry of -42 means descending on element 42: elementId becomes 42, and a
    		// field comparison of 1 is flipped to -1.
    		boolean ascending = fieldList[i] > 0;
			long elementId = fieldList[i] * (ascending ? 1 : -1);
			ZCDataField dataField = getDataField(elementId);
			ZCDataField otherDataField = otherDataRecord.getDataField(elementId);
			// When this record lacks the field, it sorts before a record that has it and ties with
			// one that also lacks it, before the direction flip is applied.
			if(dataField == null)
			{
				if(otherDataField == null)
				{
					result = 0;
				}
				else
				{
					result = -1;
				}
			}else
			{
				result = dataField.compareTo(otherDataField);
			}
			if(result != 0)
			{
				result = (ascending ? 1 : -1) * result;
				return result;
			}
		}
		// When all sort fields tie, ascending primary key gives a stable, total order.
		return Long.valueOf(mPrimaryKey).compareTo(Long.valueOf(otherDataRecord.getPrimaryKey()));
	}
	
	public int getInternalIndex() {
		return mInternalIndex;
	}
	
	/**
	 * Set by the list builders to the position in the query result.
	 */
	public void setInternalIndex(int internalIndex) {
		this.mInternalIndex = internalIndex;
	}
	
	/**
	 * Returns the cached field or fetches it from the data field table. A null result is stored,
	 * but the cache lookup returns null again, so a missing field is queried on every call.
	 */
	public ZCDataField getDataField(long elementId)
	{
		ZCDataField dataField = (ZCDataField)mDataFieldList.get(elementId);
		if(dataField == null)
		{
			dataField = ZCDataField.getDataFieldForRecord(mPrimaryKey, elementId);
			mDataFieldList.put(elementId, dataField);
		}
		return dataField;
	}
}
