package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DatabaseClient.
 */
public class DatabaseClient implements FromJSON<DatabaseClient>, Serializable {

	/**
	 * Instantiates a new database client.
	 */
	public DatabaseClient() {

		super();
	}

	/** The last seen. */
	public String LastSeen;

	/** The user id. */
	public int UserId;

	/**
	 * From json.
	 *
	 * @param obj
	 *            the obj
	 * @return the database client
	 * @throws JSONException
	 *             the jSON exception
	 */
	public DatabaseClient fromJSON(JSONObject obj) throws JSONException {

		// Both keys are required. LastSeen is kept as the raw string and is not parsed.
		this.LastSeen = obj.getString("LastSeen");
		this.UserId = obj.getInt("UserId");

		return this;
	}

}
