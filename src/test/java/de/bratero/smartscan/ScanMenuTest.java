/*
 * Drives the scan screen's menu and back button. It lets every ticket out, lists the chosen plays,
 * fetches now with and without network, resets the database, exits, and leaves after a confirmed
 * stop of the sync service. Effects are checked in the local database through count, in the totals
 * on the screen, in toasts, and on the list of opened screens kept in screens.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.newtork.service.LocalCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScanMenuTest extends AppTest {

	/**
	 * The way to the scan screen leaves exactly three controllers in screens. Each must be
	 * finishing, and a failure names the screen that is not.
	 */
	private void assertAllScreensClosed() {
		assertEquals(3, screens.size());
		for (ActivityController<? extends Activity> screen : screens) {
			assertTrue(screen.get().getClass().getSimpleName(), screen.get().isFinishing());
		}
	}

	@Test
	public void letAllOutLetsOutEveryTicketInside() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		enter(scan, "pt100100000001");
		shadowOf(scan).clickMenuItem(R.id.itemAlleAuslassen);
		assertEquals(app.getString(R.string.letout_all_question), latestMultiDialog().getMessage());
		answer(R.id.positive);

		// After the positive answer no ticket may have bit 1 of Status set. Three must have bit
		// 512 set with a nonzero AusgelassenVonId, and the on-screen totals must read 0 and 3.
		assertEquals(0, count("SELECT COUNT(*) FROM Ticket WHERE (Status & 1) <> 0"));
		assertEquals(3, count("SELECT COUNT(*) FROM Ticket WHERE (Status & 512) <> 0 AND AusgelassenVonId <> 0"));
		assertEquals("0", ((TextView) scan.findViewById(R.id.total_letin)).getText().toString());
		assertEquals("3", ((TextView) scan.findViewById(R.id.total_letout)).getText().toString());
	}

	@Test
	public void chosenPlaysDialogListsThePlays() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte", "Der Nussknacker");
		scan.findViewById(R.id.showCurrentPlays).performClick();
		MultiDialog dialog = latestMultiDialog();
		assertEquals(app.getString(R.string.choosen_plays), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// The list of plays is the first child of the dialog's content frame.
		ListView plays = (ListView) ((FrameLayout) dialog.findViewById(R.id.content)).getChildAt(0);
		assertEquals(2, plays.getCount());
		// Each row reads date, "um", time, title and venue on one line, in the order the plays
		// were chosen.
		assertTrue(plays.getItemAtPosition(0).toString().endsWith("18.12.2026 um 19:30 Die Zauberflöte Großes Haus Musterstadt"));
		assertTrue(plays.getItemAtPosition(1).toString().endsWith("18.12.2026 um 20:00 Der Nussknacker Kleines Haus Musterstadt"));
	}

	@Test
	public void fetchNowStartsTheStoppedSyncOrSaysThatThereIsNoNetwork() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		// The sync service is stopped first, so the menu item has to start it again.
		LocalCache.stopService(app);
		shadowOf(scan).clickMenuItem(R.id.iconDATEN_ABFRAGEN12);
		ProgressDialog loading = latestShowing(ProgressDialog.class);
		// The start request is only recorded; the lines below hand the recorded intent to a
		// service instance by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalCache.class.getName(), started.getComponent().getClassName());
		// the host's part: a service asked to stop is destroyed, and the start makes a new one;
		// without that request the start goes to the one still running
		if (shadowOf(app).getNextStoppedService() != null) {
			service.onDestroy();
			service = Robolectric.buildService(LocalCache.class, started).create().startCommand(0, 1).get();
		} else {
			service.onStartCommand(started, 0, 2);
		}
		// The fetch is done once its progress dialog has closed.
		idleUntil(() -> !loading.isShowing());
		enter(scan, "pt100100000001");
		// The ticket entered on the device must reach the fake server with bit 1 of its status
		// set, which shows that the restarted sync sends scans out.
		idleUntil(() -> (server.ticket("pt100100000001").status & 1) == 1);

		setOnline(false);
		// Offline, the same menu item must only show the no-network toast.
		shadowOf(scan).clickMenuItem(R.id.iconDATEN_ABFRAGEN12);
		assertEquals("Achtung: Keine Internetverbindung gefunden", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetClearsTheDatabaseAndClosesEveryScreen() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		shadowOf(scan).clickMenuItem(R.id.iconZuruecksetzen);
		assertEquals(app.getString(R.string.reset_databse_question), latestMultiDialog().getMessage());
		// After the positive answer the Ticket table must be empty and every opened screen
		// finishing.
		answer(R.id.positive);

		assertEquals(0, count("SELECT COUNT(*) FROM Ticket"));
		assertAllScreensClosed();
	}

	@Test
	public void exitClosesEveryScreen() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		// Exit asks no question; the menu item alone must leave every screen finishing.
		shadowOf(scan).clickMenuItem(R.id.itemBeenden);
		assertAllScreensClosed();
	}

	@Test
	public void backStopsTheSyncServiceOnceConfirmedThenClosesTheScanScreen() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		// Back asks first. After the positive answer a progress dialog shows until the service has
		// stopped itself and the scan screen is finishing, and then it must be gone.
		scan.onBackPressed();
		assertEquals(app.getString(R.string.question_really_leave_scan), latestMultiDialog().getMessage());
		answer(R.id.positive);

		assertTrue(latestShowing(ProgressDialog.class) != null);
		idleUntil(() -> scan.isFinishing() && shadowOf(service).isStoppedBySelf());
		assertTrue(latestShowing(ProgressDialog.class) == null);
	}
}
