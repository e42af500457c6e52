/*
 * Full-screen camera scanner that hands the first decoded barcode back to its caller as an
 * activity result. Flash, auto focus, format indices and camera id come from the saved bundle on
 * recreation, or otherwise from the shared BarcodescanMainActivity.barcodeScannerState. onDestroy
 * writes them back there, so the next launch starts with the same settings. The options menu
 * toggles flash and focus on the running view. onResume starts the camera with the stored id, and
 * onPause stops it unless instant scan is on.
 */
package de.bratero.smartscan.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.zxing.Result;

import de.bratero.smartscan.R;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.models.BarcodeScannerState;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
	private static final String FLASH_STATE = "FLASH_STATE";
	private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
	private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
	private static final String CAMERA_ID = "CAMERA_ID";
	private ZXingScannerView mScannerView;
	private boolean mFlash;
	private boolean mAutoFocus;
	private ArrayList<Integer> mSelectedIndices;
	/**
	 * When no camera was chosen, -1 is passed to startCamera as is.
	 */
	private int mCameraId = -1;
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// On recreation the settings come from the bundle filled in onSaveInstanceState, with the
		// same defaults as the other branch: flash off, focus on, camera -1. This branch sets no
		// content view; if the bundle yields no scanner view, onResume builds and shows one.
		if (state != null) {
			this.mFlash = state.getBoolean(FLASH_STATE, false);
			this.mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true);
			this.mSelectedIndices = state.getIntegerArrayList(SELECTED_FORMATS);
			this.mCameraId = state.getInt(CAMERA_ID, -1);
			this.mScannerView = (ZXingScannerView) state.get("scannerView");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// With neither saved state nor shared state, fixed defaults are used; otherwise the
			// shared object's values are copied into the fields.
			BarcodeScannerState barcodeScannerState = BarcodescanMainActivity.barcodeScannerState;
			if (barcodeScannerState == null){
				this.mFlash = false;
				this.mAutoFocus = true;
				this.mSelectedIndices = null;
				this.mCameraId = -1;
			}else{
				this.mFlash = barcodeScannerState.getFlashState();
				this.mAutoFocus = barcodeScannerState.getAutoFocusState();
				this.mSelectedIndices = barcodeScannerState.getSelectedFormats();
				this.mCameraId = barcodeScannerState.getCameraId();	
			}
			this.mScannerView = new ZXingScannerView(this);
			setContentView(this.mScannerView);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_barcodescanner, menu);
		// The flash and focus items are added in code so their titles show the current state of
		// the fields, which a recreated activity took from the bundle.
		if (this.mFlash) {
			menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
		} else {
			menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
		}
		if (this.mAutoFocus) {
			menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
		} else {
			menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_auto_focus:
				// Each toggle flips the field, retitles the item to the new state and applies it
				// to the running view. The field is what onResume, onSaveInstanceState and
				// onDestroy carry forward.
				this.mAutoFocus = !this.mAutoFocus;
				if (this.mAutoFocus) {
					item.setTitle(R.string.auto_focus_on);
				} else {
					item.setTitle(R.string.auto_focus_off);
				}
				this.mScannerView.setAutoFocus(this.mAutoFocus);
				return true;
			case R.id.menu_flash:
				this.mFlash = !this.mFlash;
				if (this.mFlash) {
					item.setTitle(R.string.flash_on);
				} else {
					item.setTitle(R.string.flash_off);
				}
				this.mScannerView.setFlash(this.mFlash);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.mScannerView == null){
			this.mScannerView = new ZXingScannerView(this);
			setContentView(this.mScannerView);
		}
		this.mScannerView.setResultHandler(this);
		// The camera is reopened on every resume; one still running from a pause with instant scan
		// on is released first. Flash and focus are then pushed again from the fields, so the
		// user's last toggles hold.
		this.mScannerView.stopCamera();
		this.mScannerView.startCamera(this.mCameraId);
		this.mScannerView.setFlash(this.mFlash);
		this.mScannerView.setAutoFocus(this.mAutoFocus);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// With instant scan on, the camera keeps running through the pause; the next onResume or
		// onDestroy stops it.
		if (!BarcodescanMainActivity.isInstantScan())
			this.mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		try {
			MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();						
					}
				});
				mp.start();
			}
		} catch (Exception e) {
		}
		
		Intent intent = new Intent(BarcodeScannerActivity.this,BarcodeScannerActivity.class);
		intent.putExtra("SCAN_RESULT", rawResult.getText());
		intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(FLASH_STATE, this.mFlash);
		state.putBoolean(AUTO_FOCUS_STATE, this.mAutoFocus);
		state.putIntegerArrayList(SELECTED_FORMATS, this.mSelectedIndices);
		state.putInt(CAMERA_ID, this.mCameraId);
	}

	@Override
	protected void onDestroy() {
		// A camera left running by a pause with instant scan on is released here.
		if (this.mScannerView != null)
			this.mScannerView.stopCamera();
		// Writing to the shared state makes this run's toggles the starting values of the next
		// launch that has no saved state.
		BarcodescanMainActivity.barcodeScannerState.setFlashState(mFlash);
		BarcodescanMainActivity.barcodeScannerState.setAutoFocusState(mAutoFocus);
		BarcodescanMainActivity.barcodeScannerState.setSelectedFormats(this.mSelectedIndices);
		BarcodescanMainActivity.barcodeScannerState.setCameraId(mCameraId);
		super.onDestroy();
	}
}
