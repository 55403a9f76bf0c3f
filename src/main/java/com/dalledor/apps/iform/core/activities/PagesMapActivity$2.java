package com.dalledor.apps.iform.core.activities;

import com.esri.core.geometry.Point;
import com.dalledor.apps.iform.core.map.MapActivity.MapViewState;
import com.dalledor.apps.iform.core.map.MapCalloutDialog;
import com.dalledor.apps.iform.core.map.MapCalloutDialog.OnCalloutDataRecordClickListener;
import com.dalledor.apps.iform.core.util.ZLog;

class PagesMapActivity$2 implements OnCalloutDataRecordClickListener {
	final PagesMapActivity	activity;


	PagesMapActivity$2(PagesMapActivity activity) {
		this.activity = activity;
	}


	public void onCalloutDataRecordClick(MapCalloutDialog calloutDialog, long pageId, long recordId,
			Point location, boolean isEditAllowed) {
		// Callout clicks are ignored unless the map is in READ state.
		if (activity.mMapViewState == MapViewState.READ) {
			ZLog.d("PagesMapActivity", "Callout clicked PageID: " + pageId + " RecordID: " + recordId + " isEditAllowed: "
					+ isEditAllowed);
			// Moving a record needs both the page permission and the record's edit flag. The map
			// centers on the record so picking starts at its current position. Otherwise the
			// record opens unchanged in the editor and the dialog stays open.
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
