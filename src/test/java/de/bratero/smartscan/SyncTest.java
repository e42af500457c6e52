package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.dialog.MultiDialog;
import de.bratero.smartscan.newtork.Session;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ticketserver.TicketServer;

public class SyncTest extends AppTest {

	@Test
	public void serviceBringsThePlaysDataAndTakesUpWhatTheDeviceChanged() {
		BarcodescanMainActivity scan = scanScreen(true, "Die Zauberflöte");
		// After the screen opens, the 13 synced tickets of play 1001 all carry bit 64, which the
		// entry below must clear on the ticket it touches.
		assertEquals(13, count("SELECT COUNT(*) FROM Ticket WHERE VorstellungsId = 1001 AND (Status & 64) <> 0"));
		assertEquals(3, count("SELECT COUNT(*) FROM Rabatt"));
		assertEquals(2, count("SELECT COUNT(*) FROM Kontingent"));
		assertEquals(1, count("SELECT COUNT(*) FROM Kunden WHERE Id = 501 AND Nachname = 'Tür'"));
		assertEquals(1, count("SELECT COUNT(*) FROM VVK WHERE Id = 1 AND Name = 'Theaterkasse'"));
		assertEquals(1, count("SELECT COUNT(*) FROM PlatzInfo WHERE Barcode = 'pt100100000001' AND Reihe = 5"));
		assertEquals(1, count("SELECT COUNT(*) FROM Clients WHERE VorstellungsId = 1001 AND UserId = 501"));

		// Manual entry: the barcode is typed into the dialog's text field and confirmed with its
		// neutral button.
		shadowOf(scan).clickMenuItem(R.id.itemManuelleEinagabe);
		MultiDialog entry = latestMultiDialog();
		((EditText) entry.findViewById(R.id.text)).setText("pt100100000001");
		entry.findViewById(R.id.neutral).performClick();
		assertEquals(0, count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'pt100100000001' AND (Status & 64) <> 0"));

		// The ticket is back in sync once bits 1 and 64 are both set (1 + 64 = 65); only then does
		// the server copy hold the upload.
		idleUntil(() -> count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'pt100100000001' AND (Status & 65) = 65") == 1);
		TicketServer.Ticket uploaded = server.ticket("pt100100000001");
		assertEquals(1, uploaded.status & 1);
		assertEquals(501, uploaded.letInBy);
	}

	/**
	 * True only while an `AlertDialog` with exactly this message is showing, so a dismissed dialog
	 * or a different text does not count.
	 */
	private static boolean shown(String message) {
		return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog && dialog.isShowing()
				&& message.equals(shadowOf((AlertDialog) dialog).getMessage().toString()));
	}

	@Test
	public void scanScreenShowsTheServerMessageTheRefreshedCountersAndTheOfflineNotice() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		TextView letIn = scan.findViewById(R.id.total_letin);
		TextView expected = scan.findViewById(R.id.total_expected);
		TextView lastUpdate = scan.findViewById(R.id.lblLastUpdate);
		// The wait ends only when the server's message dialog is up and the let-in counter has
		// refreshed to 1; the expected counter is read after that.
		idleUntil(() -> shown("Einlass ab 18:30 Uhr") && "1".equals(letIn.getText().toString()));
		assertEquals("36", expected.getText().toString());
		// `count` returns the first column of the single row, here the stored sync time in
		// milliseconds, which the label shows in the default date-time format.
		long synced = count("SELECT zeit FROM Aktuellezeit");
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(synced)), lastUpdate.getText().toString());

		// Going offline must bring up the offline notice and turn the expected counter to the
		// alert colour.
		setOnline(false);
		idleUntil(() -> shown(app.getString(R.string.scan_mode_offline)));
		assertEquals(app.getColor(R.color.text_alert), expected.getCurrentTextColor());
	}

	@Test
	public void ticketWithACapitalBarcodeIsKeptOnceAndLetIn() throws IOException {
		// The ticket is added upper case with status 2, so bit 1 is clear and it has not yet been
		// let in.
		serve(data -> data.getAsJsonArray("tickets").add(JsonParser.parseString("{\"barcode\": \"PT100100000099\", \"play\": 1001, \"status\": 2}")));
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		enter(scan, "PT100100000099");
		assertTrue(text(resultBox()), text(resultBox()).startsWith("OK: Ticket wurde eingelassen"));
		idleUntil(() -> (server.ticket("pt100100000099").status & 1) == 1);
		idleUntil(() -> count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'pt100100000099' AND (Status & 65) = 65") == 1);
		// Comparing with `lower` catches a second row that differs only in case, so exactly one
		// stored row proves the upper-case barcode was not kept twice.
		assertEquals(1, count("SELECT COUNT(*) FROM Ticket WHERE lower(Barcode) = 'pt100100000099'"));
	}

	@Test
	public void expiredSessionIsNotHandedOutWhileTheNewLoginRuns() {
		playsScreen("einlass", "tuer123");
		Session session = GlobalApp.getSession(30000);
		String expired = session.getSessionId();
		// Moving `startTime` back by the lifetime plus 1 ms makes the session expired without
		// waiting.
		ReflectionHelpers.setField(session, "startTime", System.currentTimeMillis() - GlobalApp.sessionLifetime - 1);
		// While expired, no session id is handed out (null) and the session reports itself invalid
		// until the background login finishes.
		assertNull(session.getLocalSession(app, "http://127.0.0.1:" + server.port() + "/", false, false));
		assertFalse(session.isValid());
		idleUntil(session::isValid);
		assertNotEquals(expired, session.getSessionId());
	}

	@Test
	public void bigPlayComesDownInPagesAndItsChangesGoUpInPackages() throws IOException {
		serve(data -> {
			data.getAsJsonArray("plays").add(JsonParser.parseString("{\"id\": 1004, \"organizer\": 10, \"name\": \"Stadionkonzert\", \"date\": \"2026-12-18\","
					+ " \"time\": \"18:00\", \"venue\": \"Stadion\", \"place\": \"Musterstadt\", \"capacity\": 5000}"));
			for (int i = 0; i < 1200; i++) {
				// Tickets 0 to 249 get status 3 (bit 1 set) and the other 950 get status 2, so
				// exactly 250 are let in.
				data.getAsJsonArray("tickets").add(JsonParser.parseString(String.format("{\"barcode\": \"pt1004%08d\", \"play\": 1004, \"status\": %d,"
						+ " \"letInBy\": 502, \"letInAt\": 1797617100000}", i, i < 250 ? 3 : 2)));
			}
		});

		BarcodescanMainActivity scan = scanScreen(false, "Stadionkonzert");
		// All 1200 tickets of the big play must be local and synced with bit 64 once the screen is
		// open.
		assertEquals(1200, count("SELECT COUNT(*) FROM Ticket WHERE VorstellungsId = 1004 AND (Status & 64) <> 0"));

		shadowOf(scan).clickMenuItem(R.id.itemAlleAuslassen);
		answer(R.id.positive);
		// Letting everyone out affects only the 250 let-in tickets; each must end with bits 512
		// and 64 set (512 + 64 = 576) and the current user as the one who let it out.
		idleUntil(() -> count("SELECT COUNT(*) FROM Ticket WHERE (Status & 576) = 576 AND AusgelassenVonId = 501") == 250);
		for (String barcode : new String[] { "pt100400000000", "pt100400000199", "pt100400000249" }) {
			// Masking with 513 (512 + 1) checks that bit 512 is set and bit 1 cleared on the
			// server. The three barcodes are the first, a middle and the last of the let-in ones.
			assertEquals(512, server.ticket(barcode).status & 513);
			assertEquals(501, server.ticket(barcode).letOutBy);
		}
	}
}
