/*
 * Shows a title-less dialog that lists basemap choices from BasemapListAdapter. Tapping a row
 * looks up that row's entry, reports its MapType to the registered listener, then closes the
 * dialog. The title bar and title text take their colors from the shared company info when it can
 * be read.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapOptions.MapType;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

public class BasemapDialog extends Dialog 
{
	public interface OnBasemapClickListener
	{
		public void onBasemapItemClick(BasemapDialog dialog, MapType type);
	}
	
	
	/**
	 * Optional; when it is null, a selection only closes the dialog.
	 */
	private OnBasemapClickListener _listener = null;
	private BasemapListAdapter _adapter = null;

	public BasemapDialog(Context context)
	{
		super(context);
		
		// Window is without title and can be closed by touching anywhere outside the dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);

		// Inflate the layout
		setContentView(R.layout.map_basemap);

		// Initialize basemap list
		ListView basemaps = (ListView)findViewById(R.id.map_basemap_list);
		_adapter = new BasemapListAdapter(context);
		basemaps.setAdapter(_adapter);
		basemaps.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					// Passes the tapped row position on unchanged, so it indexes the same adapter
					// the list was built from.
					onBasemapItemClick(position);
				}
			}
		);
		
		// Colorize the layout
		try
		{
			// An exception thrown anywhere in this block leaves the rest of the coloring undone,
			// but the dialog still works with the layout's default colors.
			findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
			TextView titleText = (TextView)findViewById(R.id.map_basemap_title);
			titleText.setTextColor(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());
		}
		catch (Exception err)
		{
			// To avoid crash, ZCCompanyInfo.getSharedCompanyInfo() may return null
		}
	}
	
	/**
	 * The position must be a valid index into the adapter, as it is when it comes from a tap on a
	 * list row.
	 */
	public void onBasemapItemClick(int position)
	{
		BasemapListAdapter.BasemapListItem basemap = (BasemapListAdapter.BasemapListItem)_adapter.getItem(position);
		
		if (_listener != null)
		{
			_listener.onBasemapItemClick(this, basemap.mapType);
		}
		
		// Dismisses whether or not a listener is set, so every selection closes the dialog.
		dismiss();
	}
	
	public void setOnBasemapClickListener(OnBasemapClickListener listener)
	{
		_listener = listener;
	}
}
