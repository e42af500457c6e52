package de.bratero.smartscan.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class EventsListe.
 */
public class EventsListe implements FromJSON<EventsListe>, Serializable {

	public List<VorstellungenDetailResult> VorstellungenDetailResult;

	/**
	 * Instantiates a new events liste.
	 */
	public EventsListe() {

	}

	/**
	 * From json.
	 *
	 * @param obj
	 *            the obj
	 * @return the events liste
	 * @throws JSONException
	 *             the jSON exception
	 */
	public EventsListe fromJSON(JSONObject obj) throws JSONException {

		// The JSON key is VorstellungenDetailV2Result, although the field is named without V2.
		JSONArray events = obj.getJSONArray("VorstellungenDetailV2Result");

		if (VorstellungenDetailResult == null) {
			VorstellungenDetailResult = new ArrayList<VorstellungenDetailResult>();
		}

		// Entries are appended to the existing list, so calling fromJSON twice adds the events
		// twice.
		for (int i = 0; i < events.length(); i++) {

			VorstellungenDetailResult.add(new VorstellungenDetailResult().fromJSON(events
					.getJSONObject(i)));
		}

		return this;
	}
}
