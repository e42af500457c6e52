/*
 * Base activity that keeps each screen in the orientation stored on the application object and
 * reports foreground state to it. Before launching another activity it saves its own requested
 * orientation into GlobalApp. The launched activity reads that value back in onCreate through
 * toRequestedOrientation, so the orientation follows the user across screens. switchOrientation
 * and setOrientation change the stored value and the current activity's request together, keeping
 * them in step, while onResume and onPause toggle GlobalApp's running flag.
 */
package de.bratero.smartscan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import de.bratero.smartscan.util.SystemTool;

public class GlobalActivity extends Activity {
	@Override
	protected void onResume() {
		// When one subclass starts another, Android pauses the old one before resuming the new
		// one, so the shared flag ends up true.
		GlobalApp.resume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		GlobalApp.pause();
		super.onPause();
	}
	/**
	 * Saves the current request before the launch so the next activity's onCreate can apply the
	 * same orientation.
	 */
	@Override
	public void startActivity(Intent intent) {
		((GlobalApp)getApplication()).setOrientation(this.getRequestedOrientation());
	
		super.startActivity(intent);
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		((GlobalApp)getApplication()).setOrientation(this.getRequestedOrientation());
		super.startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the stored orientation is requested as early as possible.
		toRequestedOrientation();
		super.onCreate(savedInstanceState);
		if (GlobalApp.isInDebugmode())
			SystemTool.showMemoryPopup(this, this.findViewById(android.R.id.content));
	}
	
	public void toRequestedOrientation() {
		int requested = ((GlobalApp)getApplication()).getOrientation();
		// Only requests a change when it differs, avoiding a redundant request.
		if (this.getRequestedOrientation() != requested)
			setRequestedOrientation(requested);
	}

	// Rotates through portrait -> landscape -> reverse portrait -> reverse landscape
	public void switchOrientation() {
		int token = ((GlobalApp)getApplication()).getOrientation();
		    // Any value outside the four handled ones, such as unspecified, falls through and
		    // changes nothing; for example, landscape becomes reverse portrait.
		    switch (token) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
	}
	
	public void setOrientation(int orientaion) {
		// token is the current configuration orientation; a request is made only when it differs
		// from the target, and an argument other than the two listed cases is ignored.
		int token = getResources().getConfiguration().orientation;
		switch (orientaion) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			if (token != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (token != Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				((GlobalApp)getApplication()).setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
	}
}
