/*
 * Backs the basemap list with a fixed array of three entries: topo, streets and satellite. Each
 * entry holds a localized name, an icon and its MapType. getItem returns the array element at an
 * index and getItemId returns that index, so a list position maps directly to an entry. getView
 * reuses recycled rows and keeps their child views in a holder stored as the row's tag.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.MapOptions.MapType;
import com.dalledor.apps.iform.core.R;

public class BasemapListAdapter extends BaseAdapter
{
	public static class BasemapListItem
	{
		public String name = null;
		public Drawable icon = null;
		/**
		 * A default only, since the constructor always overwrites it with the given type.
		 */
		public MapType mapType = MapType.TOPO;
		
		public BasemapListItem(Context context, int resId, int resIcon, MapType type)
		{
			name = context.getResources().getString(resId);
			icon = context.getResources().getDrawable(resIcon);
			mapType = type;
		}
	}
	
	/**
	 * Caches a row's child views so that a recycled row needs no findViewById lookups.
	 */
	static class BasemapListViewHolder
	{
		public TextView name = null;
		public ImageView icon = null;
	}
	
	
	private LayoutInflater _inflater = null;
	private BasemapListItem[] _basemaps = null;

	public BasemapListAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
		
		// Array order is the list order, and the dialog reads the chosen entry by position, so
		// tapping the third row yields SATELLITE.
		_basemaps = new BasemapListItem[3];
		_basemaps[0] = new BasemapListItem(context, R.string.map_basemap_topo, R.drawable.map_basemap_topo, MapType.TOPO);
		_basemaps[1] = new BasemapListItem(context, R.string.map_basemap_streets, R.drawable.map_basemap_streets, MapType.STREETS);
		_basemaps[2] = new BasemapListItem(context, R.string.map_basemap_satellite, R.drawable.map_basemap_satellite, MapType.SATELLITE);
	}
	
	@Override
	public int getCount()
	{
		return _basemaps.length;
	}

	@Override
	public Object getItem(int index)
	{
		return _basemaps[index];
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BasemapListViewHolder viewHolder = null;
		
		// A null convertView means there is no recycled row, so one is inflated and a holder is
		// attached as its tag. Otherwise the holder saved earlier is read back from the tag.
		if (convertView == null)
		{
			convertView = _inflater.inflate(R.layout.map_basemap_item, null);
			viewHolder = new BasemapListViewHolder();
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.map_basemap_icon);
			viewHolder.name = (TextView)convertView.findViewById(R.id.map_basemap_name);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (BasemapListViewHolder)convertView.getTag();
		}
		
		// Text and icon are set on every call because a recycled row still shows whatever entry it
		// displayed before.
		viewHolder.name.setText(_basemaps[position].name);
		viewHolder.icon.setImageDrawable(_basemaps[position].icon);
		
		return convertView;
	}
	
}
