/*
 * Holds a log tag and a package-level static MainUrl string.
 */
package de.bratero.smartscan.util;

public final class BarcodeCheck {
	private static final String TAG = "BarcodeCheck";
	static String MainUrl;
	
}
