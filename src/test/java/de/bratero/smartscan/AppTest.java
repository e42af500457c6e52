package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.bratero.smartscan.activity.BarcodeScannerActivity;
import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.activity.EventListActivity;
import de.bratero.smartscan.activity.LoginActivity;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.newtork.service.LocalCache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ticketserver.TicketServer;

/**
 * Runs the app in Robolectric against the ticket server stand-in, and drives it the way door
 * staff do: login, plays of a day, scan screen, sync service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final LocalDate PLAY_DAY = LocalDate.of(2026, 12, 18);

	protected GlobalApp app;
	protected TicketServer server;
	/** The screens the test opened, and the sync service it started. */
	protected final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	protected LocalCache service;

	@Before
	public void startApp() throws IOException {
		app = (GlobalApp) RuntimeEnvironment.getApplication();
		server = TicketServer.start(0, "stubs/data.json");
		// the app keeps these in static fields, which outlive one test's application
		GlobalApp.clearDatabase(app);
		GlobalApp.recreateSession(30000);
		GlobalApp.setChoosenPlays(new ArrayList<CachedPlay>());
		GlobalApp.setDebugmode(false);
		ReflectionHelpers.setStaticField(BarcodescanMainActivity.class, "instantScan", false);
		BarcodescanMainActivity.discountList.clear();
		BarcodescanMainActivity.discountCheck = false;
		ReflectionHelpers.<List<?>>getStaticField(ActivityRegistry.class, "activities").clear();
		setOnline(true);
		// the host's devices: a speaker that plays every sound, and one back camera, permitted
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// and, as on Android, the public folders (Documents...) lie in its external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Android hands a broadcast to the receivers registered when it delivers it, after the
		// sending screen has finished its current step; Robolectric picks them when the broadcast is
		// sent. So a background task starts once the main looper has run what was queued before it,
		// or after 300 ms when the main thread itself waits for the task.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			CountDownLatch mainLooperRan = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(mainLooperRan::countDown);
			try {
				mainLooperRan.await(300, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		}).start());
	}

	@After
	public void stopApp() {
		LocalCache.stopService(app);
		server.stop();
	}

	/** The stand-in restarted on its port, with the test data as this test changes it, and no sessions. */
	protected void serve(Consumer<JsonObject> change) throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/data.json"))).getAsJsonObject();
		change.accept(data);
		Path file = Files.createTempFile("data", ".json");
		Files.writeString(file, data.toString());
		int port = server.port();
		server.stop();
		server = TicketServer.start(port, file.toString());
	}

	/** The host's part: the network state that the screens check. */
	protected void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(manager).setActiveNetworkInfo(wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** Runs the main looper, while the app's background threads work, until the condition holds. */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The newest dialog of this kind still showing; the sync's server message may show meanwhile. */
	protected static <T extends Dialog> T latestShowing(Class<T> kind) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (kind.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
				return kind.cast(shown.get(i));
			}
		}
		return null;
	}

	/** The showing alert whose message starts with this text. */
	protected static AlertDialog alert(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
					&& shadowOf((AlertDialog) dialog).getMessage().toString().startsWith(message)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	protected static MultiDialog latestMultiDialog() {
		return latestShowing(MultiDialog.class);
	}

	/** Waits for a dialog of the app's own kind and answers it with the given button. */
	protected static MultiDialog answer(int button) {
		idleUntil(() -> latestMultiDialog() != null);
		MultiDialog dialog = latestMultiDialog();
		dialog.findViewById(button).performClick();
		return dialog;
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The next of the app's own screens that this one started; the host's screens are passed over. */
	protected static Intent nextScreen(Activity from) {
		idleUntil(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && next.getComponent() == null) {
				shadowOf(from).getNextStartedActivity();
			}
			return next != null && next.getComponent() != null;
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** The login screen, pointed at the stand-in through its own menu, the address typed in. */
	protected LoginActivity loginScreen() {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		shadowOf(login).clickMenuItem(R.id.itemURLaendern);
		MultiDialog dialog = latestMultiDialog();
		((EditText) dialog.findViewById(R.id.address)).setText("127.0.0.1:" + server.port());
		dialog.findViewById(R.id.positive).performClick();
		return login;
	}

	protected static void typeLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.benutzerText1)).setText(user);
		((EditText) login.findViewById(R.id.passwordText2)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/** The user taps a day in the calendar of the plays screen. */
	protected static void pickDay(EventListActivity plays, LocalDate day) {
		CalendarView calendar = plays.findViewById(R.id.calendarView);
		calendar.setDate(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
		listener.onSelectedDayChange(calendar, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
	}

	/** Taps the row of this list whose item reads with this text. */
	protected static void clickRow(ListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().contains(text)) {
				position = i;
			}
		}
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Ticks the plays with these names in the list of the plays screen. */
	protected static void tick(EventListActivity plays, String... names) {
		for (String name : names) {
			clickRow(plays.findViewById(R.id.eventList), name);
		}
	}

	/** The plays screen after a login, its list loaded for the day of the test data's plays. */
	protected EventListActivity playsScreen(String user, String password) {
		LoginActivity login = loginScreen();
		typeLogin(login, user, password);
		EventListActivity plays = start(EventListActivity.class, nextScreen(login));
		ListView list = plays.findViewById(R.id.eventList);
		idleUntil(() -> list.getAdapter() != null);
		ListAdapter today = list.getAdapter();
		pickDay(plays, PLAY_DAY);
		idleUntil(() -> list.getAdapter() != today);
		return plays;
	}

	/**
	 * The scan screen for the given plays, foreign tickets allowed or not, with the sync service
	 * started the way Android starts it and its first round done.
	 */
	protected BarcodescanMainActivity scanScreen(boolean allowForeign, String... playNames) {
		EventListActivity plays = playsScreen("einlass", "tuer123");
		tick(plays, playNames);
		plays.findViewById(R.id.buttonWeiter).performClick();
		answer(allowForeign ? R.id.positive : R.id.negative);
		BarcodescanMainActivity scan = start(BarcodescanMainActivity.class, nextScreen(plays));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		service = Robolectric.buildService(LocalCache.class, started).create().startCommand(0, 1).get();
		// the scan screen's spinner stays until the first sync round has all tickets
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return scan;
	}

	/** Types a barcode into the scan screen's manual-entry dialog. */
	protected static void enter(BarcodescanMainActivity scan, String barcode) {
		shadowOf(scan).clickMenuItem(R.id.itemManuelleEinagabe);
		MultiDialog entry = latestMultiDialog();
		((EditText) entry.findViewById(R.id.text)).setText(barcode);
		entry.findViewById(R.id.neutral).performClick();
	}

	/** The scan button opens the camera screen. */
	protected static Intent openCamera(BarcodescanMainActivity scan) {
		scan.findViewById(R.id.imageScannen).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent opened = shadowOf(scan).getNextStartedActivity();
		assertEquals(BarcodeScannerActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	/** The camera screen returns this text and format. */
	protected static void camera(BarcodescanMainActivity scan, String text, String format) {
		shadowOf(scan).receiveResult(openCamera(scan), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format));
	}

	/** The result box the scan screen shows last, or null when the last dialog is another one. */
	protected static MultiDialog resultBox() {
		MultiDialog box = latestMultiDialog();
		return box != null && box.findViewById(R.id.details) != null ? box : null;
	}

	protected static String text(MultiDialog box) {
		return ((TextView) box.findViewById(R.id.text)).getText().toString();
	}

	/** The drawable that colours the result box. */
	protected static int signal(MultiDialog box) {
		return shadowOf(((View) box.findViewById(R.id.text).getParent()).getBackground()).getCreatedFromResId();
	}

	protected long count(String sql, String... args) {
		return android.database.DatabaseUtils.longForQuery(GlobalApp.getDatabase(app), sql, args);
	}
}
