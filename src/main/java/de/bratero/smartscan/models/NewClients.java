package de.bratero.smartscan.models;

import de.bratero.smartscan.adapter.ClientAdapter;

import java.lang.ref.WeakReference;

/**
 * Holds one client and moves it between the online and offline adapter lists when its status
 * changes.
 */
public class NewClients {
    private String ClientName;
    private int KundenId;
    private long LastSeen;
    private boolean OnlineStatus;
    private String Comment = "";
    /**
     * Held weakly so a client does not keep its adapters alive; once either is collected,
     * setOnlineStatus does nothing.
     */
    private WeakReference<ClientAdapter> onlineAdapter, offlineAdapter;
    private boolean first = true;

    public void setOfflineAdapter(ClientAdapter offlineAdapter) {
        this.offlineAdapter = new WeakReference<>(offlineAdapter);
    }

    public void setOnlineAdapter(ClientAdapter onlineAdapter) {
        this.onlineAdapter = new WeakReference<>(onlineAdapter);
    }

    public void setLastSeen(long lastSeen) {
        LastSeen = lastSeen;
    }

    public long getLastSeen() {
        return LastSeen;
    }

    public void setKundenId(int kundenId) {
        KundenId = kundenId;
    }

    public int getKundenId() {
        return KundenId;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public String getClientName() {
        return ClientName;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        // Both setOnlineAdapter and setOfflineAdapter must have been called before this.
        if( offlineAdapter.get() == null || onlineAdapter.get() == null){
            // One of the adapters is no longer available
            return;
        }
        // Skip if this is not the first call and there would be no change
        if( !first && onlineStatus == getOnlineStatus() ){
            return;
        }
        // The first call always moves the client, even if the status equals the default false, so
        // it ends up in one list.
        first = false;
        if( !onlineStatus ){
            // Client should go offline, so remove it from online and add it to offline list
            onlineAdapter.get().remove(this);
            offlineAdapter.get().add(this);
        }else{
            // Client should go online so remove it from offline and add it to online list
            offlineAdapter.get().remove(this);
            onlineAdapter.get().add(this);
        }
        // Stored only after the lists are updated, so an early return leaves the status unchanged.
        OnlineStatus = onlineStatus;
    }

    public boolean getOnlineStatus() {
        return OnlineStatus;
    }
}
