package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;

/**
 * Shows the splash image, then hands over to the forms list.
 */
public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		ImageView logo = ((ImageView) findViewById(R.id.activity_splash_image_view));
		logo.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		
		// The forms screen opens after 500 ms. The Handler posts to the main thread that runs
		// onCreate.
		new Handler().postDelayed(new SplashActivity$1(this), 500);
	}
}
