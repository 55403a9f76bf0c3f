package com.dalledor.apps.iform.core.activities;

import com.esri.android.map.event.OnSingleTapListener;
import com.dalledor.apps.iform.core.map.MapQueryTask;

class PagesMapActivity$1 implements OnSingleTapListener {
	final PagesMapActivity	activity;


	PagesMapActivity$1(PagesMapActivity activity) {
		this.activity = activity;
	}


	/**
	 * Queries all map layers at the tapped screen point with a tolerance of 20. Every tap creates
	 * its own task.
	 */
	public void onSingleTap(float x, float y) {
		MapQueryTask task = new MapQueryTask(x, y, 20);
		task.setOnMapQueryTaskCompleteListener(activity);
		task.execute(activity.mMapView.getLayers());
	}
}
