package de.bratero.smartscan.util;

/**
 * Optional sound and vibration for a scan result. 0 means none for either, so 0 cannot serve as a
 * real resource id or duration.
 */
public class ScanResultExtra {
	private int audioResource = 0;
	private long vibrationTime = 0;
	
	/**
	 * Gibt den R.resource Identifikator zurück
	 * @return der Resource identifikator für den Ton
	 * */
	public int getAudioResource() {
		return audioResource;
	}
	/**
	 * Setzt den Resource Identifikator für den Ton
	 * 
	 * @param audioResource R.raw Ressource Objekt
	 * @return this für mehrfaches setzen settings
	 */
	public ScanResultExtra setAudioResource(int audioResource) {
		this.audioResource = audioResource;
		// Returning this allows chaining, e.g. new
		// ScanResultExtra().setAudioResource(id).setVibrationTime(200).
		return this;
	}
	/**
	 * Gibt die Zeit zurück um wie lange vibriert werden soll
	 * @return long vibrationTime
	 */
    public long getVibrationTime() {
		return vibrationTime;
	}
    /**
     * Setzt die Zeit um wie lange vibriert werden soll
     * @param vibrationTime
     * @return this für mehrfaches seteen in einem ScanResult
     */
	public ScanResultExtra setVibrationTime(long vibrationTime) {
		this.vibrationTime = vibrationTime;
		return this;
	}
	/**
	 * @return ist dieser ScanResultExtra eine Vibration
	 */
	public boolean hasVibriationTime() {
		return vibrationTime != 0;
	}
	/**
	 * 
	 * @return ist dieser ScanResultExtra ein Ton
	 */
	public boolean hasAudioData() {
		return audioResource != 0;
	}
}
