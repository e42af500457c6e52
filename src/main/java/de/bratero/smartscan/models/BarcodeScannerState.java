package de.bratero.smartscan.models;

import java.util.ArrayList;

/**
 * The Class BarcodeScannerState.
 */
public class BarcodeScannerState {

	/**
	 * Flash starts off and autofocus starts on.
	 */
	private boolean mFlashState = false;
	private boolean mAutoFocusState = true;
	/**
	 * null means no format selection has been made. The getter returns this same list, so a
	 * caller's changes to it change the state.
	 */
	private ArrayList<Integer> mSelectedFormats = null;
	/**
	 * -1 means no camera has been chosen yet.
	 */
	private int mCameraId = -1;

	/**
	 * Gets the flash state.
	 *
	 * @return the flash state
	 */
	public boolean getFlashState() {

		return mFlashState;
	}

	/**
	 * Sets the flash state.
	 *
	 * @param mFlashState
	 *            the new flash state
	 */
	public void setFlashState(boolean mFlashState) {

		this.mFlashState = mFlashState;
	}

	/**
	 * Gets the auto focus state.
	 *
	 * @return the auto focus state
	 */
	public boolean getAutoFocusState() {

		return mAutoFocusState;
	}

	/**
	 * Sets the auto focus state.
	 *
	 * @param mAutoFocusState
	 *            the new auto focus state
	 */
	public void setAutoFocusState(boolean mAutoFocusState) {

		this.mAutoFocusState = mAutoFocusState;
	}

	/**
	 * Gets the selected formats.
	 *
	 * @return the selected formats
	 */
	public ArrayList<Integer> getSelectedFormats() {

		return mSelectedFormats;
	}

	/**
	 * Sets the selected formats.
	 *
	 * @param mSelectedFormats
	 *            the new selected formats
	 */
	public void setSelectedFormats(ArrayList<Integer> mSelectedFormats) {

		this.mSelectedFormats = mSelectedFormats;
	}

	/**
	 * Gets the camera id.
	 *
	 * @return the camera id
	 */
	public int getCameraId() {

		return mCameraId;
	}

	/**
	 * Sets the camera id.
	 *
	 * @param mCameraId
	 *            the new camera id
	 */
	public void setCameraId(int mCameraId) {

		this.mCameraId = mCameraId;
	}

}
