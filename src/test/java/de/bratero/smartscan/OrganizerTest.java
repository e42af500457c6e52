/*
 * Checks the organizer choice that follows a login by the user with several organizers. Picking a
 * name from the type-ahead suggestions moves on to the play list and is remembered. A name that
 * matches no organizer is refused with a dialog and no move to another screen. Each test reaches
 * the screen through organizerScreen, which logs in and starts the screen with the intent the
 * login screen asked for.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import de.bratero.smartscan.activity.EventListActivity;
import de.bratero.smartscan.activity.LoginActivity;
import de.bratero.smartscan.activity.OrganzierListActivity;
import de.bratero.smartscan.view.StyleableAutoComplete;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class OrganizerTest extends AppTest {

	/**
	 * Logs in, asserts that the login moved to the organizer screen, and starts that screen with
	 * the same intent so any extras it carries reach it.
	 */
	private OrganzierListActivity organizerScreen() {
		LoginActivity login = loginScreen();
		typeLogin(login, "leitung", "chef456");
		Intent choice = nextScreen(login);
		assertEquals(OrganzierListActivity.class.getName(), choice.getComponent().getClassName());
		return start(OrganzierListActivity.class, choice);
	}

	@Test
	public void typedAheadNameGoesOnToThePlaysAndIsRemembered() {
		OrganzierListActivity organizers = organizerScreen();
		StyleableAutoComplete field = organizers.findViewById(R.id.VersnstalterTextViwe);
		field.setText("Kultur");
		// The suggestion popup is read through reflection from the field's private field named
		// window.
		ListPopupWindow suggestions = ReflectionHelpers.getField(field, "window");
		// Waits until filtering on "Kultur" shows exactly one suggestion, so position 0 is the
		// matching organizer.
		idleUntil(() -> suggestions.isShowing() && suggestions.getListView().getCount() == 1);
		suggestions.getListView().performItemClick(null, 0, 0);
		assertEquals("Kulturhaus Beispielhausen", field.getText().toString());
		// The box is ticked before saving; the second visit below checks both the remembered name
		// and the ticked box.
		organizers.findViewById(R.id.checkBoxVeranstalter).performClick();
		organizers.findViewById(R.id.SepeichernVeranstalterListe).performClick();

		assertEquals(EventListActivity.class.getName(), nextScreen(organizers).getComponent().getClassName());
		// The chosen organizer must leave its id, 11, in the static field.
		assertEquals(11, OrganzierListActivity.VeranstalterID);
		assertEquals("Kulturhaus Beispielhausen", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_organizer), ""));

		// A second login and organizer screen must show the stored name with the box still ticked.
		OrganzierListActivity again = organizerScreen();
		assertEquals("Kulturhaus Beispielhausen", ((EditText) again.findViewById(R.id.VersnstalterTextViwe)).getText().toString());
		assertEquals(true, ((CheckBox) again.findViewById(R.id.checkBoxVeranstalter)).isChecked());
	}

	@Test
	public void unknownNameIsRefused() {
		OrganzierListActivity organizers = organizerScreen();
		((EditText) organizers.findViewById(R.id.VersnstalterTextViwe)).setText("Oper Irgendwo");
		organizers.findViewById(R.id.SepeichernVeranstalterListe).performClick();

		assertEquals(app.getString(R.string.please_choose_existing_organizer), latestMultiDialog().getMessage());
		// Drains every started intent; an intent with a component would be a move to another
		// screen, so only component-less ones may be queued.
		for (Intent next; (next = shadowOf(organizers).getNextStartedActivity()) != null; ) {
			assertNull(next.getComponent());
		}
	}
}
