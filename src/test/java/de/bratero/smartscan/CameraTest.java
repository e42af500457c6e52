/*
 * Drives the camera screen that the scan screen opens. Each test paints a QR code into a preview
 * frame, hands it to the scanner view, and takes the text and format the screen returns, which
 * then go back to the scan screen to let a ticket in or refuse it. Flash and autofocus live in
 * static state on the scan screen, so they are set before each test and checked after the camera
 * screen is destroyed.
 */
package de.bratero.smartscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Menu;
import android.widget.Button;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.bratero.smartscan.activity.BarcodeScannerActivity;
import de.bratero.smartscan.activity.BarcodescanMainActivity;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CameraTest extends AppTest {

	private BarcodescanMainActivity scan;

	@Before
	public void openScanScreen() {
		// The scanner state is static and outlives a test; the first test expects flash off and
		// autofocus on.
		BarcodescanMainActivity.barcodeScannerState.setFlashState(false);
		BarcodescanMainActivity.barcodeScannerState.setAutoFocusState(true);
		scan = scanScreen(false, "Die Zauberflöte");
	}

	/** A preview frame (NV21) of the host's camera with a QR code of this text in the finder. */
	private static byte[] frame(String text, int width, int height, Rect finder) throws WriterException {
		// The code is square, so it takes the shorter side of the finder; a 600 by 400 finder
		// gives a side of 400.
		int side = Math.min(finder.width(), finder.height());
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds width*height luma bytes, then half as many chroma bytes; 640 by 480 gives
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Luma 255 makes the picture white; the chroma bytes get 128, which carries no colour.
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// A dark module sets its luma byte to 0 at row*width+column, shifted so the
					// code's centre lies on the finder's; centre (320, 240) and side 200 start the
					// code at column 220, row 140.
					frame[(finder.centerY() - side / 2 + y) * width + finder.centerX() - side / 2 + x] = 0;
				}
			}
		}
		return frame;
	}

	/** The camera screen as the scan screen opens it, its camera open. */
	private ActivityController<BarcodeScannerActivity> cameraScreen(Intent opened) {
		assertEquals(BarcodeScannerActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<BarcodeScannerActivity> camera = Robolectric.buildActivity(BarcodeScannerActivity.class, opened).setup();
		// Waits, running the main looper, until the scanner view holds its camera wrapper, which
		// show reads the camera from.
		idleUntil(() -> ReflectionHelpers.getField(scannerView(camera.get()), "mCameraWrapper") != null);
		return camera;
	}

	private static ZXingScannerView scannerView(BarcodeScannerActivity camera) {
		return (ZXingScannerView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The camera sees a QR code; the screen decodes it, beeps and returns text and format. */
	private Intent show(BarcodeScannerActivity camera, String text) throws WriterException {
		ZXingScannerView view = scannerView(camera);
		Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraWrapper"), "mCamera");
		// The frame must have the preview size, and the finder is mapped into that size so the
		// code lands where the view decodes.
		Camera.Size size = device.getParameters().getPreviewSize();
		view.onPreviewFrame(frame(text, size.width, size.height, view.getFramingRectInPreview(size.width, size.height)), device);
		// The screen finishes once it has decoded the frame and set its result.
		idleUntil(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		return shadowOf(camera).getResultIntent();
	}

	@Test
	public void cameraScreenReturnsTheDecodedBarcodeAndKeepsFlashAndFocus() throws WriterException {
		Intent opened = openCamera(scan);
		ActivityController<BarcodeScannerActivity> camera = cameraScreen(opened);

		Menu menu = shadowOf(camera.get()).getOptionsMenu();
		assertEquals(app.getString(R.string.flash_off), menu.findItem(R.id.menu_flash).getTitle());
		// Each selection toggles its setting, and the titles then show the new state.
		camera.get().onOptionsItemSelected(menu.findItem(R.id.menu_flash));
		camera.get().onOptionsItemSelected(menu.findItem(R.id.menu_auto_focus));
		assertEquals(app.getString(R.string.flash_on), menu.findItem(R.id.menu_flash).getTitle());
		assertEquals(app.getString(R.string.auto_focus_off), menu.findItem(R.id.menu_auto_focus).getTitle());

		Intent result = show(camera.get(), "pt100100000001");
		assertEquals("pt100100000001", result.getStringExtra("SCAN_RESULT"));
		assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
		// Destroying the screen leaves the toggled settings in the scan screen's static state.
		camera.pause().stop().destroy();
		assertTrue(BarcodescanMainActivity.barcodeScannerState.getFlashState());
		assertFalse(BarcodescanMainActivity.barcodeScannerState.getAutoFocusState());

		shadowOf(scan).receiveResult(opened, Activity.RESULT_OK, result);
		assertTrue(text(resultBox()).startsWith("OK: Ticket wurde eingelassen"));
	}

	@Test
	public void continuousScanReopensTheCameraAfterAnAcceptedTicketAndStopsAtARefusedOne() throws WriterException {
		// The switch is looked up through the decor view; clicking it turns continuous scan on and
		// opens the camera at once.
		Button continuous = scan.getWindow().getDecorView().findViewById(R.id.instantScanSwitch);
		continuous.performClick();
		assertEquals("Dauer Scan Aktiv", ShadowToast.getTextOfLatestToast());
		Intent opened = shadowOf(scan).getNextStartedActivity();

		ActivityController<BarcodeScannerActivity> camera = cameraScreen(opened);
		shadowOf(scan).receiveResult(opened, Activity.RESULT_OK, show(camera.get(), "pt100100000001"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("OK: Ticket wurde eingelassen."));
		// In continuous mode an accepted ticket shows only a toast, no result box.
		assertNull(resultBox());
		camera.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(scannerView(camera.get()), "mCameraWrapper"));
		Intent reopened = shadowOf(scan).getNextStartedActivity();

		shadowOf(scan).receiveResult(reopened, Activity.RESULT_OK, show(cameraScreen(reopened).get(), "pt100100000002"));
		// An already admitted ticket brings the result box back, turns continuous mode off and
		// starts no further camera screen.
		assertTrue(text(resultBox()).startsWith("Bereits eingelassen"));
		assertEquals("Dauer Scan Inaktiv", ShadowToast.getTextOfLatestToast());
		assertFalse(BarcodescanMainActivity.isInstantScan());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}
}
