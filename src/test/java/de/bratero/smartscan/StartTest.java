/*
 * Starts the app under Robolectric without the AppTest helpers. It resolves the launcher activity
 * from the package's manifest, loads it by name, and advances the main looper past the splash
 * countdown to reach the login screen. The login screen's visible texts are then printed and
 * searched. A second test leaves the splash halfway through and comes back. It checks that nothing
 * starts while the splash is stopped and that the login starts exactly once after the return.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bratero.smartscan.activity.LoginActivity;
import de.bratero.smartscan.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android starts a launcher activity and shows the screen that follows the
 * splash: the login screen, whose texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashForwardsToLogin() {
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		// Resolving a main/launcher intent limited to this package yields the activity the
		// manifest marks as launcher, so the test follows whichever activity that is.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		// The intent is made explicit so the built activity receives it as its launch intent.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

		Activity splash = Robolectric.buildActivity(loadClass(info.activityInfo.name), launcher).setup().get();
		// The extra 100 ms take the clock past the countdown so the delayed start has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.countdown_splash) + 100));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The splash must finish itself once it hands over to the login.
		assertTrue(splash.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		StringBuilder screen = new StringBuilder(login.getClass().getSimpleName()).append(':');
		// Collects every visible text of the login screen, using hints where texts are empty, and
		// expects "Anmelden" among them.
		collectTexts(login.getWindow().getDecorView(), screen);
		System.out.println(screen);
		assertTrue(screen.toString(), screen.toString().contains("Anmelden"));
	}

	@Test
	public void leavingDuringTheSplashOpensTheLoginOnlyOnceBackAndOnce() {
		int countdown = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.countdown_splash);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Half the countdown passes before the screen is paused and stopped; a further full
		// countdown must then start nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(countdown / 2));
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(countdown));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// After the restart a full countdown must yield one login start; the second read finds
		// none, so the login opens only once.
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(countdown + 100));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> loadClass(String name) {
		try {
			return (Class<Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Walks the view tree depth-first, children in order, whatever the groups' visibility. Each
	 * visible TextView, buttons and edit fields included, adds " [text]", or " [hint]" when its
	 * text is empty. A null hint is appended as "null".
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			out.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
