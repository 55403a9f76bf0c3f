/*
 * Stores one form field value as a row of the SQLite table ZCDataField, keeping binary payloads in
 * a per-field media file or in the ZCDataFieldBlob table. An instance is a lazy handle keyed by
 * its row ID: the static finders return handles with only the key set, load() reads the row and
 * turns FIELD_TYPE plus VALUE_TXT or VALUE_NUM into a typed mValue, and loadBlob() fills image and
 * blob values. Setters only mark the handle dirty, and save() later picks a type code from
 * mValue's runtime class. save() then updates the existing row, so insertIntoDatabase() must
 * create the row first, and any binary bytes are written to the media file.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZCDataField implements Comparable<ZCDataField> {
	
	private long mPageId;
	private long mElementId;
	private long mRecordId;
	private int mFieldType;
	private String mValueTxt;
	private Double mValueNum;
	private byte[] mValueBlob;
	private Object mValue;


	/**
	 * Set by the setters only when a value really changes and cleared by load() and save(), so an
	 * unchanged handle writes nothing on save().
	 */
	private boolean mIsDirty;
	private boolean mIsBlobDirty;
	/**
	 * Guards load() against rereading; save() resets it so the next load() reads the row again.
	 */
	private boolean mIsLoaded;
	private boolean mIsBlobLoaded;
	/**
	 * Row ID in ZCDataField; -1 from the no-argument constructor until insertIntoDatabase()
	 * assigns the inserted row's ID.
	 */
	private long mPrimaryKey;

	/**
	 * Created in load() for tagged-image rows so that loadBlob() can attach the image bytes to it
	 * afterwards.
	 */
	private ZCBitmap zcBitmap = null;
	
	// static insert / update DB
	private static SQLiteStatement sSaveStatement = null;
	private static SQLiteStatement sInsertStatement = null;
	
	/**
	 * Codes stored in the FIELD_TYPE column; load() and save() both map between these numbers and
	 * value classes, so renumbering one changes how rows already stored are read.
	 */
	private final int DATA_FIELD_TYPE_TXT = 0;
	private final int DATA_FIELD_TYPE_FLOAT = 1;
	private final int DATA_FIELD_TYPE_DATE = 2;
	private final int DATA_FIELD_TYPE_IMG = 3;
	private final int DATA_FIELD_TYPE_BLOB = 4;
	private final int DATA_FIELD_TYPE_ARRAY = 5;
	private final int DATA_FIELD_TYPE_ESRI = 6;
	private final int DATA_FIELD_TYPE_JSON = 7;
	private final int DATA_FIELD_TYPE_INT = 8;
	private final int DATA_FIELD_TYPE_LONG = 9;
	private final int DATA_FIELD_TYPE_TAGGED_IMG = 10;
	
	public ZCDataField(long primaryKey) {
		
		mIsDirty = false;
		mIsBlobDirty = false;
		mIsLoaded = false;
		mIsBlobLoaded = false;
		
		this.mPrimaryKey = primaryKey;
	}
	
	public ZCDataField() {
		
		mIsDirty = false;
		mIsBlobDirty = false;
		mIsLoaded = false;
		mIsBlobLoaded = false;
		
		this.mPrimaryKey = -1;
	}
	
	/**
	 * Takes the highest ZCDataRecord ID for the page and returns that record's field for the
	 * element. Grouping by PAGE_ID makes a page without records yield no row, so recordId stays 0
	 * and null is returned.
	 */
	public static ZCDataField getDataFieldFromLatestRecord(long pageId, long elementId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		
		long recordId = 0;
		// first load the latest record id of the page
		Cursor recordCursor = db.query("ZCDataRecord", new String[] {"MAX(ID)"},
				"PAGE_ID = ?", new String[] {Long.toString(pageId)}, "PAGE_ID", null, null);
		try {
			if (recordCursor.moveToFirst()) {
				recordId = recordCursor.getLong(0);
			}
		} finally {
			if (recordCursor != null) {
				recordCursor.close();
			}
		}
		
		if (recordId > 0) {
			return getDataFieldForRecord(recordId, elementId);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns an unloaded handle for the first matching row, or null when the record has no field
	 * for that element.
	 */
	public static ZCDataField getDataFieldForRecord(long recordId, long elementId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		
		Cursor dataFieldCursor = db.query("ZCDataField", new String[] {"ID"},
				"RECORD_ID=? AND ELEMENT_ID=?", new String[] {Long.toString(recordId), Long.toString(elementId)},
				null, null, null);
		
		try {
			if (dataFieldCursor.moveToFirst()) {
				return new ZCDataField(dataFieldCursor.getLong(0));
			}
			else {
				return null;
			}
		}
		finally {
			if (dataFieldCursor != null) {
				dataFieldCursor.close();
			}
		}
	}
	
	/**
	 * Returns unloaded handles in whatever order SQLite yields them, since the query has no ORDER
	 * BY; a record without fields gives an empty array.
	 */
	public static ZCDataField[] getDataFieldsForRecord(long recordId) {

		ArrayList<ZCDataField> dataFields = new ArrayList<ZCDataField>();
		
		SQLiteDatabase db = EMApplication.getDatabase();

		Cursor fieldsCursor = db.rawQuery("SELECT ID FROM ZCDataField WHERE RECORD_ID=?", new String[] { Long.toString(recordId) });

		try {
			if (fieldsCursor.moveToFirst()) {
				do {
					dataFields.add(new ZCDataField(fieldsCursor.getLong(0)));
				} while (fieldsCursor.moveToNext());
			}
		} finally {
			if (fieldsCursor != null) {
				fieldsCursor.close();
			}
		}
		
		return dataFields.toArray(new ZCDataField[dataFields.size()]);
	}
	
	public void setPageId(long pageId) {
		if (this.mPageId != pageId) {
			this.mIsDirty = true;
			this.mPageId = pageId;
		}
	}

	public long getElementId() {
		return this.mElementId;
	}

	public void setElementId(long elementId) {
		if (this.mElementId != elementId) {
			this.mIsDirty = true;
			this.mElementId = elementId;
		}
	}

	public void setRecordId(long recordId) {
		if (this.mRecordId != recordId) {
			this.mIsDirty = true;
			this.mRecordId = recordId;
		}
	}

	public Object getValue() {
		return mValue;
	}

	/**
	 * Setting null over a non-null value counts as a change, because equals(null) is false.
	 * Setting null over null leaves the handle clean.
	 */
	public void setValue(Object value) {
		if ((this.mValue == null && value != null) ||
			(this.mValue != null && !this.mValue.equals(value))) {
			this.mIsDirty = true;
			this.mValue = value;
		}
	}
	
	public int getFieldType() {
		return this.mFieldType;
	}
	
	/**
	 * Reads the row once per load cycle. The FIELD_TYPE code decides how the text and number
	 * columns are turned into mValue, and blob-backed types continue into loadBlob().
	 */
	public void load() {
		
		if (this.mIsLoaded) {
			return;
		}
		
		SQLiteDatabase db = EMApplication.getDatabase();
		
		Cursor fieldCursor = db.query(
				"ZCDataField",
				new String[] {"ID", "PAGE_ID", "ELEMENT_ID", "RECORD_ID",
					"FIELD_TYPE", "VALUE_TXT", "VALUE_NUM" },
				"ID=?", new String[] { Long.toString(this.mPrimaryKey) },
				null, null, null);
		
		try {
			if (fieldCursor.moveToFirst()) {
				this.mPageId = fieldCursor.getInt(1);
				this.mElementId = fieldCursor.getInt(2);
				this.mRecordId = fieldCursor.getInt(3);
				this.mFieldType = fieldCursor.getInt(4);
				
				this.mValueTxt = fieldCursor.getString(5);
				this.mValueNum = fieldCursor.getDouble(6);
				
				if (this.mFieldType == DATA_FIELD_TYPE_TXT) {
					this.mValue = this.mValueTxt;
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_FLOAT) {
					this.mValue = this.mValueNum;
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_INT) {
					this.mValue = this.mValueNum.intValue();
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_LONG) {
					this.mValue = this.mValueNum.longValue();
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_DATE) {
					// Dates are stored as seconds since the epoch, so 1500000000.5 becomes
					// 1500000000500 ms; any fraction below a millisecond is truncated by the cast.
					this.mValue = new Date((long)(this.mValueNum.doubleValue() * 1000.0));
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_ESRI) {
					this.mValue = new ZCEsri(this.mValueTxt);
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_ARRAY) {
					
					// The text column holds one flag character per option, indexed by sort order,
					// and any character other than '0' marks that option as selected. For example,
					// "0101" maps the keys at sort orders 1 and 3 to true.
					HashMap<String, Object> value = new HashMap<String, Object>();

					ZCElement element = new ZCElement(mElementId);
					element.load();
					
					// When the element has no option list, the value stays an empty map.
					if (element.getOptionListId() > 0) {
						ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
						
						for (int i = 0; i < this.mValueTxt.length(); i++) {
							if (this.mValueTxt.charAt(i) != '0') {
								String currentKey = optionList.getKeyForSortOrder(i);
								
								if (currentKey != null)
									value.put(currentKey, true);
							}
						}
					}
					
					this.mValue = value;
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_JSON) {
					JSONObject obj;
					try {
						obj = new JSONObject(this.mValueTxt);
						Map<String, Object> json = Util.jsonObjectToMap(obj);
						
						this.mValue = json.get("json");
					} catch (JSONException e) {
						// give up
					}
				}
				else if (this.mFieldType == DATA_FIELD_TYPE_TAGGED_IMG) {
					// The metadata comes from the "json" entry written by save(). Without text, an
					// empty ZCBitmap is created so that loadBlob() still has an object to attach
					// the bytes to.
					try {
						if (this.mValueTxt != null) {
							JSONObject obj = new JSONObject(this.mValueTxt);
							Map<String, Object> json = Util.jsonObjectToMap(obj);

							zcBitmap = new ZCBitmap();
							zcBitmap.setMetadata((HashMap<String,Object>) json.get("json"));
						}
						else {
							zcBitmap = new ZCBitmap();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		finally {
			if (fieldCursor != null) {
				fieldCursor.close();
			}
		}
		
		// Blob-backed types load their bytes only after the row cursor is closed, because
		// loadBlob() needs mFieldType and, for tagged images, zcBitmap.
		if (this.mFieldType == DATA_FIELD_TYPE_IMG ||
			this.mFieldType == DATA_FIELD_TYPE_BLOB ||
			this.mFieldType == DATA_FIELD_TYPE_TAGGED_IMG) {
			this.loadBlob();
		}
		
		// Clearing the dirty flag keeps values that were just read from counting as edits.
		this.mIsLoaded = true;
		this.mIsDirty = false;
	}
	
	/**
	 * Tries the media file first, then the ZCDataFieldBlob table. If neither has bytes, mValue is
	 * left as it was, but the blob is still marked loaded.
	 */
	public void loadBlob() {
		
		if (this.mIsBlobLoaded) {
			return;
		}
		
		byte[] buffer = null;
		
		// first try load from disk if exists
		buffer = loadBlobFromFileSystem();
		
		// if it is null, then try to load from database
		if (buffer == null)
			buffer = loadBlobFromDatabase();
		
		if (buffer != null) {
			if (this.mFieldType == DATA_FIELD_TYPE_IMG ||
				this.mFieldType == DATA_FIELD_TYPE_TAGGED_IMG) {
				
				Bitmap bitmap = null;
				
				try {
		            ByteArrayInputStream imageStream = new ByteArrayInputStream(buffer);

		            // BitmapFactory returns null for bytes it cannot decode, so an image field can
		            // end up with a null value.
		            bitmap = BitmapFactory.decodeStream(imageStream);
		            imageStream.close();
				} catch (IOException e) {
		            e.printStackTrace();
		        } 
				
				if (this.mFieldType == DATA_FIELD_TYPE_IMG) {
					this.mValue =  bitmap;
				}
				else {
					zcBitmap.setByteArray(buffer); // store the bytes as received
					this.mValue =  zcBitmap;
				}
			}
			else if (this.mFieldType == DATA_FIELD_TYPE_BLOB) {
				this.mValue =  buffer;
			}
		}
		
		this.mIsBlobLoaded = true;
		this.mIsBlobDirty = false;
	}
	
	/**
	 * Reads the whole media file into memory. A read error is logged and null is returned, which
	 * makes loadBlob() fall back to the database table.
	 */
	private byte[] loadBlobFromFileSystem() {		
		byte[] buffer = null;
		
		File dataFieldMediaFile = getMediaFile();
		
		if (dataFieldMediaFile == null) {				
			return buffer;
		}
		
		if(dataFieldMediaFile.exists()) {

			try {
				FileInputStream fis = new FileInputStream(dataFieldMediaFile);
				buffer = IOUtils.toByteArray(fis);

				fis.close();

			} catch (Exception ex) {
				ZLog.e("ZCDataField", "Could not get media file from file system: " + ex.getMessage());
			}
		}
		
		return buffer;
	}
	
	/**
	 * Looks up the first ZCDataFieldBlob row for this field's key. Errors are logged and give
	 * null.
	 */
	private byte[] loadBlobFromDatabase() {
		byte[] buffer = null;
		
		SQLiteDatabase db = EMApplication.getDatabase();
		
		Cursor imgFieldCursor = db.query(
				"ZCDataFieldBlob",
				new String[] { "VALUE_BLOB" },
				"DATA_FIELD_ID=?",
				new String[] { Long.toString(this.mPrimaryKey) },
				null, null, null);
		
		try {
			if (imgFieldCursor.moveToFirst()) {
				buffer = imgFieldCursor.getBlob(0);
			}
		} 
		catch (Exception e) {
			ZLog.e("ZCDataField", "Could not get media file from database: " + e.getMessage());
		}
		finally {
			if (imgFieldCursor != null) {
				imgFieldCursor.close();
			}
		}
		
		return buffer;
	}

	/**
	 * When dirty, clears the three derived columns and rebuilds them from mValue's runtime class
	 * before updating the row. The clean-up steps after that block run on every call.
	 */
	public void save() {
		
		if (this.mIsDirty) {
			// fill in the updated fields from the setters
			this.mValueTxt = null;
			// NaN serves as the marker for "no number". The check further down uses Double.equals,
			// which, unlike ==, treats NaN as equal to NaN.
			this.mValueNum = Double.NaN;
			this.mValueBlob = null;
			
			if (this.mValue != null) {
				if (this.mValue instanceof String) {
					this.mFieldType = DATA_FIELD_TYPE_TXT;
					this.mValueTxt = (String)this.mValue;
				}
				else if (this.mValue instanceof Number) {
					// Double and Float map to FLOAT and Long maps to LONG; any other Number maps
					// to INT, which load() reads back with intValue(), so a stored 3.7 of another
					// Number class returns as 3.
					if (this.mValue instanceof Double || this.mValue instanceof Float) {
						mFieldType = DATA_FIELD_TYPE_FLOAT;						
					}
					else if (this.mValue instanceof Long) {
						mFieldType = DATA_FIELD_TYPE_LONG;
					}
					else {
						mFieldType = DATA_FIELD_TYPE_INT;
					}

					this.mValueNum = ((Number)this.mValue).doubleValue();
				}
				else if (this.mValue instanceof Boolean) {
					// Booleans are stored as FLOAT 1.0 or 0.0, so they load back as a Double
					// rather than a Boolean.
					this.mFieldType = DATA_FIELD_TYPE_FLOAT;
					this.mValueNum = (((Boolean)this.mValue).booleanValue()? 1.0 : 0.0);
				}
				else if (this.mValue instanceof Date) {
					Date d = (Date)this.mValue;
				
					mFieldType = DATA_FIELD_TYPE_DATE;
					// Only whole seconds are kept, so 1500000000999 ms is stored as 1500000000 and
					// loads back as 1500000000000 ms.
					long time = d.getTime() / 1000L;
					mValueNum = Long.valueOf(time).doubleValue();
				}
				else if (this.mValue instanceof ZCEsri) {
					mFieldType = DATA_FIELD_TYPE_ESRI;
					this.mValueTxt = ((ZCEsri)this.mValue).toString();
				}
				else if (this.mValue instanceof ZCBitmap) {
					mFieldType = DATA_FIELD_TYPE_TAGGED_IMG;

					ZCBitmap zcBitmap = (ZCBitmap)this.mValue;

					HashMap<String, Object> metaData = zcBitmap.getMetaData();

					// The image goes to the media file as PNG bytes, while the metadata goes to
					// the text column as {"json": {...}}, the shape load() parses.
					mValueBlob = zcBitmap.toPNGByteArray();

					HashMap<String, Object> jsonMap = new HashMap<String, Object>();
					jsonMap.put("json", new JSONObject(metaData));

					this.mValueTxt = (new JSONObject(jsonMap)).toString();
				}
				else if (this.mValue instanceof Bitmap) {
					mFieldType = DATA_FIELD_TYPE_IMG;
					
					try {
						Bitmap bmpValue = (Bitmap)this.mValue;
						
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						boolean result = bmpValue.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						ZLog.d("ZCDataField", "Compressing image to byte array result: " +result );						

						this.mValueBlob = outStream.toByteArray();
						this.mIsBlobDirty = true;
						
						outStream.close();
					}
					catch (OutOfMemoryError oom) {
						oom.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else if (this.mValue instanceof byte[]) {
					this.mFieldType = DATA_FIELD_TYPE_BLOB;
					this.mValueBlob = (byte[])this.mValue;
					this.mIsBlobDirty = true;
				}
				else if (this.mValue instanceof Map || this.mValue instanceof Object[]) {
					mFieldType = DATA_FIELD_TYPE_JSON;
					Map<String, Object> json = new HashMap<String, Object>();
					json.put("json", this.mValue instanceof Map?
							(new JSONObject((Map<String, Object>)this.mValue)) :
							(new JSONArray(Arrays.asList((Object[])this.mValue))));
					this.mValueTxt = (new JSONObject(json)).toString();
				}
				else {
					// For an unsupported class, mFieldType keeps its previous code while the text
					// is null and the number is NaN.
					ZLog.e("ZCDataField","Invalid type for storing to database");	
				}
			}
			else {
				// A null value is stored as text with neither text nor number, which loads as null.
				this.mFieldType = DATA_FIELD_TYPE_TXT;
			}
			
			SQLiteDatabase db = EMApplication.getWriteableDatabase();
			
			ContentValues dataValues = new ContentValues();
			dataValues.put("PAGE_ID", this.mPageId);
			dataValues.put("ELEMENT_ID", this.mElementId);
			dataValues.put("RECORD_ID", this.mRecordId);
			dataValues.put("FIELD_TYPE", this.mFieldType);
			// VALUE_TXT is written when there is text, or set to NULL when the value is null; for
			// other values the column is left as it is in the database.
			if (this.mValueTxt != null || this.mValue == null)
				dataValues.put("VALUE_TXT", this.mValueTxt);
			// VALUE_NUM is written for numeric kinds, set to NULL for a null value, and otherwise
			// left untouched.
			if (!this.mValueNum.equals(Double.NaN)) {

				dataValues.put("VALUE_NUM", this.mValueNum);
			}
			else if (this.mValue == null) {
				dataValues.putNull("VALUE_NUM");
			}
			
			// This is an update, not an insert, so the row must already exist. With key -1, no row
			// matches and nothing is stored.
			db.update("ZCDataField", dataValues,
					"ID=?", new String[] { Long.toString(this.mPrimaryKey) });
			
			this.mIsDirty = false;
		}
	
		// Forces the next load() to reread the row. mValue itself is kept.
		mValueTxt = null;
		mIsLoaded = false;
		// mValueBlob is only filled in the dirty branch for byte arrays, Bitmaps and ZCBitmaps,
		// and saveBlob() clears it again, so the bytes are written once per save.
		if (mValueBlob != null) {
			this.saveBlob();
		}

	}
	
	/**
	 * Writes the bytes to the media file, never to the table, and loadBlob() checks that file
	 * first. A failure is only logged, and the blob flags are reset either way, so the next
	 * loadBlob() reads from storage again.
	 */
	public void saveBlob() {
		boolean success = false;
		File dataFieldMediaFile = getMediaFile();
		
		if (dataFieldMediaFile != null) {
			try {
				// if file does not exists create new
				success = dataFieldMediaFile.exists() ? true : dataFieldMediaFile.createNewFile();
				if (success) {
					FileOutputStream outputStream = new FileOutputStream(dataFieldMediaFile);
					outputStream.write(mValueBlob);
					outputStream.flush();
					outputStream.close();
					success = true;
				}
			}
			catch (Exception ex) {
				ZLog.d("ZCDataField", "Could not save media file: " + ex.getMessage());
				success = false;
			}
		}
		
		if (!success) {
			ZLog.d("ZCDataField", "Media is not saved");
		}

		this.mIsBlobDirty = false;
		this.mValueBlob = null;
		this.mIsBlobLoaded = false;
	}
	
	/**
	 * The name is derived from the row key; for example, key 42 gives "media_42" in the
	 * application media folder. A handle that was never inserted points at "media_-1".
	 */
	public File getMediaFile() {
		String mediaFileName = "media_" + this.mPrimaryKey;
		return new File(EMApplication.getMediaFolder(), mediaFileName);
	}
	
	/**
	 * Inserts a placeholder row with RECORD_ID -999, leaving other columns at their defaults, and
	 * adopts the new row ID. Marking the handle loaded stops a later load() from replacing unsaved
	 * setter values with that empty row.
	 */
	public void insertIntoDatabase() {
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("RECORD_ID", -999);
		
		this.mPrimaryKey = db.insert("ZCDataField", null, values);
		
		this.mIsLoaded = true;
	}
	
	/**
	 * Removes the row first, then its binary payload.
	 */
	public void deleteFromDatabase() {
		
		SQLiteDatabase db = EMApplication.getWriteableDatabase();

		db.delete("ZCDataField", "ID=?", new String[] { Long.toString(this.mPrimaryKey) });
		
		deleteBlob();
		
	}
	
	/**
	 * Only one store is cleared: when the media file exists, any ZCDataFieldBlob row for the key
	 * is left in place.
	 */
	private void deleteBlob() {
		File mediaFile = getMediaFile();
		
		// remove file if exists
		// if not then remove from database
		if (mediaFile.exists()) {
			boolean result = mediaFile.delete();
			ZLog.d("ZCDataField", "media file of " + this.mPrimaryKey + " deletion: " + result);
		}
		else {
			SQLiteDatabase db = EMApplication.getWriteableDatabase();
			db.delete("ZCDataFieldBlob", "DATA_FIELD_ID=?", new String[] { Long.toString(this.mPrimaryKey) });
		}
	}
	
	/**
	 * Finds a record whose field for this page and element holds the given value. Strings match
	 * VALUE_TXT, Numbers match VALUE_NUM through their string form, and Dates are handled below.
	 * The last row returned wins; 0 comes back when nothing matches or the value's class is not
	 * handled.
	 */
	public static long getRecordIdWithLookupData(Object data, long pageId, long elementId) {
		
		long recordId = 0;
	
		SQLiteDatabase db = EMApplication.getDatabase();
		
		Cursor recordsCursor = null;
		
		if (data instanceof String) {					
			recordsCursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_TXT=?",
					new String[] { Long.toString(pageId), Long.toString(elementId), data.toString() });
		}
		else if (data instanceof Number) {
			recordsCursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?",
					new String[] { Long.toString(pageId), Long.toString(elementId), data.toString() });
		}
		else if (data instanceof Date) {
			Date d = (Date)data;
			Calendar gc = Calendar.getInstance();
			gc.setTime(d);
			int year = gc.get(Calendar.YEAR);
			int month = gc.get(Calendar.MONTH);
			int day = gc.get(Calendar.DAY_OF_MONTH);
			int hour = gc.get(Calendar.HOUR_OF_DAY);
			int minute = gc.get(Calendar.MINUTE);
			int second = gc.get(Calendar.SECOND);
			
			// A date at exactly midnight in the default time zone is matched as text.
			// Calendar.MONTH is zero-based, so 5 March 2020 becomes "2020-2-5".
			if (hour == 0 && minute == 0 && second == 0) {
				String dateStr = year + "-" + month + "-" + day;
				
				recordsCursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_TXT=?",
						new String[] { Long.toString(pageId), Long.toString(elementId), dateStr });
			}
			else {
				// Other dates are matched against the stored seconds, using the same division by
				// 1000 that save() applies.
				recordsCursor = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?",
						new String[] { Long.toString(pageId), Long.toString(elementId), Long.toString(d.getTime() / 1000L) });
			}
		}
		
		try {
			// get the last record id
			if (recordsCursor != null && recordsCursor.moveToFirst()) {
				do {
					recordId = recordsCursor.getLong(0);
				} while (recordsCursor.moveToNext());
			}
		}
		catch (Exception ex) {
			
		}
		finally {
			if (recordsCursor != null) {
				recordsCursor.close();
			}
		}
		
		return recordId;
	}

	/**
	 * Loads both fields, then orders null values before non-null ones. Fields of different types
	 * compare by toString(); same-type fields compare by text, number, date or ZCEsri ordering,
	 * and other types count as equal. A null argument sorts before this field.
	 */
	@Override
	public int compareTo(ZCDataField another) {
		if (another != null) {
			this.load();
			another.load();
			
			if (this.mValue == null && another.getValue() == null) {
				return 0;
			}
			
			if (this.mValue == null) {
				return -1;
			}
			
			if (another.getValue() == null) {
				return 1;
			}
			
			if (this.mFieldType != another.getFieldType()) {
				return this.mValue.toString().compareTo(another.getValue().toString());
			}
			
			if (this.mFieldType == DATA_FIELD_TYPE_TXT ||
					this.mFieldType == DATA_FIELD_TYPE_JSON) {
				// JSON fields are ordered by their stored JSON text, not by the parsed value.
				return this.mValueTxt.compareTo(another.mValueTxt);
			}
			else if (this.mFieldType == DATA_FIELD_TYPE_FLOAT ||
					this.mFieldType == DATA_FIELD_TYPE_INT ||
					this.mFieldType == DATA_FIELD_TYPE_LONG) {
				return this.mValueNum.compareTo(another.mValueNum);
			}
			else if (this.mFieldType == DATA_FIELD_TYPE_DATE) {
				return ((Date)this.mValue).compareTo((Date)another.getValue());
			}
			else if (this.mFieldType == DATA_FIELD_TYPE_ESRI) {
				return ((ZCEsri)this.mValue).compareTo((ZCEsri)another.getValue());
			}
			
			// same type without a defined ordering
			return 0;
		}
		
		return 1;
	}
}
