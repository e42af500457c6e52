/*
 * Creates new barcode strings and searches the local Ticket table for an existing barcode. One
 * lookup takes rows whose Status is odd, the other takes rows with even Status and a non-zero
 * AusgelassenVonId. Each lookup returns the first returned row whose Barcode contains a UUID-like
 * run of the form 4-4-4-12 characters. Exceptions are logged and lead to a null result.
 */
package de.bratero.smartscan.helper;

import android.content.Context;
import android.database.Cursor;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.util.Common;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides Methods to Generate Barcodes and look up existing ones
 * 
 */
public class BCGenFremdsystemOhneBarcode {
	private final static String TAG = "BCGenFremdsystemOhneBarcode";

	/**
	 * The parts are joined with no separator. With einlassen 1 and user id 42 the result is "142"
	 * followed by the 36-character random UUID text.
	 */
	public static String setNewBarcode(int einlassen) {
		String strErgbnis = null;

		int LokalBenutzerId = GlobalApp.BenutzerId;
		UUID randomUUID = UUID.randomUUID();

		try {
			strErgbnis = einlassen + "" + LokalBenutzerId + "" + randomUUID;

		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
		return strErgbnis;

	}

	public static String getVorhandeBarcodeEingelassen(Context context) {
		Cursor lokalCursor = null;
		try {
			lokalCursor = GlobalApp.getDatabase(context).rawQuery(
					"SELECT Barcode,Status FROM Ticket WHERE ((Status >> 0)% 2) = 1", null);
			// If Barcode is missing the index is -1, getString throws, and the catch returns null.
			int iS = lokalCursor.getColumnIndex("Barcode");
			while (lokalCursor.moveToNext()) {
				// find() also accepts the pattern anywhere inside a longer barcode, such as the
				// trailing four groups of a UUID. Without ORDER BY, "first" means whatever order
				// SQLite returns.
				Pattern pattern = Pattern
						.compile("[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{12}");
				Matcher matcher = pattern.matcher(lokalCursor.getString(iS));
				boolean matchFound = matcher.find();
				if (matchFound) {
					// Returning from inside try still runs the finally block, which closes the
					// cursor.
					return lokalCursor.getString(iS);
				}

			}
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		} finally {
			if (lokalCursor != null) {
				lokalCursor.close();
			}
		}
		return null;

	}

	public static String getVorhandeBarcodeAuslassen(Context context) {
		Cursor lokalCursor = null;
		try {
			lokalCursor = GlobalApp.getDatabase(context).rawQuery(
					"SELECT Barcode,Status  FROM Ticket WHERE  ((Status >> 0)%2) = 0 AND "
							+ "AusgelassenVonId != 0 ", null);
			int iS = lokalCursor.getColumnIndex("Barcode");
			while (lokalCursor.moveToNext()) {
				Pattern pattern = Pattern
						.compile("[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{4}-[A-Z,a-z,0-9]{12}");
				Matcher matcher = pattern.matcher(lokalCursor.getString(iS));
				boolean matchFound = matcher.find();
				if (matchFound) {
					return lokalCursor.getString(iS);
				}

			}
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		} finally {
			if (lokalCursor != null) {
				lokalCursor.close();
			}
		}
		return null;

	}

}
