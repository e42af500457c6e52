/*
 * Changes three settings from the scan screen's settings menu: the sync interval, keep screen on,
 * and debug mode. It then checks that each takes effect. The stored interval reaches the sync
 * service, a wake lock is held once the scan screen resumes, and the next app start shows the
 * memory popup. The test pauses the scan screen, delivers the settings result and resumes it by
 * hand, as the host would. The checks after the resume therefore see what the scan screen does on
 * coming back.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.activity.LoginActivity;
import de.bratero.smartscan.activity.SettingsActivity;
import de.bratero.smartscan.activity.SplashActivity;
import de.bratero.smartscan.preference.PickerPreference;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class SettingsTest extends AppTest {

	/** Taps the setting with this key in the settings list. */
	private static void tap(SettingsActivity settings, int key) {
		// Walks every row of the list and clicks each one whose preference key equals the key
		// string. Idling the main looper afterwards runs what the click posted, such as a dialog.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (settings.getString(key).equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void intervalKeepScreenOnAndDebugModeTakeEffect() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		@SuppressWarnings("unchecked")
		ActivityController<BarcodescanMainActivity> scanScreen = (ActivityController<BarcodescanMainActivity>) screens.get(screens.size() - 1);
		shadowOf(scan).clickMenuItem(R.id.itemEinstellungService);
		Intent opened = nextScreen(scan);
		scanScreen.pause();
		SettingsActivity settings = start(SettingsActivity.class, opened);

		tap(settings, R.string.key_settings_general_interval);
		AlertDialog picker = (AlertDialog) ((PickerPreference) settings.findPreference(settings.getString(R.string.key_settings_general_interval))).getDialog();
		// The picker starts at 5 and is set to 2; after the positive button, 2 must be stored as
		// an int under the interval key.
		assertEquals(5, ((NumberPicker) picker.findViewById(R.id.interval)).getValue());
		((NumberPicker) picker.findViewById(R.id.interval)).setValue(2);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so that what the positive button posted runs before the next taps.
		shadowOf(Looper.getMainLooper()).idle();
		tap(settings, R.string.key_settings_wakelock);
		tap(settings, R.string.key_debugmode);
		// Tapping a checkbox preference toggles it; debug mode must end up ticked.
		assertTrue(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_debugmode))).isChecked());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.key_settings_general_interval), 0));

		settings.finish();
		// Delivers a canceled result for the settings request to the scan screen before resuming
		// it. The wake lock and interval are checked only after this.
		shadowOf(scan).receiveResult(opened, Activity.RESULT_CANCELED, null);
		scanScreen.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The running sync service must take up the interval of 2.
		idleUntil(() -> service.getCurrentIntervall() == 2);

		// the next start of the app reads debug mode, and its next screen shows the memory popup
		SplashActivity splash = start(SplashActivity.class, null);
		// Advances the clock by the splash countdown so the splash asks for its next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.countdown_splash)));
		start(LoginActivity.class, nextScreen(splash));
		shadowOf(Looper.getMainLooper()).idle();
		// The popup with the free-memory view is the latest popup window the app knows; it is
		// dismissed at the end of the test.
		PopupWindow memory = shadowOf(app).getLatestPopupWindow();
		assertTrue(memory.isShowing());
		assertNotNull(memory.getContentView().findViewById(R.id.systemtool_free_memory));
		memory.dismiss();
	}
}
