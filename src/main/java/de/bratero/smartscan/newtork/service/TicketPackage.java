/*
 * Holds two JSON arrays, contingents and a ticket list, which are set and read separately; each
 * stays null until its setter is called.
 */
package de.bratero.smartscan.newtork.service;

import org.json.JSONArray;

public class TicketPackage {
	private JSONArray contingents;
	private JSONArray ticketList;
	public void setContingents( JSONArray contingents) {
		this.contingents = contingents;
	}
	public void setTicketList(JSONArray ticketList ) {
		this.ticketList = ticketList;
	}
	public JSONArray getContingents() {
		return contingents;
	}
	public JSONArray getTicketList() {
		return ticketList;
	}
}
