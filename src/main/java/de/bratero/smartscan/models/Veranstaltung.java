/*
 * Reads the required Name string from JSON into a private field and returns this instance for
 * chaining.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Veranstaltung implements FromJSON<Veranstaltung>, Serializable {


    private String Name;


    @Override
    public Veranstaltung fromJSON(JSONObject jsonObject) throws JSONException {
        Name = jsonObject.getString("Name");
        return this;
    }
}
