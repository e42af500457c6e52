/*
 * Copies six required values of a JSON object into public fields, with Timestamp read as long, and
 * returns itself.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Kunden implements FromJSON<Kunden>, Serializable{
	public int Id;

	public int VVKId;

	public long Timestamp;
	public String Nachname;
	public String Vorname;
	public String Strasse;


	@Override
	public Kunden fromJSON(JSONObject obj) throws JSONException {
		// A missing key throws JSONException after the earlier fields have already been set.
		this.Id = obj.getInt("Id");
		this.VVKId = obj.getInt("VVKId");
		this.Timestamp = obj.getLong("Timestamp");
		this.Nachname = obj.getString("Nachname");
		this.Vorname = obj.getString("Vorname");
		this.Strasse = obj.getString("Strasse");
		return this;
	}


}
