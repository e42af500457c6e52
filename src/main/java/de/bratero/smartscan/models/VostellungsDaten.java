/*
 * Holds a VorstellungsName and an int selection value, both replaceable through setters.
 */
package de.bratero.smartscan.models;

import java.io.Serializable;

public class VostellungsDaten implements Serializable {

    public String VorstellungsName;
    private int selectedEvent;


    public VostellungsDaten(String vorstellungsName) {
        VorstellungsName = vorstellungsName;
        // selectedEvent starts at 8 for every new instance until setSelectedEvent replaces it.
        selectedEvent=8;
    }

    public String getVorstellungsName() {
        return VorstellungsName;
    }

    public void setVorstellungsName(String vorstellungsName) {
        VorstellungsName = vorstellungsName;
    }

    /**
     * Returns the stored int, not a boolean.
     */
    public int isSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(int selected) {
        selectedEvent = selected;
    }
}
