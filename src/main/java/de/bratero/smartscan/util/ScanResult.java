/*
 * Carries the outcome of one scan: a result code, message text, the barcode, a details flag, an
 * optional ScanResultExtra with sound or vibration, and whether it has been shown. Views take
 * their background and text colour from the result code. Only RESULT_OK, RESULT_WARNING,
 * RESULT_ERROR and RESULT_LETOUT change anything; any other code leaves the view as it is.
 */
package de.bratero.smartscan.util;

import android.view.View;
import android.widget.TextView;

import de.bratero.smartscan.R;

public class ScanResult {
	/**
	 * Consecutive codes from 0 to 7, each one higher than the one before.
	 */
	public static final int RESULT_OK = 0,
							RESULT_ERROR = RESULT_OK + 1,
							RESULT_WARNING = RESULT_ERROR + 1,
							RESULT_OVERWRITE_LETIN = RESULT_WARNING + 1,
							RESULT_OVERWRITE_LETOUT = RESULT_OVERWRITE_LETIN + 1,
							RESULT_IS_FOREIGNSYSTEM = RESULT_OVERWRITE_LETOUT + 1,
							RESULT_UNPAYED_PAH = RESULT_IS_FOREIGNSYSTEM + 1,
							RESULT_LETOUT = RESULT_UNPAYED_PAH + 1;
	String zeilenUmbruch = System.getProperty( "line.separator" );
	
	/**
	 * The only constructor overwrites this default with its argument.
	 */
	private int result = RESULT_WARNING;
	private ScanResultExtra extra;
	private String text,
			barcode;
	private boolean details, shown;
	
	public ScanResult( int result, String text, boolean details, String barcode) {
		super();
		this.result = result;
		this.text = text;
		this.details = details;
		this.barcode = barcode;
	}
	
	public boolean hasDetails() {
		return details;
	}
	
	public String getText() {
		// Adds the barcode on its own line, trimmed and upper-cased: " ab12 " shows as "AB12". The
		// barcode must not be null here.
		return text + zeilenUmbruch + barcode.trim().toUpperCase();
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public int getResult() {
		return result;
	}
	
	public boolean hasError() {
		return result == RESULT_ERROR;
	}
	
	public boolean hasWarning() {
		return result == RESULT_WARNING;
	}
	
	public boolean isOK() {
		return result == RESULT_OK;
	}
	
	public boolean wasLetout() {
		return result == RESULT_LETOUT;
	}
	
	public void applyResultSpecificBackgroundTo( View to ) {
		// RESULT_OVERWRITE_LETIN, RESULT_OVERWRITE_LETOUT, RESULT_IS_FOREIGNSYSTEM and
		// RESULT_UNPAYED_PAH match no case, so the view keeps its current background.
		switch( result ) {
		case ScanResult.RESULT_OK:
			to.setBackground( to.getResources().getDrawable( R.drawable.signal_ok ) );
			break;
		case ScanResult.RESULT_WARNING:
			to.setBackground( to.getResources().getDrawable( R.drawable.signal_warning ) );
			break;
		case ScanResult.RESULT_ERROR:
			to.setBackground( to.getResources().getDrawable( R.drawable.signal_error ) );
			break;
		case ScanResult.RESULT_LETOUT:
			to.setBackground( to.getResources().getDrawable( R.drawable.signal_letout ) );
			break;
		}
	}
	
	public ScanResultExtra getExtra() {
		return extra;
	}
	
	public boolean hasExtra() {
		return extra != null;
	}
	
	public void setExtra( ScanResultExtra extra) {
		this.extra = extra;
	}
	
	/**
	 * Kann einem ScanResult zugeordnet werden um die Anzeige zu markieren
	 * das das ScanResult bereits Ab / Ausgelesen wurde
	 */
	public void shown() {
		shown = true;
	}
	
	public void unshown() {
		shown = false;
	}
	
	public boolean wasShown() {
		return shown;
	}
	
	public void applyResultSpecificTextColorTo(TextView textView ) {
		// Uses the same four codes as the background switch, so the text colour matches the
		// background.
		switch( result ) {
		case ScanResult.RESULT_OK:
			textView.setTextColor( textView.getResources().getColor( R.color.signal_ok_text ) );
			break;
		case ScanResult.RESULT_WARNING:
			textView.setTextColor( textView.getResources().getColor( R.color.signal_warning_text ) );
			break;
		case ScanResult.RESULT_ERROR:
			textView.setTextColor( textView.getResources().getColor( R.color.signal_error_text ) );
			break;
		case ScanResult.RESULT_LETOUT:
			textView.setTextColor( textView.getResources().getColor( R.color.signal_letout_text ) );
			break;
		}
		
	}
}
