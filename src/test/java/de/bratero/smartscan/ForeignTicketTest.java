/*
 * Covers barcodes that no ticket of the chosen plays matches. Blocked, such a scan is refused and
 * only logged; allowed, the user picks the play, confirms the foreign-system question and picks or
 * names a contingent, and the ticket is stored as let in and sent up by the sync service. A
 * contingent picked for similar barcodes is later chosen without asking.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.dialog.MultiDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ticketserver.TicketServer;

public class ForeignTicketTest extends AppTest {

	/** Picks the item with this text in the single-choice list the scan screen shows last. */
	private static void choose(String item) {
		// Iterates a copy, since a click can show a further dialog; each showing list dialog gets
		// a click on the item with this text.
		for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
				shadowOf((AlertDialog) dialog).clickOnItem(Arrays.asList(shadowOf((AlertDialog) dialog).getItems()).indexOf(item));
			}
		}
		// Runs what the click posted to the main looper before the test looks for the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An unknown barcode, its play chosen and the foreign-ticket question answered yes. */
	private static void enterForeign(BarcodescanMainActivity scan, String barcode) {
		enter(scan, barcode);
		choose("Die Zauberflöte");
		assertEquals(scan.getString(R.string.letin_unknownticket_foreignsystem), latestMultiDialog().getMessage());
		answer(R.id.positive);
	}

	@Test
	public void foreignTicketIsRefusedWhenBlocked() {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		enter(scan, "xy12345678");
		assertTrue(text(resultBox()).startsWith(app.getString(R.string.letin_foreignticket_not_supported)));
		assertEquals(1, count("SELECT COUNT(*) FROM BarcodeLog WHERE Barcode = 'xy12345678' AND Status = 'Fremdticket nicht eingelassen'"));
		assertEquals(0, count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'xy12345678'"));
	}

	@Test
	public void foreignTicketsGoIntoAMatchingChosenOrNewContingentAndUpWithTheSync() {
		// Two plays are chosen, so the scan screen asks which play an unknown barcode belongs to.
		BarcodescanMainActivity scan = scanScreen(true, "Die Zauberflöte", "Der Nussknacker");

		enterForeign(scan, "rx00009999");
		assertTrue(text(resultBox()), text(resultBox()).startsWith("OK: Fremdticket eingelassen, Kontingent Reservix (Reservix)"));
		// No contingent list is answered here, yet the ticket lands in contingent 70; mask 5
		// requires both bit 1 and bit 4 of Status.
		assertEquals(70, count("SELECT KontingentId FROM Ticket WHERE Barcode = 'rx00009999' AND VorstellungsId = 1001 AND (Status & 5) = 5"));

		enterForeign(scan, "ev12345");
		choose("Eventim");
		assertTrue(text(resultBox()).startsWith("OK: Fremdticket eingelassen, Kontingent Eventim (Eventim)"));
		assertEquals(71, count("SELECT KontingentId FROM Ticket WHERE Barcode = 'ev12345' AND (Status & 5) = 5"));

		enterForeign(scan, "zz99");
		// The new-entry item asks for a name; the contingent is kept with a negative id until the
		// sync gives it one from the server.
		choose(app.getString(R.string.new_entry));
		MultiDialog name = latestMultiDialog();
		((EditText) name.findViewById(R.id.text)).setText("Abendkasse");
		name.findViewById(R.id.neutral).performClick();
		assertTrue(text(resultBox()).startsWith("OK: Fremdticket eingelassen, Kontingent Abendkasse (Abendkasse)"));
		assertEquals(1, count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'zz99' AND KontingentId < 0 AND (Status & 5) = 5"));

		// Waits until the sync has set bit 64 on all three tickets and the new contingent has a
		// positive id.
		idleUntil(() -> count("SELECT COUNT(*) FROM Ticket WHERE Barcode IN ('rx00009999', 'ev12345', 'zz99') AND (Status & 64) <> 0") == 3
				&& count("SELECT COUNT(*) FROM Kontingent WHERE Name = 'Abendkasse' AND Id > 0") == 1);
		TicketServer.Ticket uploaded = server.ticket("zz99");
		assertEquals(1001, uploaded.play);
		assertEquals(1, uploaded.status & 1);
		assertEquals(uploaded.contingent, count("SELECT KontingentId FROM Ticket WHERE Barcode = 'zz99'"));
		assertEquals(1, count("SELECT COUNT(*) FROM Kontingent WHERE Id = ? AND Name = 'Abendkasse'", "" + uploaded.contingent));
		assertEquals(71, server.ticket("ev12345").contingent);
	}

	@Test
	public void contingentLearnsThePatternOfTheTicketsChosenForIt() {
		BarcodescanMainActivity scan = scanScreen(true, "Die Zauberflöte");
		// With one play chosen no play list appears, and the contingent is picked after the
		// foreign-system question, for the first two barcodes only.
		for (String barcode : new String[] { "ev00000001", "ev00000002" }) {
			enter(scan, barcode);
			answer(R.id.positive);
			choose("Eventim");
		}
		// The third barcode goes into the same contingent without a list being answered.
		enter(scan, "ev00000003");
		answer(R.id.positive);
		assertTrue(text(resultBox()).startsWith("OK: Fremdticket eingelassen, Kontingent Eventim (Eventim)"));
		assertEquals(3, count("SELECT COUNT(*) FROM Ticket WHERE KontingentId = 71 AND (Status & 5) = 5"));
	}
}
