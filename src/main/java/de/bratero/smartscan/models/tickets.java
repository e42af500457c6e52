/*
 * Parses one ticket record from JSON, copying each required key into a public field and handing
 * the nested PlatzInfo object to its own parser. fromJSON returns this, so it can be chained after
 * new tickets().
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class tickets implements FromJSON<tickets> , Serializable {
    public String Abo = "";
    public String AnnullierungsGrund = "";
    public int AuftragsId;
    public int AusgelassenVonId;
    public int EingelassenVonId;
    public int Gedruckt;
    public long GedrucktVonId;
    public int LieferkundeId;
    public int MitarbeiterId;
    public String Barcode = "";
    public long ServerTime;
    public int RabattId;
    public long Status;
    public long Timestamp;
    public String ZahlungsArt;
    public long ZahlungsArtId;
    public long RohlingNr;
    public String EingelassenTime, AusgelassenTime;
    /**
     * fromJSON does not read KontingentId or KontingentName, so they keep 0 and "FremdSystem"
     * unless set directly.
     */
    public long KontingentId = 0;
    public String KontingentName = "FremdSystem";
    /**
     * The field shares its class's name. In expressions the field wins, so PlatzInfo.fromJSON
     * below calls the instance method on this field.
     */
    public PlatzInfo PlatzInfo;


    @Override
    public tickets fromJSON(JSONObject jsonObject) throws JSONException {
        // Generate new platz info object
        if( PlatzInfo == null ) {
            PlatzInfo = new PlatzInfo();
        }

        Abo = jsonObject.getString("Abo");
        AnnullierungsGrund = jsonObject.getString("AnnullierungsGrund");
        AuftragsId = jsonObject.getInt("AuftragsId");
        AusgelassenVonId = jsonObject.getInt("AusgelassenVonId");
        EingelassenVonId = jsonObject.getInt("EingelassenVonId");
        Gedruckt = jsonObject.getInt("Gedruckt");
        GedrucktVonId = jsonObject.getLong("GedrucktVonId");
        LieferkundeId = jsonObject.getInt("LieferkundeId");
        MitarbeiterId = jsonObject.getInt("MitarbeiterId");
        Barcode = jsonObject.getString("Barcode");
        ServerTime = jsonObject.getLong("ServerTime");
        RabattId = jsonObject.getInt("RabattId");
        Status = jsonObject.getLong("Status");
        Timestamp = jsonObject.getLong("Timestamp");
        ZahlungsArt = jsonObject.getString("ZahlungsArt");
        ZahlungsArtId = jsonObject.getLong("ZahlungsArtId");
        RohlingNr = jsonObject.getLong("RohlingNr");
        // The existing PlatzInfo is refilled in place before the two time strings are read, so a
        // failure here leaves EingelassenTime and AusgelassenTime unchanged.
        PlatzInfo.fromJSON(jsonObject.getJSONObject("PlatzInfo"));
        EingelassenTime = jsonObject.getString("EingelassenTime");
        AusgelassenTime = jsonObject.getString("AusgelassenTime");

        return this;
    }
}
