/*
 * Copies nine required values from a JSON object into public fields and returns itself. Id,
 * Timestamp and VVKZahlen are read as long, and the counters as int.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Kontingente implements FromJSON<Kontingente>, Serializable{

	public long Id;

	public String Name;

	public int Ausgegeben;

	public int Gedruckte;

	public long Timestamp;

	public long VVKZahlen;

	public int BekannteTickets;

	public int PotentzelleTickets;

	public String TestRegex;

	public Kontingente() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.bratero.smartscan.models.FromJSON#fromJSON(org.json.JSONObject)
	 */
	public Kontingente fromJSON(JSONObject obj) throws JSONException {

		// Keys are read in this order, not in declaration order. If one is missing, the
		// JSONException leaves the fields before it already overwritten.
		this.Ausgegeben = obj.getInt("Ausgegeben");
		this.Gedruckte = obj.getInt("Gedruckte");
		this.BekannteTickets = obj.getInt("BekannteTickets");
		this.Id = obj.getLong("Id");
		this.Name = obj.getString("Name");
		this.PotentzelleTickets = obj.getInt("PotentzelleTickets");
		this.TestRegex = obj.getString("TestRegex");
		this.Timestamp = obj.getLong("Timestamp");
		this.VVKZahlen = obj.getLong("VVKZahlen");

		return this;
	}



}
