/*
 * Turns the VeranstalterResult array of a JSON response into a list of VeranstalterResult objects,
 * built one per element.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeranstalterListe implements FromJSON<VeranstalterListe>, Serializable {
    public List<VeranstalterResult> VeranstalterResult;

    @Override
    public VeranstalterListe fromJSON(JSONObject jsonObject) throws JSONException {
        JSONArray details = jsonObject.getJSONArray("VeranstalterResult");
        // The capacity is only a sizing hint: an empty array gives 1 and five elements give 5. The
        // list is built only when null, so repeat calls append.
        int cap = details.length() > 0 ? details.length() : 1;
        if (VeranstalterResult == null) {
            VeranstalterResult = new ArrayList<>(cap);
        }
        for (int i = 0; i < details.length(); i++) {
            VeranstalterResult.add(new de.bratero.smartscan.models.VeranstalterResult().fromJSON(details.getJSONObject(i)));
        }
        return this;
    }
}
