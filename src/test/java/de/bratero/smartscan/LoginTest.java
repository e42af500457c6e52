/*
 * Drives the login screen through its outcomes. A good login moves on to the play list or to the
 * organizer choice. A user added to the served data logs in with a password outside Latin-1.
 * Wrong, rightless, empty, offline and serverless attempts each show their own dialog message, and
 * a server address can be picked from the menu. The refusal test reuses one login screen for five
 * attempts, so each dialog's message is read before the next attempt, and network and server are
 * switched between them.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonParser;

import de.bratero.smartscan.activity.EventListActivity;
import de.bratero.smartscan.activity.LoginActivity;
import de.bratero.smartscan.activity.OrganzierListActivity;
import de.bratero.smartscan.dialog.MultiDialog;

import java.io.IOException;

import org.junit.Test;

public class LoginTest extends AppTest {

	/**
	 * Types the credentials and waits until a MultiDialog appears. It then checks that no next
	 * screen was queued and returns the message of the dialog that answer gives back for its
	 * neutral button.
	 */
	private String messageAfterLogin(LoginActivity login, String user, String password) {
		typeLogin(login, user, password);
		idleUntil(() -> latestMultiDialog() != null);
		// A refused login must stay on the login screen, so no started activity may be waiting.
		assertNull(shadowOf(login).peekNextStartedActivity());
		return answer(R.id.neutral).getMessage();
	}

	@Test
	public void goodLoginGoesOnToThePlaysAndIsRemembered() {
		LoginActivity login = loginScreen();
		((CheckBox) login.findViewById(R.id.checkZugangsdaten)).setChecked(true);
		typeLogin(login, "einlass", "tuer123");
		assertEquals(EventListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		// The login leaves the logged-in user's id in the global field, here 501 for this user.
		assertEquals(501, GlobalApp.BenutzerId);

		// A fresh login screen, started with no intent, must read the remembered credentials back
		// into both fields.
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals("einlass", ((EditText) again.findViewById(R.id.benutzerText1)).getText().toString());
		assertEquals("tuer123", ((EditText) again.findViewById(R.id.passwordText2)).getText().toString());
	}

	@Test
	public void passwordBeyondLatin1IsSentAsItIs() throws IOException {
		// Adds a user to the served users array whose password holds the euro sign, a character
		// outside Latin-1. The login must end with that record's userId, 504.
		serve(data -> data.getAsJsonArray("users").add(JsonParser.parseString(
				"{\"login\": \"kasse\", \"password\": \"5€-Schein\", \"userId\": 504, \"rightsGroup\": 3, \"vvkId\": 1, \"organizers\": [10]}")));
		LoginActivity login = loginScreen();
		typeLogin(login, "kasse", "5€-Schein");
		assertEquals(EventListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		assertEquals(504, GlobalApp.BenutzerId);
	}

	@Test
	public void userWithTwoOrganizersGetsTheChoice() {
		LoginActivity login = loginScreen();
		typeLogin(login, "leitung", "chef456");
		// For this user the next screen is the organizer choice instead of the play list.
		assertEquals(OrganzierListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
	}

	@Test
	public void wrongLoginNoRightsEmptyFieldNoNetworkAndNoServerEachGetTheirDialog() {
		LoginActivity login = loginScreen();
		assertEquals(app.getString(R.string.login_invalid), messageAfterLogin(login, "einlass", "falsch"));
		assertEquals(app.getString(R.string.login_norights), messageAfterLogin(login, "gast", "gast789"));
		assertEquals(app.getString(R.string.login_error_empty_fields), messageAfterLogin(login, "einlass", ""));
		// The offline attempt comes before the server is stopped, so the no-network message is
		// told apart from the no-server one. Going online again lets the last attempt reach a
		// stopped server.
		setOnline(false);
		assertEquals(app.getString(R.string.no_internet_connection), messageAfterLogin(login, "einlass", "tuer123"));
		setOnline(true);
		server.stop();
		assertEquals(app.getString(R.string.login_no_server), messageAfterLogin(login, "einlass", "tuer123"));
	}

	@Test
	public void serverAddressCanBeChosenFromThePredefinedList() {
		// The menu item opens a MultiDialog; the address is clicked in its predefined list and
		// confirmed with the positive button.
		LoginActivity login = start(LoginActivity.class, null);
		shadowOf(login).clickMenuItem(R.id.itemURLaendern);
		MultiDialog dialog = latestMultiDialog();
		clickRow(dialog.findViewById(R.id.predefined), "http://www.scanservice.example/");
		dialog.findViewById(R.id.positive).performClick();
		// The picked address must be stored in the default shared preferences under the server
		// address key.
		assertEquals("http://www.scanservice.example/", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.key_settings_network_server_address), null));
	}
}
