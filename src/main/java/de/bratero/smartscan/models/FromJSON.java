package de.bratero.smartscan.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Interface FromJSON.
 *
 * @param <T>
 *            the generic type
 */
public interface FromJSON<T> {

	/**
	 * From json.
	 *
	 * @param obj
	 *            the obj
	 * @return the t
	 * @throws JSONException
	 *             the jSON exception
	 */
	T fromJSON(JSONObject obj) throws JSONException;
}
