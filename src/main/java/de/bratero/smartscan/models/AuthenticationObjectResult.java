/*
 * Copies six scalar session and id fields and two string arrays from a JSON object, returning
 * itself. Every key is required; the first missing or wrongly typed one throws JSONException and
 * leaves earlier fields already set.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationObjectResult implements FromJSON<AuthenticationObjectResult>, Serializable{
	public int DetailLevel;
	public String Session;
	public int RechteGruppeId;
	public int UserId;
	public int VVKId;
	public int VeranstalterId;


	public String[] Rights;
	public String[] Profiles;



	@Override
	public AuthenticationObjectResult fromJSON(JSONObject obj) throws JSONException {
		this.DetailLevel = obj.getInt("DetailLevel");
		this.Session = obj.getString("Session");
		this.RechteGruppeId = obj.getInt("RechteGruppeId");
		this.UserId = obj.getInt("UserId");
		this.VVKId = obj.getInt("VVKId");
		this.VeranstalterId = obj.getInt("VeranstalterId");
		// Both arrays are rebuilt on every call and replace the previous ones. An empty JSON array
		// gives a zero-length array, never null.
		JSONArray activityArray = obj.getJSONArray("Rights");
		this.Rights = new String[activityArray.length()];
		for (int i = 0;i < activityArray.length();i++) {
			this.Rights[i] = activityArray.getString(i);
		}

		JSONArray profiles = obj.getJSONArray("Profiles");
		this.Profiles = new String[profiles.length()];
		for (int i = 0;i < profiles.length();i++) {
			this.Profiles[i] = profiles.getString(i);
		}

		return this;

	}

}
