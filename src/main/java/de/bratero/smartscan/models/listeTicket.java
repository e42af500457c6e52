/*
 * Parses a response holding a Message plus Rabatte and Tickets arrays, turning each element into a
 * rabatt or tickets object and returning this.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listeTicket implements FromJSON<listeTicket> , Serializable {

    public String Message;
    /**
     * fromJSON does not read ServerTime, so it keeps its default of 0 unless assigned directly.
     */
    public long ServerTime;

    List<rabatt> Rabatte;

    List<tickets> Tickets;

    @Override
    public listeTicket fromJSON(JSONObject jsonObject) throws JSONException {
        // The lists are created only when null, so calling fromJSON again appends entries to them.
        if(Rabatte == null){
            Rabatte = new ArrayList<>();
        }
        if(Tickets == null){
            Tickets = new ArrayList<>();
        }

        Message = jsonObject.getString("Message");

        JSONArray rabb = jsonObject.getJSONArray("Rabatte");
        for (int i = 0; i < rabb.length(); i++){
            Rabatte.add(new rabatt().fromJSON(rabb.getJSONObject(i)));
        }

        JSONArray ticke = jsonObject.getJSONArray("Tickets");
        for(int r = 0; r < ticke.length();r++){
            Tickets.add(new tickets().fromJSON(ticke.getJSONObject(r)));
        }
        return this;
    }
}
