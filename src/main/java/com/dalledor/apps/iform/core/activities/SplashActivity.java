/*
 * Shows the splash image, then half a second later opens the forms list and finishes itself, so
 * going back from the forms list does not return here.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;

public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		ImageView logo = ((ImageView) findViewById(R.id.activity_splash_image_view));
		logo.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		
		// The Handler is created on the main thread, so the launcher runs there after 500 ms.
		new Handler().postDelayed(new FormsScreenLauncher(this), 500);
	}
	
	
	private static class FormsScreenLauncher implements Runnable {
		final SplashActivity	activity;


		FormsScreenLauncher(SplashActivity activity) {
			this.activity = activity;
		}


		public void run() {
			Intent intent = new Intent(activity, FormsActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
