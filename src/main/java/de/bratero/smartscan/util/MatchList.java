package de.bratero.smartscan.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Sammelt Codes gleicher Länge und leitet daraus ein Muster ab,
 * gegen das gescannte Codes geprüft werden
 */
public class MatchList {

	private static final String TAG = MatchList.class.getSimpleName();
	private final Object codeListMonitor = new Object(); 
	private ArrayList<String> codeList;
	private char placeHolder;
	private char emptySpace;
	private String pattern;
	private boolean hasPattern;
	
	public MatchList() {
		codeList = new ArrayList<String>();
		placeHolder = '.';
		emptySpace = ' ';
		pattern = "";
		hasPattern = false;
	}
	
	/**
	 * Fügt den Code der Liste hinzu, sofern er die gleiche Länge
	 * wie die bereits gespeicherten Codes hat
	 * 
	 * @param code
	 * 
	 * @return true if the code was added
	 */
	public boolean put(String code) {
		// The first stored code fixes the length. Later codes of another length are rejected.
		synchronized (codeListMonitor) {
			if (!codeList.isEmpty()) {
				if (codeList.get(0).length() != code.length()) {
					return false;
				}
			}
			codeList.add(code);
			return true;
		}
	}
	
	/**
	 * gibt die anzahl der gespeicherten 
	 * einträge zurück
	 * 
	 * @return int the amount of elements
	 */
	
	public int countElements(){
		return codeList.size();
	}
	
	/**
	 * Compares the length of every pair. Codes added through put() always pass, since put()
	 * rejects other lengths.
	 */
	public boolean isConsistent() {
		synchronized (codeListMonitor) {
			for (int i = 0; i < codeList.size(); i++) {
				String code = codeList.get(i);
				for (int j = 0; j < codeList.size(); j++) {
					if (j != i) {
						String compCode = codeList.get(j);
						if (code.length() != compCode.length()) {
							return false;
						}
					}
				}
			}
			return true;
		} // monitor
	}
	
	public boolean hasPattern(){
		return hasPattern;
	}
	
	/**
	 * True when every position differed between the codes, and also for an empty pattern.
	 */
	public boolean patternIsWildCard(){
		for(int i = 0; i < pattern.length();i++){
			if(pattern.charAt(i) != placeHolder){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * vergleicht die liste mit den gescannten Code's und 
	 * fertig mit den übereinstimmenden char's ein muster
	 * 
	 * @return String the pattern with placeholders on differing chars
	 */
	
	public String createPattern() {
		// Keeps a character where all codes agree and uses '.' where any differs. Example: "AB12"
		// and "AC12" give "A.12".
		synchronized (codeListMonitor) {
			if (codeList.isEmpty()) {
				return "";
			}
			StringBuilder mergeString = new StringBuilder();
			// Spaces mark positions not yet filled from a code.
			for (int i = 0; i < codeList.get(0).length(); i++) {
				mergeString.append(emptySpace);
			}
			for (int i = 0; i < mergeString.length(); i++) {
				for (int k = 0; k < codeList.size(); k++) {
					// Once a position is '.', later codes cannot change it.
					if (mergeString.charAt(i) != placeHolder) {
						if (mergeString.charAt(i) == emptySpace) {
							mergeString.setCharAt(i, codeList.get(k).charAt(i));
						} else if (mergeString.charAt(i) != codeList.get(k)
								.charAt(i)) {
							mergeString.setCharAt(i, placeHolder);
						}
					}
				}
			}
			pattern = mergeString.toString();
			// The pattern is cached. Later put() calls do not change it until createPattern() runs
			// again.
			hasPattern = true;
			Log.d(TAG, "pattern is :" + pattern);
			return pattern;
		}
	}
	
	public String getPattern(){
		return pattern;
	}
	
	/**
	 * overgibt den string der gescannt wurde und vergleicht
	 * ihn mit dem erstelltem muster
	 * 
	 * @param code der gescannte String
	 * @return boolean true wenn der code dem muster entspricht anders false
	 */
	public  boolean matches(String code){
		// The pattern is built on first use. With no codes it is "", and only "" matches.
		if (!hasPattern) {
			createPattern();
		}
		synchronized (codeListMonitor) {
			if(pattern.length() != code.length()){
				return false;
			}
			// The pattern is used as a regex, so besides '.', any code character with regex
			// meaning, such as '+' or '(', acts as regex syntax.
			if (!Pattern.matches(pattern, code)){
				return false;
			}
			Log.d(TAG, "code matches pattern :"+code+"///"+pattern);
			return true;
		} // monitor
	}
}
