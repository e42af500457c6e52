/*
 * Parses a full update response into lists of rabatt, DatabaseClient, Kunden, Kontingente, VVK and
 * tickets entries, plus a few scalar values. fromJSON hands each array element to the matching
 * type's own fromJSON, reads the scalars last, and returns this for chaining.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResult implements FromJSON<UpdateResult>, Serializable {
    public List<rabatt> Rabatte;
    public List<DatabaseClient> Clients;
    public List<Kunden> Kunden;
    public List<Kontingente> Kontingente;
    public List<VVK> VVK;
    public String Message;
    public long ServerTime;
    public List<tickets> Tickets;
    public int Kapazitaet;
    public int TotalBarcodes;
    /**
     * Boxed, so it stays null until fromJSON assigns it, and unboxing it before then throws
     * NullPointerException.
     */
    public Boolean IsPrintAtHome;

    @Override
    public UpdateResult fromJSON(JSONObject jsonObject) throws JSONException {
        // Lists are created only when null, so a second fromJSON call on the same instance appends
        // to the earlier entries instead of replacing them.
        if (Rabatte == null) {
            Rabatte = new ArrayList<>();
        }
        if (Clients == null) {
            Clients = new ArrayList<>();
        }
        if (Tickets == null) {
            Tickets = new ArrayList<>();
        }
        if (Kunden == null) {
            Kunden = new ArrayList<>();
        }
        if (VVK == null) {
            VVK = new ArrayList<>();
        }
        if (Kontingente == null) {
            Kontingente = new ArrayList<>();
        }

        JSONArray rabette = jsonObject.getJSONArray("Rabatte");
        for (int i = 0; i < rabette.length(); i++) {
            Rabatte.add(new rabatt().fromJSON(rabette.getJSONObject(i)));
        }

        JSONArray clients = jsonObject.getJSONArray("Clients");
        for (int i = 0; i < clients.length(); i++) {
            Clients.add(new DatabaseClient().fromJSON(clients.getJSONObject(i)));
        }

        // The local array named tickets shadows the class name in expressions: new tickets() still
        // names the type, while tickets.getJSONObject(i) reads the array.
        JSONArray tickets = jsonObject.getJSONArray("Tickets");
        for (int i = 0; i < tickets.length(); i++) {
            Tickets.add(new tickets().fromJSON(tickets.getJSONObject(i)));
        }
        JSONArray kunden = jsonObject.getJSONArray("Kunden");
        for (int i = 0; i < kunden.length(); i++) {
            Kunden.add(new Kunden().fromJSON(kunden.getJSONObject(i)));
        }

        JSONArray vvk = jsonObject.getJSONArray("VVK");
        for (int i = 0; i < vvk.length(); i++) {
            VVK.add(new VVK().fromJSON(vvk.getJSONObject(i)));
        }

        JSONArray kontingente = jsonObject.getJSONArray("Kontingente");
        for (int i = 0; i < kontingente.length(); i++) {
            Kontingente.add(new Kontingente().fromJSON(kontingente.getJSONObject(i)));
        }

        // The scalars are read after every array, so if one of these keys is missing, the
        // JSONException comes after the lists are already filled.
        Kapazitaet = jsonObject.getInt("Kapazitaet");
        TotalBarcodes = jsonObject.getInt("TotalBarcodes");
        Message = jsonObject.getString("Message");
        IsPrintAtHome = jsonObject.getBoolean("IsPrintAtHome");
        ServerTime = jsonObject.getLong("ServerTime");

        return this;
    }
}
