package com.dalledor.apps.iform.core.activities;

import android.content.Intent;

class SplashActivity$1 implements Runnable {
	final SplashActivity	activity;


	SplashActivity$1(SplashActivity activity) {
		this.activity = activity;
	}


	public void run() {
		Intent intent = new Intent(activity, FormsActivity.class);
		activity.startActivity(intent);
		// Finishing keeps Back from the forms list from returning to the splash.
		activity.finish();
	}
}
