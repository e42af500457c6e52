/*
 * Scans tickets of one play on the scan screen, foreign tickets blocked, and checks what each
 * outcome shows and stores: box text, drawable and colour, sound, vibration, counters, log rows
 * and the Status bits. Tickets arrive by the manual-entry dialog, by key events as from a hand
 * scanner, and as camera results; let-out mode gets the same checks before the screen switches
 * back.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.dialog.MultiDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LetInLetOutTest extends AppTest {

	private BarcodescanMainActivity scan;

	@Before
	public void openScanScreen() {
		scan = scanScreen(false, "Die Zauberflöte");
	}

	private void handScan(String barcode) {
		// A hand scanner types like a keyboard: each character becomes the key events of the
		// virtual keymap, and Enter ends the barcode.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray())) {
			scan.dispatchKeyEvent(key);
		}
		scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private int sound() {
		return shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(scan, "mediaPlayer")).getSourceResId();
	}

	private long vibration() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private long status(String barcode) {
		// Status is a bit field; the tests read bit 1 as the let-in bit.
		return count("SELECT Status FROM Ticket WHERE Barcode = ?", barcode);
	}

	private String letIn() {
		return ((TextView) scan.findViewById(R.id.total_letin)).getText().toString();
	}

	@Test
	public void ticketsComeInFromManualEntryHandScannerAndCameraScreen() {
		enter(scan, "pt100100000001");
		MultiDialog box = resultBox();
		// Besides the verdict the box lists the Rabatt and RohlingNr lines and the barcode in
		// upper case.
		assertEquals("OK: Ticket wurde eingelassen\nRabatt: Ermäßigt\nRohlingNr: 4711\nPT100100000001", text(box));
		assertEquals(R.drawable.signal_ok, signal(box));
		assertEquals(app.getColor(R.color.signal_ok_text), ((TextView) box.findViewById(R.id.text)).getCurrentTextColor());
		// The test data has one ticket let in already, so one admission shows 2.
		assertEquals("2", letIn());
		assertEquals(1, count("SELECT COUNT(*) FROM BarcodeLog WHERE Barcode = 'pt100100000001' AND Status = 'Ticket eingelassen'"));
		assertEquals(501, count("SELECT EingelassenVonId FROM Ticket WHERE Barcode = 'pt100100000001'"));

		handScan("pt100100000010");
		assertEquals(1, status("pt100100000010") & 1);
		// A ticket accepted from the hand scanner is reported by a toast instead of the result
		// box.
		assertEquals("OK: Ticket wurde eingelassen.\nBC: PT100100000010", ShadowToast.getTextOfLatestToast());
		handScan("pt100100000002");
		assertTrue(text(resultBox()).startsWith("Bereits eingelassen"));

		// The QR code holds an address whose last part is the barcode, and the ticket is found
		// from it.
		camera(scan, "http://www.scanhost.example/ticket/pt100100000006", "QR_CODE");
		assertEquals(1, status("pt100100000006") & 1);
		assertTrue(text(resultBox()).contains("Tickettyp: print@home"));
		assertEquals("4", letIn());
	}

	@Test
	public void letInRulesFollowTheTicketStatus() {
		enter(scan, "pt100100000002");
		// An admitted ticket is refused with who let it in and when.
		assertTrue(text(resultBox()), text(resultBox()).startsWith("Bereits eingelassen von Leo Leitung am 18.12.2026 um "));
		assertEquals(R.drawable.signal_error, signal(resultBox()));
		assertEquals(R.raw.zonk, sound());
		assertEquals(BarcodescanMainActivity.VIBRATION_TIME, vibration());
		// the sound is over before the scan screen stops it after two seconds; the player is then
		// released, and a released player refuses every call, as on Android
		shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(scan, "mediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		enter(scan, "pt100100000003");
		assertTrue(text(resultBox()).startsWith("ANNULLIERT: Einlass ist nicht möglich! Grund:Storniert"));
		assertEquals(R.raw.alarmanlage, sound());
		enter(scan, "pt100100000004");
		assertTrue(text(resultBox()).startsWith("BLACKLIST!: Kein Einlass! Grund:Gesperrt"));
		enter(scan, "pt100100000007");
		assertTrue(text(resultBox()).startsWith("Dies ist kein gültiger Barcode"));
		enter(scan, "pt100100000008");
		assertTrue(text(resultBox()).startsWith("Ticket gehört nicht zu dieser Vorstellung"));
		// A ticket of another play is refused as wrong play; an EAN-13 code and a QR code of the
		// wrong shape both count as invalid.
		enter(scan, "pt100300000001");
		assertTrue(text(resultBox()).startsWith(app.getString(R.string.scan_wrong_play)));
		camera(scan, "4006381333931", "EAN_13");
		assertTrue(text(resultBox()).startsWith(app.getString(R.string.scan_invalid_code)));
		camera(scan, "pt1001-000001", "QR_CODE");
		assertTrue(text(resultBox()).startsWith(app.getString(R.string.scan_invalid_code)));
		// Refusals leave the counter at its starting 1; the log holds five rows by now.
		assertEquals("1", letIn());
		assertEquals(5, count("SELECT COUNT(*) FROM BarcodeLog"));

		enter(scan, "pt100100000005");
		// An unpaid print@home ticket asks first; answering no refuses it, leaves bit 1 clear and
		// logs the refusal.
		assertEquals(app.getString(R.string.print_at_home_not_payed), answer(R.id.negative).getMessage());
		assertEquals(0, status("pt100100000005") & 1);
		assertEquals(1, count("SELECT COUNT(*) FROM BarcodeLog WHERE Barcode = 'pt100100000005' AND Status = 'Ticket wurde nicht eingelassen'"));
		// Asked again for the same barcode, yes lets it in.
		enter(scan, "pt100100000005");
		answer(R.id.positive);
		assertEquals("OK: Ticket wurde eingelassen\nRabatt: -\nPrint@home\nPT100100000005", text(resultBox()));
		assertEquals("2", letIn());
	}

	@Test
	public void letOutRulesFollowTheTicketStatus() {
		scan.findViewById(R.id.Rauslassen).performClick();

		enter(scan, "pt100100000002");
		assertTrue(text(resultBox()).startsWith("OK: Ticket wurde ausgelassen"));
		assertEquals(R.drawable.signal_letout, signal(resultBox()));
		// The let-out counter starts at 1 in the test data, so one let-out shows 2.
		assertEquals("2", ((TextView) scan.findViewById(R.id.total_letout)).getText().toString());

		enter(scan, "pt100100000009");
		assertTrue(text(resultBox()).startsWith("Bereits ausgelassen von Leo Leitung am 18.12.2026 um "));
		enter(scan, "pt100100000003");
		assertTrue(text(resultBox()).startsWith("ANNULLIERT: Auslass ist nicht möglich! Grund:Storniert"));

		enter(scan, "pt100100000001");
		// Letting out a ticket not yet admitted asks in a platform alert; yes lets it out and
		// records it in KollisionsListe.
		AlertDialog question = alert("Das Ticket wurde noch nicht eingelassen!");
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.letout) + "\nPT100100000001", text(resultBox()));
		assertEquals(1, count("SELECT COUNT(*) FROM KollisionsListe WHERE Barcode = 'pt100100000001'"));

		// Back in let-in mode a ticket just let out may come in again, and a second scan is
		// refused with the new admission's details.
		scan.findViewById(R.id.Reinlassen).performClick();
		enter(scan, "pt100100000002");
		assertTrue(text(resultBox()).startsWith("OK: Ticket wurde eingelassen"));
		assertEquals(1, status("pt100100000002") & 1);
		enter(scan, "pt100100000002");
		assertTrue(text(resultBox()).startsWith("Bereits eingelassen von Tina Tür am "));
	}
}
