/*
 * Provides the shared map screen behaviour for subclasses, which supply the layout, the title, the
 * home extent and a hook that runs once the map view reports it is initialized. A two-value view
 * state, READ or SELECT_LOCATION, drives the action bar title, the select menu item and the
 * on-screen locator. Back navigation first returns to READ before leaving the screen. Pause and
 * resume are forwarded to the map view and its location display, and the map is recycled on
 * destroy. Taps locate the user, zoom to the home extent, or switch the basemap through
 * BasemapDialog.
 */
package com.dalledor.apps.iform.core.map;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapOptions.MapType;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Map related activity - common base class for displaying a map
 */
public abstract class MapActivity extends Activity implements BasemapDialog.OnBasemapClickListener
{
	// Different map view states:
	// READ: the map is displayed
	// SELECT_LOCATION: the user selects a location on the map
	public enum MapViewState
	{
		READ,
		SELECT_LOCATION
	}
	
	
	/**
	 * Set in onCreate from the layout's map view; the lifecycle and click handlers all dereference
	 * it.
	 */
	public MapView mMapView = null;

	protected TextView mBasemapButton = null;
	/**
	 * Records the basemap currently applied, so choosing the same type again skips resetting the
	 * map options.
	 */
	protected MapType mBasemapType = MapType.TOPO;
	
	// Default map view state - READ
	public MapViewState mMapViewState = MapViewState.READ;

	private LinearLayout mMapTitleBar = null;
	private ImageView mMapLocator = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The subclass layout must contain a view with id map, and refreshActionBar also expects
		// map_favor_button.
		setContentView(getLayoutResourceId());

		mMapView = (MapView) findViewById(R.id.map);
		assert(mMapView != null);
		
		mMapView.setOnStatusChangedListener(
			new OnStatusChangedListener()
			{
				@Override
				public void onStatusChanged(Object source, STATUS status)
				{
					// Only the INITIALIZED status of this map view triggers the hook. The listener
					// is then cleared, so onMapInitiated runs at most once for this registration.
					if ((source == mMapView) && (status == STATUS.INITIALIZED))
					{
						ZLog.d(MapActivity.class.getSimpleName(), "Map view initialized");
						mMapView.setOnStatusChangedListener(null);
						
						onMapInitiated();
					}
				}
			}
		);
	}
	
	protected abstract int getLayoutResourceId();
	
	protected abstract String getActionBarTitle();
	
	public abstract Envelope getHomeExtent();
	
	protected abstract void onMapInitiated();

	protected void refreshActionBar()
	{
		String title = "";
		
		// READ shows the subclass title and SELECT_LOCATION shows a fixed select-location string;
		// changeMapViewState calls this so the title follows the state.
		if (mMapViewState == MapViewState.READ)
		{
			title = getActionBarTitle();
		}
		else if (mMapViewState == MapViewState.SELECT_LOCATION)
		{
			title = getString(R.string.activity_page_map_action_select_description);
		}
		
		Util.prepareActionBar(this, title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		
		// Set maps title bar background color
		LinearLayout mapTitlebar = (LinearLayout)findViewById(R.id.toolbar);
		// The toolbar and icon buttons are optional in the layout and are skipped when they are
		// absent.
		if (mapTitlebar != null)
		{
			int color = companyInfo.getBaseColorInt();
			mapTitlebar.setBackgroundColor(color);
		}
		
		// Set map text colour
		int textColor = companyInfo.getTopTextColorInt();
		TextView favorText = (TextView)findViewById(R.id.map_favor_button);
		favorText.setTextColor(textColor);
		
		Map<Integer,Integer> buttons = new HashMap<Integer,Integer>();
		buttons.put(R.id.map_locate_button, R.drawable.action_bar_locate);
		buttons.put(R.id.map_expand_button, R.drawable.action_bar_expand);
		buttons.put(R.id.map_basemap_button, R.drawable.action_bar_basemap);
		
		for (Map.Entry<Integer,Integer> entry : buttons.entrySet())
		{
			ImageView view = (ImageView)findViewById(entry.getKey());
			if (view != null)
			{
				// mutate gives this drawable its own state, so the color filter does not tint
				// other drawables loaded from the same resource. MULTIPLY scales the icon's colors
				// by the text color.
				Drawable icon = getResources().getDrawable(entry.getValue()).mutate();
				icon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
				view.setImageDrawable(icon);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		HashMap<Integer,Integer> items = new HashMap<Integer,Integer>();
		items.put(R.id.activity_page_map_action_select, R.drawable.action_bar_tick);
		Util.prepareActionBarMenuItems(this, menu, items);
		
		// Show/hide the "Select location" menu item based on map's view state
		MenuItem item = menu.findItem(R.id.activity_page_map_action_select);
		if (item != null)
		{
			// The tick item is visible only in SELECT_LOCATION.
			item.setVisible(mMapViewState == MapViewState.SELECT_LOCATION);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			// The up arrow behaves like back, so in SELECT_LOCATION it returns to READ instead of
			// leaving.
			onBackPressed();
		}
		else if (itemId == R.id.activity_page_map_action_select)
		{
			onSelectLocation();
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
	
		return ret;
	}
	
	
	@Override
	protected void onDestroy()
	{
		mMapView.recycle();

		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// Pause the location update
		LocationDisplayManager manager = mMapView.getLocationDisplayManager();
		// Location updates are paused only if they were started, and onResume resumes them under
		// the same check, so a display the user turned off stays off.
		if (manager.isStarted())
		{
			manager.pause();
		}
		
		// Pause the map
		mMapView.pause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Resume the map
		mMapView.unpause();
		
		// Resume the location update
		LocationDisplayManager manager = mMapView.getLocationDisplayManager();
		if (manager.isStarted())
		{
			manager.resume();
		}
	}
	
	public void onCurrentLocationClick(View view)
	{
		// Show/hide the current location
		if (mMapView.isLoaded())
		{
			// Turn on/off the location display
			LocationDisplayManager manager = mMapView.getLocationDisplayManager();
			// Toggles the display. A started display is stopped; otherwise it starts with the
			// accuracy circle on and centers the map on the current fix, if one is already
			// available.
			if (manager.isStarted())
			{
				manager.stop();
			}
			else
			{
				manager.setAccuracyCircleOn(true);				
				manager.start();
				
				if (manager.getLocation() != null)
				{
					double lat = manager.getLocation().getLatitude();
					double lng = manager.getLocation().getLongitude();
					mMapView.centerAt(lat, lng, true);
				}
			}
		}
	}
	
	public void onHomeClick(View view)
	{
		if (mMapView.isLoaded())
		{
			// Fits the map to the subclass home extent, with 150 passed to setExtent as padding.
			mMapView.setExtent(getHomeExtent(), 150);
		}
	}
	
	public void onBasemapClick(View view)
	{
		// Show the basemap selection dialog
		if (mMapView.isLoaded())
		{
			// This activity is the dialog's listener, so the chosen type arrives in
			// onBasemapItemClick.
			BasemapDialog dialog = new BasemapDialog(this);
			dialog.setOnBasemapClickListener(this);
			dialog.show();
		}
	}
	
	@Override
	public void onBasemapItemClick(BasemapDialog dialog, MapType type)
	{
		// Map options are replaced only when the type differs from the recorded one. For example,
		// picking STREETS while on TOPO applies STREETS and updates mBasemapType.
		if (type != mBasemapType)
		{
			mMapView.setMapOptions(new MapOptions(type));
			mBasemapType = type;
		}
	}
	
	protected void changeMapViewState(MapViewState state)
	{
		// Nothing happens when the state is unchanged, so repeated calls do not refresh the action
		// bar.
		if (mMapViewState != state)
		{
			mMapViewState = state;
			refreshActionBar();
			
			// The map locator is shown only while selecting a location
			View locatorView = findViewById(R.id.map_locator);
			if (locatorView != null)
			{
				// INVISIBLE hides the locator but keeps its layout space.
				int visibility = (mMapViewState == MapViewState.SELECT_LOCATION) ? 
					View.VISIBLE : View.INVISIBLE;
				locatorView.setVisibility(visibility);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back from SELECT_LOCATION only returns to READ; back in READ uses the default handling.
		if (mMapViewState != MapViewState.READ)
		{
			changeMapViewState(MapViewState.READ);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Called when the user confirms the location selection; returns to the READ state
	 */
	protected void onSelectLocation()
	{
		// The base version only leaves selection mode.
		changeMapViewState(MapViewState.READ);
	}
}
