/*
 * Loads an option list's metadata and options from the local SQLite database, giving each option a
 * label for the device language or, failing that, the option's own label. load() keeps only
 * options whose per-row conditions pass in ZCFormula, starting at a jump index held in a static
 * map that all instances share; loadAll() keeps every option. Both fill the same three parallel
 * arrays and record which kind of load ran, so repeating the same kind returns at once. The
 * single-option lookups, size() and the download check query the database on every call and leave
 * the arrays alone. findAndSetJumpIndexIfNecessaryForSourceOptionList must store a target's index
 * before that target's next conditional load, after invalidate() if the target is already loaded.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ZCOptionList {

	private String mName;
	private int mVersion;
	private boolean mIsLocked;
	private Date mCreatedDate;
	private String mCreatedBy;
	private Date mModifiedDate;
	private String mModifiedBy;
	private boolean mIsDownloadable;
	private String mReferenceId;
	
	/**
	 * Parallel arrays: index i of each describes the same option, in ascending SORT_ORDER. Each
	 * load replaces all three.
	 */
	private String[] mKeyValueArray;
	private String[] mLabelArray;
	private Integer[] mSortOrderArray;

	/**
	 * Null until the first load; the early-return check treats null like NOT_LOADED because it
	 * matches neither loaded state.
	 */
	private LoadType mLoaded;

	private enum LoadType { NOT_LOADED, LOADED_CONDITION, LOADED_ALL }

	private final long mOptionListId;
	/**
	 * Maps a target option list id, boxed as Long, to the sort order its conditional load starts
	 * from. Being static, it is shared by all instances, keeps entries until they are overwritten,
	 * and is created on first write.
	 */
	private static HashMap _jumpIndexDictionary;

	/**
	 * Returns the field itself; it is null until a load method has run.
	 */
	public Integer[] getSortOrderArray() {
		return mSortOrderArray;
	}

	public String[] getLabelArray() {
		return mLabelArray;
	}

	public String[] getKeyValueArray() {
		return mKeyValueArray;
	}

	public ZCOptionList(long optionListId) {
		mOptionListId = optionListId;
	}

	public void load() {
		loadOptionsWithCondition(true);
	}

	public void loadAll() {
		loadOptionsWithCondition(false);
	}

	/**
	 * Makes the next load() or loadAll() query again; the arrays keep their old contents until
	 * then.
	 */
	public void invalidate() {
		mLoaded = LoadType.NOT_LOADED;
	}

	// loads the condition array if you pass true for conditional
	// loads the whole list if you pass false
	private void loadOptionsWithCondition(boolean conditional) {
		// A conditional load after a full load, or the reverse, is not skipped, because both kinds
		// write the same arrays.
		if ((conditional && mLoaded == LoadType.LOADED_CONDITION)
				|| (!conditional && mLoaded == LoadType.LOADED_ALL)) {
			return;
		}

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.query("ZCOptionList", new String[] { "NAME", "VERSION",
				"IS_LOCKED", "CREATED_DATE", "CREATED_BY", "MODIFIED_DATE",
				"MODIFIED_BY", "IS_DOWNLOADABLE", "REFERENCE_ID", },
				"OPTION_LIST_ID=?", new String[] { Long.toString(mOptionListId) },
				null, null, null);
		try {
			// Metadata must be read before the option arrays because loadConditionalOptionArray
			// checks mReferenceId. When no row matches, the fields keep their earlier values.
			if (c.moveToFirst()) {
				mName = c.getString(0);
				mVersion = c.getInt(1);
				mIsLocked = (c.getInt(2) == 1);
				// Stored values are seconds and Date expects milliseconds, e.g. 1500 becomes
				// 1500000.
				mCreatedDate = new Date(c.getLong(3) * 1000);
				mCreatedBy = c.getString(4);
				mModifiedDate = new Date(c.getLong(5) * 1000);
				mModifiedBy = c.getString(6);
				mIsDownloadable = (c.getInt(7) == 1);
				mReferenceId = c.getString(8);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (conditional) {
			loadConditionalOptionArray();
		} else {
			loadOptionArray();
		}

		if (conditional) {
			mLoaded = LoadType.LOADED_CONDITION;
		} else {
			mLoaded = LoadType.LOADED_ALL;
		}
	}

	private void loadOptionArray() {
		ArrayList<String> labelList = new ArrayList<String>();
		ArrayList<String> keyValueList = new ArrayList<String>();
		ArrayList<Integer> sortOrderList = new ArrayList<Integer>();

		// Picks the language tag for the label joins: Chinese becomes zh-Hans when the ISO3
		// country is CHN and zh-Hant for any other country such as TWN; every other language uses
		// its bare code, such as en.
		String country = Locale.getDefault().getISO3Country();
		String ltag = Locale.getDefault().getLanguage();
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			if (country.equalsIgnoreCase("CHN")) {
				ltag = "zh-Hans";
			} else {
				ltag = "zh-Hant";
			}
		} else {
			ltag = Locale.getDefault().getLanguage();
		}

		SQLiteDatabase db = EMApplication.getDatabase();
		// The left joins keep options that have no translated label, and ifnull then falls back to
		// the option's own LABEL.
		Cursor c = db.rawQuery("SELECT o.KEY_VALUE, ifnull(ol.LABEL, "
				+ "ifnull(ol2.LABEL, o.LABEL)), o.CONDITION_VALUE, o.SORT_ORDER "
				+ "FROM ZCOptions AS o left join ZCOptionsLabel AS ol "
				+ "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID "
				+ "AND ol.LANG_CODE=? "
				+ "left join ZCOptionsLabel AS ol2 "
				+ "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID "
				+ "AND ol2.LANG_CODE=? "
				+ "WHERE o.OPTION_LIST_ID=? ORDER BY o.SORT_ORDER",
				new String[] { ltag, ltag, Long.toString(mOptionListId) });
		try {
			if (c.moveToFirst()) {
				do {
					keyValueList.add(c.getString(0));
					String label = c.getString(1);
					// Checked only when assertions are enabled; otherwise a null label goes into
					// the array.
					assert (label != null);
					labelList.add(label);
					sortOrderList.add(c.getInt(3));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}

			// Assigned inside finally, so the arrays are replaced with whatever was read even when
			// reading the cursor throws.
			mKeyValueArray = keyValueList
					.toArray(new String[keyValueList.size()]);
			mLabelArray = labelList.toArray(new String[labelList.size()]);
			mSortOrderArray = sortOrderList.toArray(new Integer[sortOrderList
					.size()]);
		}
	}

	private void loadConditionalOptionArray() {
		// the result of the last evaluated condition carries over to following rows
		boolean passesEval = true;
		ArrayList<String> labelList = new ArrayList<String>();
		ArrayList<String> keyValueList = new ArrayList<String>();
		ArrayList<Integer> sortOrderList = new ArrayList<Integer>();

		// A segmented list stops at the first failing row once anything has been collected; see
		// the loop condition below.
		boolean isSegmented = false;
		if (mReferenceId != null
				&& mReferenceId.equals("OPTIONLISTTYPE_SEGMENTED_LIST")) {
			isSegmented = true;
		}

		// Rows with SORT_ORDER below this index are left out of the query; the index is 0 when
		// none was stored.
		int jumpIndex = ZCOptionList.getJumpIndexForTargetOptionList(mOptionListId);
		ZLog.d("ZCOptionList", String.format(Locale.US, "Jumping to index %d", jumpIndex));

		// Same language-tag choice as in loadOptionArray.
		String country = Locale.getDefault().getISO3Country();
		String ltag = Locale.getDefault().getLanguage();
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			if (country.equalsIgnoreCase("CHN")) {
				ltag = "zh-Hans";
			} else {
				ltag = "zh-Hant";
			}
		} else {
			ltag = Locale.getDefault().getLanguage();
		}

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.rawQuery("SELECT o.KEY_VALUE, ifnull(ol.LABEL, "
            + "ifnull(ol2.LABEL, o.LABEL)), o.CONDITION_VALUE, o.SORT_ORDER "
            + "FROM ZCOptions  AS o left join ZCOptionsLabel AS ol "
            + "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID "
            + "AND ol.LANG_CODE=? "
            + "left join ZCOptionsLabel AS ol2 "
            + "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID "
            + "AND ol2.LANG_CODE=?"
            + "WHERE o.OPTION_LIST_ID=? "
            + "AND o.SORT_ORDER>=? " + "ORDER BY o.SORT_ORDER", new String[] {
            ltag, ltag, Long.toString(mOptionListId),
            Integer.toString(jumpIndex) });
		try {
			// Trace with rows A (condition true), B (no condition), C (condition false), D (no
			// condition): a plain list collects A and B and skips C and D. A segmented list
			// collects A and B and stops at C. When a segmented list's first rows fail, the loop
			// goes on until one passes.
			if (c.moveToFirst()) {
				do {
					String cond = c.getString(2);

					// Rows without a condition reuse the last result. When evaluation throws,
					// passesEval also keeps its previous value.
					if (cond != null && cond.length() > 0) {
						try {
							passesEval = ZCFormula.evalBoolean(cond);
						} catch (ZCFormulaException e) {
							e.printStackTrace();
						}
					}

					if (passesEval) {
						keyValueList.add(c.getString(0));
						labelList.add(c.getString(1));
						sortOrderList.add(c.getInt(3));
					}


				} while (( (!isSegmented) || passesEval || ((isSegmented) && (labelList.size() <= 0))) && c.moveToNext());

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		mKeyValueArray = keyValueList
				.toArray(new String[keyValueList.size()]);
		mLabelArray = labelList.toArray(new String[labelList.size()]);
		mSortOrderArray = sortOrderList.toArray(new Integer[sortOrderList
				.size()]);
	}

	/**
	 * Resolves one label with the same language fallback as the loaders, straight from the
	 * database. Returns null when no option has this sort order.
	 */
	public String getLabelForSortOrder(int sortOrder) {

		String country = Locale.getDefault().getISO3Country();
		String ltag = Locale.getDefault().getLanguage();
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			if (country.equalsIgnoreCase("CHN")) {
				ltag = "zh-Hans";
			} else {
				ltag = "zh-Hant";
			}
		} else {
			ltag = Locale.getDefault().getLanguage();
		}

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.rawQuery("SELECT ifnull(ol.LABEL, "
				+ "ifnull(ol2.LABEL, o.LABEL)) "
				+ "FROM ZCOptions AS o left join ZCOptionsLabel AS ol "
				+ "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID "
				+ "AND ol.LANG_CODE=? "
				+ "left join ZCOptionsLabel AS ol2 "
				+ "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID "
				+ "AND ol2.LANG_CODE=? "
				+ "WHERE o.OPTION_LIST_ID=? " + "AND o.SORT_ORDER=?", new String[] {
				ltag, ltag, Long.toString(mOptionListId), Integer.toString(sortOrder) });
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Reads the key from ZCOptions alone, without labels. Returns null when nothing matches.
	 */
	public String getKeyForSortOrder(int sortOrder) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.rawQuery("SELECT KEY_VALUE "
            + "FROM ZCOptions "
            + "WHERE OPTION_LIST_ID=? AND SORT_ORDER=?", new String[] { Long.toString(mOptionListId), Integer.toString(sortOrder) });
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Returns -1 when the key is absent. With duplicate keys, it returns the value from the first
	 * row the cursor yields.
	 */
	public int getSortOrderForKey(String key) {

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.rawQuery("SELECT SORT_ORDER "
				+ "FROM ZCOptions "
				+ "WHERE OPTION_LIST_ID=? AND KEY_VALUE=?", new String[] {
				Long.toString(mOptionListId), key });
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return -1;
	}

	/**
	 * Same label fallback as getLabelForSortOrder, matched on key instead; null when the key is
	 * absent.
	 */
	public String getLabelForKey(String key) {
		SQLiteDatabase db = EMApplication.getDatabase();

		String country = Locale.getDefault().getISO3Country();
		String ltag = Locale.getDefault().getLanguage();
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			if (country.equalsIgnoreCase("CHN")) {
				ltag = "zh-Hans";
			} else {
				ltag = "zh-Hant";
			}
		} else {
			ltag = Locale.getDefault().getLanguage();
		}


		Cursor c = db.rawQuery("SELECT ifnull(ol.LABEL, "
				+ "ifnull(ol2.LABEL, o.LABEL)) "
            + "FROM ZCOptions AS o left join ZCOptionsLabel AS ol "
            + "ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID "
            + "AND ol.LANG_CODE=? "
            + "left join ZCOptionsLabel AS ol2 "
            + "ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID "
            + "AND ol2.LANG_CODE=? "
            + "WHERE o.OPTION_LIST_ID=? " + "AND o.KEY_VALUE=?", new String[] {
				ltag, ltag, Long.toString(mOptionListId), key });
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * COUNT(SORT_ORDER) skips rows whose SORT_ORDER is NULL. Conditions and the jump index play no
	 * part, so the result can differ from the loaded array length.
	 */
	public int size() {
		SQLiteDatabase db = EMApplication.getDatabase();

		Cursor c = db.rawQuery("SELECT COUNT(SORT_ORDER) "
				+ "FROM ZCOptions WHERE OPTION_LIST_ID=?", new String[] { Long
				.toString(mOptionListId) });
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return 0;
	}

	/**
	 * Returns false when the stored list already has this version or a newer one. For example,
	 * with version 3 stored, asking with 2 or 3 gives false, and asking with 4 gives true; a list
	 * that is not stored at all also gives true.
	 */
	public static boolean shouldDownloadOptionList(long optionListId, int version) {
		SQLiteDatabase db = EMApplication.getDatabase();

		Cursor c = db
				.rawQuery(
						"SELECT OPTION_LIST_ID FROM ZCOptionList where OPTION_LIST_ID=? and VERSION>=?",
						new String [] { Long.toString(optionListId), Long.toString(version) });
		try {
			if (c.moveToFirst()) {
				return false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return true;
	}

	/**
	 * For the option at currentIndex in the source list, stores each matching row's target list
	 * and start index in the shared map. With resetToStart the stored index is 0 instead. Nothing
	 * is stored when no row matches.
	 */
	public static void findAndSetJumpIndexIfNecessaryForSourceOptionList(long sourceOptionListId, int currentIndex, boolean resetToStart) {
		// query ZCOptions for the source option list id
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.query("ZCOptions", new String []{"JUMP_OPTION_LIST_ID", "JUMP_OPTION_LIST_INDEX"},
				"OPTION_LIST_ID=? and SORT_ORDER=?", new String[]{ Long.toString(sourceOptionListId), Integer.toString(currentIndex)} ,
				null, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					long targetOptionListId = c.getLong(0);
					int jumpIndex = c.getInt(1);
					if (resetToStart) {jumpIndex = 0;} // start the target list from its beginning

					ZCOptionList.setJumpIndexForTargetOptionList(targetOptionListId, jumpIndex);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void processSegmentedOptionList(Long optionListId) {
	}

	/**
	 * A later call for the same target overwrites the earlier index.
	 */
	private static void setJumpIndexForTargetOptionList(long targetOptionListId, int index) {
		if (ZCOptionList._jumpIndexDictionary == null) {
			ZCOptionList._jumpIndexDictionary = new HashMap();
		}

		ZCOptionList._jumpIndexDictionary.put(targetOptionListId, index);
	}

	private static int getJumpIndexForTargetOptionList (long targetOptionListId) {
		if (ZCOptionList._jumpIndexDictionary != null &&
				ZCOptionList._jumpIndexDictionary.containsKey(targetOptionListId)) {
			// Unboxes the stored Integer. The long argument is boxed to Long, as on store, so
			// containsKey finds entries written by setJumpIndexForTargetOptionList.
			return (int) ZCOptionList._jumpIndexDictionary.get(targetOptionListId);
		}

		return 0;
	}
}
