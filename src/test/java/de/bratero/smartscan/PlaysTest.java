/*
 * Checks the play list shown after login. The day's plays are listed, and going on with none
 * ticked warns by toast. Ticked plays go on to the scan screen and become the global chosen plays.
 * A failed fetch for another day is reported by dialog, and ticks survive a rotation. The answer
 * to the contingent question decides the global foreign-ticket state: positive allows foreign
 * tickets, negative blocks them.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.activity.EventListActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PlaysTest extends AppTest {

	@Test
	public void playsOfTheDayAreTickedAndOpenTheScanScreen() {
		EventListActivity plays = playsScreen("einlass", "tuer123");
		ListView list = plays.findViewById(R.id.eventList);
		assertEquals(2, list.getCount());
		// Each row ends with the date and time and carries title and venue on their own lines
		// before it.
		assertTrue(list.getItemAtPosition(0).toString().endsWith("18.12.2026 19:30"));
		assertTrue(list.getItemAtPosition(0).toString().contains("Die Zauberflöte\nGroßes Haus Musterstadt\n"));

		// Pressing on with nothing ticked must only show the choose-a-play toast.
		plays.findViewById(R.id.buttonWeiter).performClick();
		assertEquals(app.getString(R.string.play_choose), ShadowToast.getTextOfLatestToast());

		tick(plays, "Die Zauberflöte", "Der Nussknacker");
		plays.findViewById(R.id.buttonWeiter).performClick();
		// Answers the question that follows with positive; the later check that foreign tickets
		// are allowed depends on this answer.
		answer(R.id.positive);

		Intent scan = nextScreen(plays);
		assertEquals(BarcodescanMainActivity.class.getName(), scan.getComponent().getClassName());
		// The intent for the scan screen must carry IS_NEW set to true.
		assertTrue(scan.getBooleanExtra("IS_NEW", false));
		List<Integer> chosen = new ArrayList<>();
		for (CachedPlay play : GlobalApp.getChoosenPlays()) {
			chosen.add(play.getId());
		}
		// The chosen plays keep list order: 1001, then 1002.
		assertEquals(List.of(1001, 1002), chosen);
		assertTrue(GlobalApp.isForeignTicketAllowed());
	}

	@Test
	public void playsRefusedByTheServerAreReported() throws IOException {
		EventListActivity plays = playsScreen("einlass", "tuer123");
		// Serves the data again unchanged, then picks the following day. The test expects that
		// fetch to end in the download error dialog.
		serve(data -> { });
		pickDay(plays, PLAY_DAY.plusDays(1));
		idleUntil(() -> latestMultiDialog() != null);
		assertEquals(app.getString(R.string.error_eventlist_download), latestMultiDialog().getMessage());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void untickedPlayIsLeftOutAfterARotationAndForeignTicketsCanBeBlocked() {
		tick(playsScreen("einlass", "tuer123"), "Die Zauberflöte", "Der Nussknacker");
		// The last controller in screens is the play list. recreate rebuilds it as a rotation
		// would, and the ticks made before must carry over.
		EventListActivity plays = ((ActivityController<EventListActivity>) screens.get(screens.size() - 1)).recreate().get();
		// Ticking Die Zauberflöte a second time unticks it, so only play 1002 stays chosen.
		tick(plays, "Die Zauberflöte");
		plays.findViewById(R.id.buttonWeiter).performClick();
		// With one play left the single-contingent question is asked; the negative answer must
		// still go on, with foreign tickets blocked.
		assertEquals(app.getString(R.string.play_has_contingent_single), answer(R.id.negative).getMessage());

		assertEquals(BarcodescanMainActivity.class.getName(), nextScreen(plays).getComponent().getClassName());
		assertEquals(1, GlobalApp.getChoosenPlays().size());
		assertEquals(1002, GlobalApp.getChoosenPlays().get(0).getId());
		assertTrue(GlobalApp.isForeignTicketBlocked());
	}
}
