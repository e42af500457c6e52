package de.bratero.smartscan.appreg;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the screens that registered themselves, so that they can all be closed at once.
 */
public final class ActivityRegistry {

	private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static synchronized void register(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Finishes every registered screen that is still open and forgets them all.
	 */
	public static synchronized void finishAll() {
		for (WeakReference<Activity> reference : activities) {
			Activity activity = reference.get();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	private ActivityRegistry() {
	}
}
