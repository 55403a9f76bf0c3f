package com.dalledor.apps.iform.core.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalledor.apps.iform.core.R;

/**
 * The settings screen: account, synchronization, label and server preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
