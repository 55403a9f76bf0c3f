package com.dalledor.apps.iform.core.activities;

import com.esri.core.geometry.Envelope;
import com.dalledor.apps.iform.core.map.MapCalloutDialog;
import com.dalledor.apps.iform.core.map.MapCalloutDialog.OnCalloutZoomClickListener;

class PagesMapActivity$3 implements OnCalloutZoomClickListener {
	final PagesMapActivity	activity;


	PagesMapActivity$3(PagesMapActivity activity) {
		this.activity = activity;
	}


	public void onCalloutZoomClick(MapCalloutDialog calloutDialog, Envelope extent) {
		calloutDialog.dismiss();
		// The callout closes first, then the map zooms to the record extent with 150 as padding.
		activity.mMapView.setExtent(extent, 150);
	}
}
