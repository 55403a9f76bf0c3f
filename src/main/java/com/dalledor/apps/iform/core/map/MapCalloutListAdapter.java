/*
 * Adapts the map query callouts to the shared pages list rendering, with position 0 left empty and
 * callout i shown at position i+1.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.widget.PagesController;
import com.dalledor.apps.iform.core.widget.PagesListAdapter;

public class MapCalloutListAdapter extends PagesListAdapter
{
	private MapQueryTask.ZCDataRecordCallout[] mRecordList = null;
	
	public MapCalloutListAdapter(Context context, long pageId, MapQueryTask.ZCDataRecordCallout[] recordList)
	{
		// The base adapter gets a controller for the given page, but the rows come from the
		// callout array, not from it.
		super(context, new PagesController(pageId, 0, 0, null, false));
		mRecordList = recordList;
	}
	
	@Override
	public int getCount()
	{
		// Position 0 holds no record; records start at position 1
		return mRecordList.length + 1;
	}
	
	@Override
	public Object getItem(int position)
	{
		if(position == 0)
		{
			return null;
		}
		
		return mRecordList[position-1];
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are record primary keys, with 0 for the empty first row.
		return (position == 0 ? 0 : mRecordList[position-1].record.getPrimaryKey());
	}

	@Override
	protected ZCDataRecord getDataRecordForPosition(int position)
	{
		ZCDataRecord record = ((MapQueryTask.ZCDataRecordCallout)getItem(position)).record;
		// Callout records hold only an id when the query task builds them, so each is loaded here
		// before the base class renders it.
		record.load();
		return record;
	}
}
