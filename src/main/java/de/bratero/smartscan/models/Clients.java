package de.bratero.smartscan.models;

import java.io.Serializable;

/**
 * Plain holder filled through setters, with no JSON parsing. LastSeen is a long here, while
 * DatabaseClient keeps it as a String.
 */
public class Clients implements Serializable {
	private int KundenId;
	private String ClientName;
	private long LastSeen;
	private int OnlineStatus;

	/**
	 * @param lastSeen the lastSeen to set
	 */
	public void setLastSeen(long lastSeen) {
		LastSeen = lastSeen;
	}

	/**
	 * @return the lastSeen
	 */
	public long getLastSeen() {
		return LastSeen;
	}

	/**
	 * @param kundenId the kundenId to set
	 */
	public void setKundenId(int kundenId) {
		KundenId = kundenId;
	}

	/**
	 * @return the kundenId
	 */
	public int getKundenId() {
		return KundenId;
	}

	/**
	 * @param clientName the clientName to set
	 */
	public void setClientName(String clientName) {
		ClientName = clientName;
	}

	/**
	 * @return the clientName
	 */
	public String getClientName() {
		return ClientName;
	}

	/**
	 * @return the onlineStatus
	 */
	public int getOnlineStatus() {
		return OnlineStatus;
	}

	/**
	 * @param onlineStatus the onlineStatus to set
	 */
	public void setOnlineStatus(int onlineStatus) {
		OnlineStatus = onlineStatus;
	}

}
