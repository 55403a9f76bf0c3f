/*
 * Presents the records found by a map tap, taking the callouts produced by MapQueryTask and
 * listing them through MapCalloutListAdapter. Tapping a row loads that record and hands its page,
 * key, point and draft flag to the record listener. The zoom button merges every callout point
 * into one envelope for the zoom listener. Both listeners must be set before show(), because with
 * a single record show() reports it at once instead of displaying anything.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;

public class MapCalloutDialog extends Dialog
{
	private OnCalloutDataRecordClickListener mListener = null;
	private OnCalloutZoomClickListener mZoomListener = null;
	private MapCalloutListAdapter mAdapter = null;
	/**
	 * Kept apart from the adapter so the zoom envelope covers exactly the callouts passed in.
	 */
	private MapQueryTask.ZCDataRecordCallout[] mRecordCallouts = null;
	
	public interface OnCalloutDataRecordClickListener
	{
		public void onCalloutDataRecordClick(MapCalloutDialog dialog, long pageId, long recordId, Point location, boolean recordIsDraft);
	}
	
	public interface OnCalloutZoomClickListener
	{
		public void onCalloutZoomClick(MapCalloutDialog dialog, Envelope extent);
	}
	
	public MapCalloutDialog(Context context, long pageId, MapQueryTask.ZCDataRecordCallout[] callouts)
	{
		super(context);
		
		mRecordCallouts = callouts;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCanceledOnTouchOutside(true);
        setContentView(R.layout.map_callout);

        ListView listView = (ListView)findViewById(R.id.map_callout_list);
        // The title counts callouts, not adapter rows, which have one extra row at position 0; for
        // 3 callouts it reads "Found 3 records", for 1 "Found 1 record".
        int count = callouts.length;
        
        mAdapter = new MapCalloutListAdapter(context, pageId, callouts);
        
        listView.setAdapter(mAdapter);
	    
        TextView v = (TextView)findViewById(R.id.map_callout_title);
        v.setText(String.format("Found %d record%s", count, (count>1?"s":"")));
        
        ImageView zoom = (ImageView)findViewById(R.id.map_callout_zoom_button);
	    zoom.setClickable(true);
	    zoom.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				onZoomClick(v);
			}
	    });
        
        listView.setOnItemClickListener(new OnDebouncedItemClickListener()
		{
			@Override
			public void onDebouncedItemClick(AdapterView parent, View view, int position, long id)
			{
				onCalloutItemClick(position);
			}
		});
        
        try
        {
        	// Theming from the shared company info is best effort: any exception leaves the
        	// layout's default colours and icon while the dialog still builds.
        	findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
        	int topTextColor = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
        	v.setTextColor(topTextColor);
        	
        	Drawable d = context.getResources().getDrawable(R.drawable.action_bar_search);
    	    if(d != null)
    	    {
    	    	// mutate() gives this dialog its own drawable state, so the colour filter does not
    	    	// tint other users of the same resource.
    	    	d = d.mutate();
    	    	d.setColorFilter(topTextColor, PorterDuff.Mode.MULTIPLY);
    	    	zoom.setImageDrawable(d);
    	    }
        }
        catch(Exception e) {}
	}
	
	public void onCalloutItemClick(int position)
	{
		// Positions are adapter rows, so 1 is the first callout. The record is loaded only when a
		// listener exists, just before its page id, key and draft flag are read.
		MapQueryTask.ZCDataRecordCallout callout = (MapQueryTask.ZCDataRecordCallout)mAdapter.getItem(position);
		
		if(mListener != null)
		{
			callout.record.load();
			mListener.onCalloutDataRecordClick(MapCalloutDialog.this, callout.record.getPageId(), callout.record.getPrimaryKey(), callout.point, callout.record.isDraft());
		}
	}
	
	public void setOnCalloutDataRecordClickListener(OnCalloutDataRecordClickListener listener)
	{
		mListener = listener;
	}
	
	public void setOnCalloutZoomClickListener(OnCalloutZoomClickListener listener)
	{
		mZoomListener = listener;
	}
	
	@Override
	public void show()
	{
		if(mAdapter.getCount() == 2) // If just one item (row 0 is the header) then skip the dialog and call click listener for item
		{
			this.onCalloutItemClick(1);
		}
		else if(mAdapter.getCount() > 2)
		{
			// Reached with two or more callouts; with none the adapter count is 1 and neither
			// branch runs, so the dialog stays hidden.
			super.show();
		}
	}
	
	public void onZoomClick(View v)
	{
		if(mZoomListener != null)
		{
			// Starts empty and grows to the bounding box of every callout point; a single callout
			// gives a zero-size envelope at that point.
			Envelope e = new Envelope();
			
			for (MapQueryTask.ZCDataRecordCallout callout : mRecordCallouts)
			{
				e.merge(callout.point);
			}
			
			mZoomListener.onCalloutZoomClick(MapCalloutDialog.this, e); 
		}
	}
}
