/*
 * Reads one VVK entry from JSON into this instance and returns it: an int Id, a long Timestamp,
 * and the Name and Ort strings. Each key must be present.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VVK implements FromJSON<VVK>, Serializable {
    public int Id;
    public long Timestamp;
    public String Name;
    public String Ort;

    @Override
    public VVK fromJSON(JSONObject jsonObject) throws JSONException {
        Id = jsonObject.getInt("Id");
        Timestamp = jsonObject.getLong("Timestamp");
        Name = jsonObject.getString("Name");
        Ort = jsonObject.getString("Ort");
        return this;
    }
}
