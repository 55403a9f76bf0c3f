/*
 * Shows the records of one form page on a map and turns taps, callouts and menu actions into
 * record editing. onCreate reads the page id and form name from the launching intent and builds a
 * PagesController and a MapLayersController over the inherited map view. Once the map is ready,
 * onMapInitiated adds the page layer and a tap listener. A tap runs a MapQueryTask whose results
 * open a callout dialog. Choosing a record there either opens PageEditActivity straight away or
 * first switches the map into location selection, where onSelectLocation takes the map centre as
 * the record's position.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.map.FavorDialog;
import com.dalledor.apps.iform.core.map.FavorDialog.OnConfirmFavorClickListener;
import com.dalledor.apps.iform.core.map.MapActivity;
import com.dalledor.apps.iform.core.map.MapActivity.MapViewState;
import com.dalledor.apps.iform.core.map.MapCalloutDialog;
import com.dalledor.apps.iform.core.map.MapCalloutDialog.OnCalloutDataRecordClickListener;
import com.dalledor.apps.iform.core.map.MapCalloutDialog.OnCalloutZoomClickListener;
import com.dalledor.apps.iform.core.map.MapLayersController;
import com.dalledor.apps.iform.core.map.MapQueryTask;
import com.dalledor.apps.iform.core.map.MapQueryTask.MapQueryTaskCompleteListener;
import com.dalledor.apps.iform.core.map.MapQueryTask.ZCDataRecordCallout;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavorList;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.PagesController;

import java.util.HashMap;
import java.util.Locale;

public class PagesMapActivity extends MapActivity implements OnConfirmFavorClickListener, MapQueryTaskCompleteListener {
	/**
	 * Map layer controller
	 */
	private MapLayersController		mMapController;
	/**
	 * Id of the page whose records are shown; -1 when the launching intent carried no PageId.
	 */
	private long					mPageId;
	// -999 stands for a new record
	private long					mSelectedRecordId				= -999L;
	
	PagesController					mController;
	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_page_map_list;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mPageId = intent.getLongExtra("PageId", -1L);
		mController = new PagesController(mPageId, 0L, 0L, null);
		mMapController = new MapLayersController(this, mMapView, mPageId);
		setTitle(intent.getStringExtra("FormName"));
		refreshActionBar();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_page_map_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<Integer, Integer> menuIconMap = new HashMap<Integer, Integer>();
		menuIconMap.put(R.id.activity_page_map_action_plus, R.drawable.action_bar_plus);
		menuIconMap.put(R.id.activity_page_map_action_list, R.drawable.action_bar_list);
		Util.prepareActionBarMenuItems(this, menu, menuIconMap);
		
		// Adding a record and switching to the list are offered only in READ state, so both are
		// hidden while a location is being picked.
		menu.findItem(R.id.activity_page_map_action_plus).setVisible(mMapViewState == MapViewState.READ);
		menu.findItem(R.id.activity_page_map_action_list).setVisible(mMapViewState == MapViewState.READ);
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		
		if (itemID == android.R.id.home) {
			onBackPressed();
		} else if (itemID == R.id.activity_page_map_action_plus && mMapView.isLoaded()
				&& mMapViewState == MapViewState.READ) {
			// Pages that allow location changes first let the user pick a position for the new
			// record; otherwise the editor opens with no location.
			if (mController.getPage().isLocationChangeAllowed()) {
				editLocation(-999L);
			} else {
				editPage(-999L, null);
			}
		} else if (itemID == R.id.activity_page_map_action_list) {
			// Switches to the list view of the same page and passes the form name on, then
			// finishes this activity so the two views replace each other rather than stack.
			Intent intent = new Intent(this, PagesActivity.class);
			intent.putExtra("PageId", mPageId);
			intent.putExtra("FormName", getIntent().getStringExtra("FormName"));
			startActivity(intent);
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	
	@Override
	protected String getActionBarTitle() {
		return mController.getPage().getLabel();
	}
	
	
	@Override
	protected void onMapInitiated() {
		mMapController.addLayer(mController);
		mMapView.setOnSingleTapListener(new MapTapListener(this));
	}
	
	
	@Override
	public void onMapQueryTaskComplete(MapQueryTask mapQueryTask, ZCDataRecordCallout[] callouts) {
		// An empty result opens nothing. Only the first callout's record is loaded, to learn the
		// page id the dialog is built for.
		if (callouts.length > 0) {
			callouts[0].record.load();
			long pageID = callouts[0].record.getPageId();
			MapCalloutDialog dialog = new MapCalloutDialog(this, pageID, callouts);
			dialog.setOnCalloutDataRecordClickListener(new CalloutRecordClickListener(this));
			dialog.setOnCalloutZoomClickListener(new CalloutZoomClickListener(this));
			dialog.show();
		}
	}
	
	
	@Override
	protected void onPause() {
		// The current extent is stored so getHomeExtent can return it later.
		mMapController.saveMapExtent();
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records may have changed in the editor, so the page layer is marked dirty and redrawn;
		// before the map has loaded there is nothing to refresh.
		if (mMapView.isLoaded()) {
			mMapController.setLayerDirty(mPageId);
			mMapController.refresh();
		}
	}
	
	
	@Override
	public Envelope getHomeExtent() {
		return mMapController.getMapExtent();
	}
	
	
	/**
	 * Enters location selection for the given record; onSelectLocation later pairs
	 * mSelectedRecordId with the map centre.
	 */
	final void editLocation(long selectedRecordId) {
		changeMapViewState(MapViewState.SELECT_LOCATION);
		mSelectedRecordId = selectedRecordId;
	}
	
	
	@Override
	public void onSelectLocation() {
		// The map is in WGS84, and ZCLocation receives latitude (Y) before longitude (X).
		Point point = mMapView.getCenter();
		editPage(mSelectedRecordId, new ZCLocation(point.getY(), point.getX()));
		
		super.onSelectLocation();
	}
	
	
	final void editPage(long recordId, ZCLocation location) {
		LocationHelper.getInstance().locate(this);
		Intent intent = new Intent(this, PageEditActivity.class);
		intent.putExtra("PageId", mPageId);
		intent.putExtra("ParentRecordId", 0L);
		intent.putExtra("ParentElementId", 0L);
		intent.putExtra("RecordId", recordId);
		if (location != null) {
			intent.putExtra("SelectedLocation", location.getLocationStr());
		}
		
		// The formula engine's state is reset and a JavaScript object named after the page is
		// declared, e.g. for a page named Site the script is var Site = new Object();.
		// ParentNamePath is added only if that succeeds; on failure the editor still starts,
		// without it.
		try {
			ZCFormula.clearJavascriptState();
			String nameString = mController.getPage().getName();
			ZCFormula.set(String.format(Locale.US, "var %s = new Object();", nameString), true);
			intent.putExtra("ParentNamePath", nameString);
		} catch (ZCFormulaException e) {
			e.printStackTrace();
		}
		
		startActivity(intent);
	}
	
	
	/**
	 * Opens the favourites dialog on a LocationFavorList built from the layer controller's
	 * favourites; does nothing until the map has loaded.
	 */
	public void onFavorClick(View view) {
		if (mMapView.isLoaded()) {
			FavorDialog dialog = new FavorDialog(this, new LocationFavorList(mMapController.getLocationFavorList()));
			dialog.setOnConfirmFavorClickListener(this);
			dialog.show();
		}
	}
	
	
	@Override
	public void onConfirmFavorClick(FavorDialog dialog, LocationFavorList locationList) {
		ZLog.d("PagesMapActivity", "Confirm Favor: " + locationList.toString());
		dialog.dismiss();
		mMapController.setLocationFavorList(locationList);
	}
	
	
	private static class MapTapListener implements OnSingleTapListener {
		final PagesMapActivity	activity;


		MapTapListener(PagesMapActivity activity) {
			this.activity = activity;
		}


		public void onSingleTap(float x, float y) {
			// Queries all map layers around the tapped screen point; the activity receives the
			// results in onMapQueryTaskComplete.
			MapQueryTask task = new MapQueryTask(x, y, 20);
			task.setOnMapQueryTaskCompleteListener(activity);
			task.execute(activity.mMapView.getLayers());
		}
	}
	
	
	private static class CalloutRecordClickListener implements OnCalloutDataRecordClickListener {
		final PagesMapActivity	activity;


		CalloutRecordClickListener(PagesMapActivity activity) {
			this.activity = activity;
		}


		public void onCalloutDataRecordClick(MapCalloutDialog calloutDialog, long pageId, long recordId,
				Point location, boolean isEditAllowed) {
			// Clicks are ignored outside READ state. An editable record on a page that allows
			// location changes gets its location re-picked: the dialog closes and the map centres
			// on the record, so selection starts from its current position. Otherwise the editor
			// opens directly and the dialog stays open.
			if (activity.mMapViewState == MapViewState.READ) {
				ZLog.d("PagesMapActivity", "Callout clicked PageID: " + pageId + " RecordID: " + recordId + " isEditAllowed: "
						+ isEditAllowed);
				if (activity.mController.getPage().isLocationChangeAllowed() && isEditAllowed) {
					calloutDialog.dismiss();
					activity.mMapView.centerAt(location, false);
					activity.editLocation(recordId);
				} else {
					activity.editPage(recordId, null);
				}
			}
		}
	}
	
	
	private static class CalloutZoomClickListener implements OnCalloutZoomClickListener {
		final PagesMapActivity	activity;


		CalloutZoomClickListener(PagesMapActivity activity) {
			this.activity = activity;
		}


		public void onCalloutZoomClick(MapCalloutDialog calloutDialog, Envelope extent) {
			// Closes the dialog and fits the map to the record's extent, passing 150 to setExtent
			// along with it.
			calloutDialog.dismiss();
			activity.mMapView.setExtent(extent, 150);
		}
	}
}
