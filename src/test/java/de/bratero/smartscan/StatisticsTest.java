/*
 * Checks the statistics screen opened from the scan screen. It checks its totals for one play and
 * a PDF written through the host's save picker. It then checks that PDF opened again through the
 * open picker and handed to a viewer, and the end of the screen's refresh thread when the screen
 * is destroyed. The test acts as the pickers: each request is found among the started activities
 * by its action. It is answered with one content URI whose output stream the shadow content
 * resolver captures in memory. The captured bytes are read back with iText to count page images
 * and search the extracted text.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import de.bratero.smartscan.activity.BarcodescanMainActivity;
import de.bratero.smartscan.activity.StatisticsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The statistics embed decoded images in the PDF, which needs Robolectric's real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest extends AppTest {

	private static String figure(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The next screen of the host that this one asked for, with this action. */
	private static Intent nextRequest(Activity from, String action) {
		// Takes started intents in order until one has the action. Those before it are consumed
		// too, so a later call only sees intents that came after.
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		throw new AssertionError("no " + action);
	}

	@Test
	public void figuresOfTheChosenPlaysGoIntoAPdfThatCanBeOpenedAgain() throws IOException, InterruptedException {
		BarcodescanMainActivity scan = scanScreen(false, "Die Zauberflöte");
		shadowOf(scan).clickMenuItem(R.id.itemStatistik);
		StatisticsActivity statistics = start(StatisticsActivity.class, nextScreen(scan));

		int[] ids = { R.id.total_expected, R.id.total_original, R.id.total_print_at_home, R.id.total_thermo, R.id.total_contingent,
				R.id.total_present, R.id.total_letout, R.id.total_scanned, R.id.rest_expected, R.id.rest_expected_normal,
				R.id.rest_expected_print_at_home, R.id.rest_expected_thermo, R.id.rest_expected_contingent };
		// Paired by index with ids; the resource entry name in the failure message names the
		// figure that differs.
		String[] expected = { "38", "1", "2", "1", "30", "1", "1", "2", "36", "1", "2", "1", "0" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(app.getResources().getResourceEntryName(ids[i]), expected[i], figure(statistics, ids[i]));
		}

		// the host's save picker answers with a document of its own
		statistics.findViewById(R.id.buttonPDF).performClick();
		Intent save = nextRequest(statistics, Intent.ACTION_CREATE_DOCUMENT);
		assertEquals("application/pdf", save.getType());
		// The URI is only a key in the shadow content resolver; whatever the screen writes to it
		// lands in written.
		Uri document = Uri.parse("content://documents.example/document/statistik");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(document, written);
		// Delivers the URI as the chosen save target; the screen must write the PDF there and
		// confirm with a toast.
		shadowOf(statistics).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals("PDF wurde erstellt", ShadowToast.getTextOfLatestToast());

		PdfReader pdf = new PdfReader(written.toByteArray());
		String text = "";
		int images = 0;
		// iText numbers pages from 1. Each page's text is appended, and every XObject of subtype
		// Image in its resources is counted.
		for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
			text += PdfTextExtractor.getTextFromPage(pdf, page);
			PdfDictionary objects = pdf.getPageResources(page).getAsDict(PdfName.XOBJECT);
			for (PdfName name : objects.getKeys()) {
				images += PdfName.IMAGE.equals(objects.getAsStream(name).getAsName(PdfName.SUBTYPE)) ? 1 : 0;
			}
		}
		// Exactly two image XObjects must be found across all pages.
		assertEquals(2, images);
		assertTrue(text, text.contains("VVK-Stelle: Theaterkasse"));
		assertTrue(text, text.contains("Die Zauberflöte am "));
		assertTrue(text, text.contains("Gesamt erwartete: 38"));
		assertTrue(text, text.contains("Reservix"));

		// the host's open picker answers with that document, which goes to a viewer
		statistics.findViewById(R.id.buttonPDFAnzeige).performClick();
		Intent open = nextRequest(statistics, Intent.ACTION_OPEN_DOCUMENT);
		// Answering the open request with the same URI must lead to a view intent for it. That
		// intent must be typed as PDF and grant read permission to the viewer.
		shadowOf(statistics).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
		Intent view = nextRequest(statistics, Intent.ACTION_VIEW);
		assertEquals(document, view.getData());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// leaving the screen ends its refresh thread
		screens.get(screens.size() - 1).pause().stop().destroy();
		// The thread is read by reflection from the activity's private field. The join waits at
		// most 5 seconds, so a thread still running fails the test instead of hanging it.
		Thread refresh = ReflectionHelpers.getField(statistics, "UpdateBesucherListe");
		refresh.join(5000);
		assertFalse(refresh.isAlive());
	}
}
