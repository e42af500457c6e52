/*
 * Holds one seat location for a ticket. fromJSON fills it from a JSON object, and the getters put
 * "-" in place of missing text. The fields are public, so direct reads skip that substitution.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatzInfo implements FromJSON<PlatzInfo>, Serializable {
    public String Bereich;
    public String PK;
    public String Platz;
    public String Reihe;
    public String Seite;
    public String Unterbereich;
    public long TicketId;



    /**
     * Each text getter returns "-" when its field is null, for example on a new instance before
     * fromJSON has run.
     */
    public String getBereich(){
       return Bereich == null ? "-" : Bereich;
    }
    public String getPK(){
        return PK == null ? "-" : PK;
    }
    public String getPlatz(){
        return Platz == null ? "-" : Platz;
    }
    public String getReihe(){
        return Reihe == null ? "-" : Reihe;
    }
    public String getSeite(){
        return Seite == null ? "-" : Seite;
    }
    public String getUnterbereich(){return Unterbereich == null ? "-" : Unterbereich;
    }
    public long getTicketId(){
        return TicketId;
    }

    /**
     * All seven keys are required: a missing one throws JSONException, and the fields assigned
     * before it are already overwritten.
     */
    @Override
    public PlatzInfo fromJSON(JSONObject jsonObject) throws JSONException {
        Bereich = jsonObject.getString("Bereich");
        PK = jsonObject.getString("PK");
        Platz = jsonObject.getString("Platz");
        Reihe = jsonObject.getString("Reihe");
        Seite = jsonObject.getString("Seite");
        Unterbereich = jsonObject.getString("Unterbereich");
        TicketId = jsonObject.getLong("TicketId");
        return this;
    }
}
