/*
 * fromJSON copies five required keys into the public fields of one Vorstellung detail record and
 * returns this. It throws JSONException if any key is missing.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VorstellungenDetailResult implements FromJSON<VorstellungenDetailResult>, Serializable {
    public long Beginn;
    public String Ort;
    public String Spielstaette;
    public String Vorstellung;
    public int VorstellungsId;

    /**
     * Fields are assigned in order, so a missing key leaves the earlier fields already updated.
     */
    @Override
    public VorstellungenDetailResult fromJSON(JSONObject jsonObject) throws JSONException {
        Beginn = jsonObject.getLong("Beginn");
        Ort = jsonObject.getString("Ort");
        Spielstaette = jsonObject.getString("Spielstaette");
        Vorstellung = jsonObject.getString("Vorstellung");
        VorstellungsId = jsonObject.getInt("VorstellungsId");
        return this;
    }
}
