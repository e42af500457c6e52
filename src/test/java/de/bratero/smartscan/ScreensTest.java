/*
 * Opens each screen reachable from the scan screen and checks what it shows against the served
 * data. These are the ticket details of the last camera scan, a ticket table line per local
 * ticket, the scan log, discount control with its warning toast, and the device status lists.
 * Every test starts from a scan screen for one play, opened in the @Before method and kept in
 * scan. The device status test also acts as a second device by posting JSON straight to the fake
 * server's HTTP port.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.bratero.smartscan.activity.BarcodeLogActivity;
import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.activity.DiscountCrontolActivity;
import de.bratero.smartscan.activity.NewClientStatus;
import de.bratero.smartscan.activity.TicketInfoActivity;
import de.bratero.smartscan.activity.TicketTable;
import de.bratero.smartscan.models.NewClients;
import de.bratero.smartscan.models.SearchResults;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens the scan screen opens from its menu and its result box. */
public class ScreensTest extends AppTest {

	/**
	 * Set anew before each test by openScanScreen.
	 */
	private BarcodescanMainActivity scan;

	@Before
	public void openScanScreen() {
		scan = scanScreen(false, "Die Zauberflöte");
	}

	/**
	 * Reads a TextView's text by id; a view of another type fails the test with a
	 * ClassCastException.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void ticketInfoShowsSeatOrderCustomerAndPresaleOfficeOfTheLastScan() {
		// The info button sits in the result box that the camera scan opens. The ticket info
		// screen is started with the intent the scan screen asked for.
		camera(scan, "pt100100000001", "CODE_128");
		resultBox().findViewById(R.id.infoButton).performClick();
		TicketInfoActivity info = start(TicketInfoActivity.class, nextScreen(scan));

		// Each field must show the served ticket's value as text: price, seat place, contract and
		// shipping customer.
		assertEquals("1", text(info, R.id.ticketinfo_price));
		assertEquals("Parkett", text(info, R.id.ticketinfo_sector));
		assertEquals("Mitte", text(info, R.id.ticketinfo_subsector));
		assertEquals("links", text(info, R.id.ticketinfo_site));
		assertEquals("5", text(info, R.id.ticketinfo_row));
		assertEquals("12", text(info, R.id.ticketinfo_seat));
		assertEquals("9001", text(info, R.id.ticketinfo_contractinfo_number));
		assertEquals("Theaterkasse", text(info, R.id.ticketinfo_contractinfo_presalesite));
		assertEquals("Musterstadt", text(info, R.id.ticketinfo_contractinfo_place));
		assertEquals("Erika Mustermann", text(info, R.id.ticketinfo_shippingcustomer_name));
		assertEquals("801", text(info, R.id.ticketinfo_shippingcustomer_number));
		assertEquals("Musterweg 1", text(info, R.id.ticketinfo_shippingcustomer_street));
	}

	@Test
	public void ticketTableHasALinePerTicket() {
		shadowOf(scan).clickMenuItem(R.id.itemTicketTabelle);
		TicketTable table = start(TicketTable.class, nextScreen(scan));
		ListView lines = table.getListView();
		// The table must have as many lines as the local Ticket table has rows.
		assertEquals(count("SELECT COUNT(*) FROM Ticket"), lines.getCount());
		// A line is the barcode followed by five more values, joined by single spaces.
		assertEquals("pt100100000001 66 1001 1 4711 0", lines.getItemAtPosition(0));
	}

	@Test
	public void scanLogListsTheScans() {
		// Two scans give two log rows: the first let in, the second found annulled.
		enter(scan, "pt100100000001");
		enter(scan, "pt100100000003");
		shadowOf(scan).clickMenuItem(R.id.itemLog);
		BarcodeLogActivity log = start(BarcodeLogActivity.class, nextScreen(scan));
		ListView rows = log.findViewById(R.id.ListView01);
		assertEquals(2, rows.getCount());
		SearchResults first = (SearchResults) rows.getItemAtPosition(0);
		assertEquals("pt100100000001", first.getBarcode());
		assertEquals("Ticket eingelassen", first.getStatus());
		assertEquals("1001", first.getVorstellungsId());
		assertEquals("Annulliert", ((SearchResults) rows.getItemAtPosition(1)).getStatus());

		// a second scan log, opened after one more scan, leaves the first one's list as it was
		enter(scan, "pt100100000010");
		shadowOf(scan).clickMenuItem(R.id.itemLog);
		BarcodeLogActivity later = start(BarcodeLogActivity.class, nextScreen(scan));
		// The later log must show all three scans, while the first log's adapter still holds two.
		assertEquals(3, ((ListView) later.findViewById(R.id.ListView01)).getAdapter().getCount());
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void discountsAreTickedAndATickedOneWarnsWhenItsTicketComesIn() {
		shadowOf(scan).clickMenuItem(R.id.itemDiscountControl);
		DiscountCrontolActivity discounts = start(DiscountCrontolActivity.class, nextScreen(scan));
		ListView list = discounts.findViewById(R.id.discounts);
		assertEquals(3, list.getCount());

		// Each clickRow toggles the discount. The first click sets the static check flag and shows
		// the row's marker, the second clears the flag, and the third sets it again.
		clickRow(list, "Schüler");
		assertTrue(BarcodescanMainActivity.discountCheck);
		// Schüler is the row at child index 1.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.marker).getVisibility());
		clickRow(list, "Schüler");
		assertFalse(BarcodescanMainActivity.discountCheck);
		clickRow(list, "Schüler");
		// The ticked discount is kept in the static list by its id, 2, as a Long.
		assertTrue(BarcodescanMainActivity.discountList.contains(2L));

		// Entering a ticket that has the ticked discount must warn by toast.
		enter(scan, "pt100100000010");
		assertEquals("ACHTUNG! Rabattkontrolle: Schüler", ShadowToast.getTextOfLatestToast());
	}

	private JsonObject otherDevice(String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/**
	 * Both the online and the offline list hold NewClients rows.
	 */
	private static NewClients client(ListView list, int position) {
		return (NewClients) list.getItemAtPosition(position);
	}

	@Test
	public void deviceStatusShowsWhoIsOnlineAndRefreshesWhileOpen() throws IOException {
		shadowOf(scan).clickMenuItem(R.id.itemClientsStatus);
		NewClientStatus status = start(NewClientStatus.class, nextScreen(scan));
		ListView online = status.findViewById(R.id.online_list);
		ListView offline = status.findViewById(R.id.offline_list);
		// Before the second device joins, only the current login is online and one other user is
		// offline.
		assertEquals(1, online.getCount());
		assertEquals("Tina Tür", client(online, 0).getClientName());
		assertEquals("aktueller Login", client(online, 0).getComment());
		assertEquals(1, offline.getCount());
		assertEquals("Anna Aushilfe", client(offline, 0).getClientName());

		// a second device, logged in as another user, syncs the same play
		String session = otherDevice("services/SecurityService/AuthenticationObject", "{\"Login\":\"leitung\",\"Password\":\"chef456\",\"DetailLevel\":5}")
				.getAsJsonObject("AuthenticationObjectResult").get("Session").getAsString();
		// Sends an update for play 1001 with no tickets; the test expects this to put the second
		// device in the online list.
		otherDevice("Services/BarcodeService/update/?session=" + session,
				"{\"UpdateListe\":{\"Tickets\":[],\"Kontingente\":[],\"Timestamp\":0,\"VorstellungsId\":1001,\"GetMaxBarcodes\":1}}");
		// The open screen must pick up the new device by itself, without being reopened.
		idleUntil(() -> online.getCount() == 2);
		// The order of the online list is not fixed, so either row may hold the new user.
		assertTrue(client(online, 0).getClientName().equals("Leo Leitung") || client(online, 1).getClientName().equals("Leo Leitung"));
	}
}
