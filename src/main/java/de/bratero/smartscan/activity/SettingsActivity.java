package de.bratero.smartscan.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.bratero.smartscan.R;

/**
 * Shows the settings the app reads: sync interval, timeout, keep screen on and debug mode.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
