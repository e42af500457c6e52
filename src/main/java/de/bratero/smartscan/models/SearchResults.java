/*
 * Serializable holder for one search hit: Barcode, VorstellungsId, Status and Time strings, each
 * reached through its own setter and getter.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

public class SearchResults implements Serializable {
    /**
     * All four fields start as empty strings, so a getter returns "" and not null until its setter
     * runs.
     */
    private String Barcode = "";
    private String VorstellungsId = "";
    private String Status = "";
    private String Time = "";

    public void setTime(String time) {
        Time = time;
    }

    public String getTime() {
        return Time;
    }

    public void setBarcode(String barcode) {
        Barcode = barcode;
    }

    public String getBarcode() {
        return Barcode;
    }

    public void setVorstellungsId(String vorstellungsId) {
        VorstellungsId = vorstellungsId;
    }

    public String getVorstellungsId() {
        return VorstellungsId;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getStatus(){return Status;}

}
