/*
 * Loads one page and its records: either every record of the page, or the child records of a
 * parent record's element. It also loads the elements chosen as display fields, with their labels.
 * The constructor and refresh both call loadData, which rebuilds all of this from the database.
 * deleteRecord removes a record, reloads, mirrors the removal into the parent's formula value for
 * subforms, then notifies the listener.
 */
package com.dalledor.apps.iform.core.widget;

import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.util.ArrayList;
import java.util.Locale;

public class PagesController {
	
	public interface DataChangedListener
    {
        /**
         * Called when the data change has occurred
         */
        public void onDataChanged();
    }

    private DataChangedListener mDataChangedListener;
	
	private long mPageId;
	private long mParentRecordId;
	private long mParentElementId;
	private String mParentNamePath;
	
	private ZCPage mPage;
	
	private ZCDataRecord[] mDataRecords;

    private ZCElement[] mDisplayElementList;
    private String[] mDisplayElementLabelList;
	
	private boolean mShouldFetchData;
	
	
	public PagesController(long pageId, long parentRecordId, long parentElementId, String parentNamePath)
	{
		this(pageId, parentRecordId, parentElementId, parentNamePath, true);
	}
	
	/**
	 * With fetchData false the record array stays null, so getCount returns 0, getItemId returns
	 * -1 and deleteRecord does nothing.
	 */
	public PagesController(long pageId, long parentRecordId, long parentElementId, String parentNamePath, boolean fetchData)
	{
		mPageId = pageId;
		mParentRecordId = parentRecordId;
		mParentElementId = parentElementId;
		if (parentNamePath != null)
			mParentNamePath = parentNamePath; 
		mShouldFetchData = fetchData;
		
		loadData();
	}
	
	public void setOnDataChangedListener(DataChangedListener listener)
    {
        mDataChangedListener = listener;
    }
	
	public void refresh()
	{
		loadData();
	}
	
	public void deleteRecord(int index)
	{
		if (mDataRecords != null)
		{
			mDataRecords[index].deleteFromDatabase();
			
			loadData();
			
			//If we're a subform, then delete from the parent
			if (mParentRecordId != 0)
			{
				try {
					// Removes the same position from the parent's array in the formula engine;
					// Locale.US keeps %d in ASCII digits. Example: path Order.items and index 2
					// give Order.items.splice(2, 1);.
					ZCFormula.set(String.format(Locale.US, "%s.splice(%d, 1);", mParentNamePath, index), true);
				} catch (ZCFormulaException e) {
					e.printStackTrace();
				}
			}
			
			if (mDataChangedListener != null)
				mDataChangedListener.onDataChanged();
		}
	}
	
	public final ZCPage getPage()
	{
		return mPage;
	}
	
	public int getCount()
	{
		return mDataRecords != null ? mDataRecords.length : 0;
	}
	
	public ZCDataRecord[] getItems()
	{
		return mDataRecords;
	}
	
	public ZCDataRecord getItem(int position)
	{
		ZCDataRecord result = null;
		
		if(mDataRecords != null) {	
			result = mDataRecords[position];
			// load() runs on every call here, not once in loadData.
			result.load();
		}
		
		return result;
	}

	public long getItemId(int position)
	{
		return mDataRecords != null ? mDataRecords[position].getPrimaryKey() : -1;
	}
	
	private void loadData()
	{
		mPage = new ZCPage(mPageId);
		mPage.load();
		
		if(mShouldFetchData)
		{
			if(mParentRecordId > 0) {
				mDataRecords = ZCDataRecord.getChildDataRecordsForRecord(mParentRecordId, mPageId, mParentElementId);
			}
			else {
				mDataRecords = ZCDataRecord.getDataRecordsForPage(mPageId);
				// Top-level records use the page name as the formula path.
				mParentNamePath = mPage.getName();
			}
			
			// An empty array stands for no records, so getCount and deleteRecord avoid the null
			// path.
			if (mDataRecords == null)
				mDataRecords = new ZCDataRecord[0];
		}
		
		ZCElement[] elementsForPage = ZCElement.getElementForPageBySortOrder(mPageId);
		int[] displayFieldIds = mPage.getDisplayFieldIndex();
		
		ArrayList<ZCElement> displayElementList = new ArrayList<ZCElement>();
		ArrayList<String> displayElementLabelList = new ArrayList<String>();
		
		for(int i = 0; i < displayFieldIds.length; i++)
		{
            ZCElement element;

            // Display field ids are positions in the sort-ordered element array, and out-of-range
            // ids are dropped. Example: with 3 elements and ids {0, 5, 2}, elements 0 and 2 are
            // kept, in that order.
            if(elementsForPage.length <= displayFieldIds[i])
                element = null;
            else
                element = elementsForPage[displayFieldIds[i]];

            if(element != null) {
                element.load();

				displayElementList.add(element);
				displayElementLabelList.add(element.getLabel());
			}
				
		}

		// The label array stays parallel to the element array, index for index.
		mDisplayElementList = displayElementList.toArray(new ZCElement[displayElementList.size()]);
		mDisplayElementLabelList = displayElementLabelList.toArray(new String[displayElementLabelList.size()]);
	}

    public ZCElement[] getDisplayElementList() {
        return mDisplayElementList;
    }

    public String[] getDisplayElementLabelList() {
        return mDisplayElementLabelList;
    }
}
