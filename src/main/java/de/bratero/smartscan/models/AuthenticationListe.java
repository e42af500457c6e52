/*
 * Fills three nested result objects from the keys UpdateResult, CheckCodeResult and
 * AuthenticationObjectResult of one JSON object. Existing child instances are reused and filled
 * again, and missing ones are created first. A missing key throws JSONException, leaving the
 * children read before it already updated.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AuthenticationListe.
 */

public class AuthenticationListe implements FromJSON<AuthenticationListe>, Serializable {

	public AuthenticationObjectResult AuthenticationObjectResult;

	public UpdateResult UpdateResult;

	public UpdateResult CheckCodeResult;

	public AuthenticationListe() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * de.bratero.smartscan.models.FromJSON#fromJSON(org.json.JSONObject)
	 */
	@Override
	public AuthenticationListe fromJSON(JSONObject obj) throws JSONException {
		if (this.UpdateResult == null) {
			this.UpdateResult = new UpdateResult();
		}
		// CheckCodeResult uses the same UpdateResult type as UpdateResult itself.
		if (this.CheckCodeResult == null) {
			this.CheckCodeResult = new UpdateResult();
		}
		if (this.AuthenticationObjectResult == null) {
			this.AuthenticationObjectResult = new AuthenticationObjectResult();
		}

		// The children are read in this fixed order, so a missing UpdateResult stops the parse
		// before the other two are touched.
		this.UpdateResult.fromJSON(obj.getJSONObject("UpdateResult"));
		this.CheckCodeResult.fromJSON(obj.getJSONObject("CheckCodeResult"));
		this.AuthenticationObjectResult.fromJSON(obj.getJSONObject("AuthenticationObjectResult"));

		return this;
	}

}
