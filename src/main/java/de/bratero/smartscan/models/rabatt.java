/*
 * Reads one rabatt entry from JSON into this instance, its Rabatt text and int Id, and returns it
 * for chaining.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class rabatt implements FromJSON<rabatt>, Serializable {
    public String Rabatt;
    public int Id;

    @Override
    public rabatt fromJSON(JSONObject jsonObject) throws JSONException
    {
        Rabatt = jsonObject.getString("Rabatt");
        Id = jsonObject.getInt("Id");

        return this;
    }

}
