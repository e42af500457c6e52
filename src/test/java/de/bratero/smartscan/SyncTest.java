package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.dialog.MultiDialog;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ticketserver.TicketServer;

public class SyncTest extends AppTest {

	@Test
	public void serviceBringsThePlaysDataAndTakesUpWhatTheDeviceChanged() {
		BarcodescanMainActivity scan = scanScreen(true, "Die Zauberflöte");
		assertEquals(13, count("SELECT COUNT(*) FROM Ticket WHERE VorstellungsId = 1001 AND (Status & 64) <> 0"));
		assertEquals(3, count("SELECT COUNT(*) FROM Rabatt"));
		assertEquals(2, count("SELECT COUNT(*) FROM Kontingent"));
		assertEquals(1, count("SELECT COUNT(*) FROM Kunden WHERE Id = 501 AND Nachname = 'Tür'"));
		assertEquals(1, count("SELECT COUNT(*) FROM VVK WHERE Id = 1 AND Name = 'Theaterkasse'"));
		assertEquals(1, count("SELECT COUNT(*) FROM PlatzInfo WHERE Barcode = 'pt100100000001' AND Reihe = 5"));
		assertEquals(1, count("SELECT COUNT(*) FROM Clients WHERE VorstellungsId = 1001 AND UserId = 501"));

		shadowOf(scan).clickMenuItem(R.id.itemManuelleEinagabe);
		MultiDialog entry = latestMultiDialog();
		((EditText) entry.findViewById(R.id.text)).setText("pt100100000001");
		entry.findViewById(R.id.neutral).performClick();
		assertEquals(0, count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'pt100100000001' AND (Status & 64) <> 0"));

		idleUntil(() -> count("SELECT COUNT(*) FROM Ticket WHERE Barcode = 'pt100100000001' AND (Status & 65) = 65") == 1);
		TicketServer.Ticket uploaded = server.ticket("pt100100000001");
		assertEquals(1, uploaded.status & 1);
		assertEquals(501, uploaded.letInBy);
	}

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
		idleUntil(() -> shown("Einlass ab 18:30 Uhr") && "1".equals(letIn.getText().toString()));
		assertEquals("36", expected.getText().toString());
		long synced = count("SELECT zeit FROM Aktuellezeit");
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(synced)), lastUpdate.getText().toString());

		setOnline(false);
		idleUntil(() -> shown(app.getString(R.string.scan_mode_offline)));
		assertEquals(app.getColor(R.color.text_alert), expected.getCurrentTextColor());
	}
}
