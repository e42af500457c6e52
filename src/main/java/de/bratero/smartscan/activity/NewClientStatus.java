/*
 * Shows which users are active on the currently chosen plays, split into an online list and an
 * offline list. updateClientsList reads the Clients rows for those plays, removes duplicate users,
 * looks up their names in Kunden, and marks a user online if they were seen within the last three
 * minutes. While the screen is visible, a ClientUpdater thread triggers this refresh about once a
 * second on the thread that created it, so it can change the adapters directly.
 */
package de.bratero.smartscan.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import de.bratero.smartscan.CachedPlay;
import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.adapter.ClientAdapter;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.models.NewClients;
import de.bratero.smartscan.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewClientStatus extends BaseActivity {
    private static final String TAG = NewClientStatus.class.getSimpleName();
    private static final String CLIENT_LIST = "CLIENT_LIST";
    /**
     * Initial capacity only; the adapters' lists still grow as needed.
     */
    private static final int listBuffer = 10;
    private SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    private ClientAdapter onlineAdapter;
    private ClientAdapter offlineAdapter;
    private ListView onlineClients;
    private ListView offlineClients;
    private Thread updateThread;
    private ClientUpdater updater;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newclientlistview);
        ActivityRegistry.register(this);
        onlineClients = (ListView) findViewById(R.id.online_list);
        offlineClients = (ListView) findViewById(R.id.offline_list);

        onlineAdapter = new ClientAdapter(this, R.drawable.client_online, new ArrayList(listBuffer));
        offlineAdapter = new ClientAdapter(this, R.drawable.client_offline, new ArrayList(listBuffer));

        onlineClients.setAdapter(onlineAdapter);
        offlineClients.setAdapter(offlineAdapter);
        updateClientsList();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updateClientsList();
    }

    /**
     * Ends the refresh loop while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (null != this.updater) {
            this.updater.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any previous loop before starting a new one, so only one updater posts refreshes
        // at a time.
        if (null != this.updater) {
            this.updater.stop();
        }
        this.updater = new ClientUpdater();
        this.updateThread = new Thread(this.updater);
        this.updateThread.start();
    }

    /**
     * Rebuilds both lists from the database; it clears the adapters first, so a failure part way
     * through leaves them partly filled.
     */
    public void updateClientsList() {
        offlineAdapter.clear();
        onlineAdapter.clear();
        try {
            List<CachedPlay> plays = GlobalApp.getChoosenPlays();
            String playIds = "";
            // Joins the play ids with commas for the SQL IN clause, e.g. plays 4, 7 and 9 give
            // "4,7,9".
            if (plays.size() > 0) {
                playIds +=plays.get(0).getId();
                for (int x = 1; x < plays.size(); x++) {
                    CachedPlay play = plays.get(x);
                    playIds +=","+play.getId();
                }
            }
            SQLiteDatabase myDB = GlobalApp.getDatabase(this);
            Log.d(TAG,"Get clients for plays: "+playIds);
            Cursor cc = myDB.rawQuery("SELECT * FROM Clients WHERE "+ "VorstellungsId IN ("+playIds+")", null);

            int idIndex = cc.getColumnIndex("UserId");
            int lastSeenIndex = cc.getColumnIndex("LastSeen");
            cc.moveToFirst();

            if ((cc.getCount() > 0)) {

                List<Integer> list = new ArrayList<Integer>(cc.getCount());
                Log.d(TAG,"Looping clients");
                Log.d(TAG,"Known clients: "+cc.getCount());
                do {
                    int kundenId = cc.getInt(idIndex);
                    Log.d(TAG, "Current client: " + kundenId);

                    // A user can have a row for several plays; only the first row per UserId is
                    // used, so the LastSeen value comes from that row.
                    if (list.contains(kundenId)) {
                        Log.d(TAG, "Duplicate client: " + kundenId);
                        // In a do-while loop, continue still evaluates cc.moveToNext(), so the
                        // cursor advances past the duplicate.
                        continue;
                    }

                    list.add(kundenId);
                    NewClients nc = new NewClients();
                    nc.setOfflineAdapter(offlineAdapter);
                    nc.setOnlineAdapter(onlineAdapter);
                    Cursor kundenCursor = myDB.rawQuery("SELECT Vorname,Nachname FROM Kunden " + "WHERE Id" + " = " + kundenId, null);
                    int VornameIndex = kundenCursor.getColumnIndex("Vorname");
                    int nachnameIndex = kundenCursor.getColumnIndex("Nachname");
                    kundenCursor.moveToFirst();

                    if ((kundenCursor.getCount() > 0)) {
                        String clientName = kundenCursor.getString(VornameIndex) + " " + kundenCursor.getString(nachnameIndex);

                        nc.setKundenId(kundenId);
                        nc.setClientName(clientName);
                        nc.setLastSeen(cc.getLong(lastSeenIndex));
                        // Marks the entry for the user who is logged in on this device.
                        if (kundenId == GlobalApp.BenutzerId) {
                            nc.setComment("aktueller Login");
                        }
                        // online if seen within the last three minutes
                        if ((nc.getLastSeen() + 3 * 60 * 1000L) >= System.currentTimeMillis()) {
                            // Example: seen 120000 ms ago gives 120000 + 180000 >= now, so online;
                            // seen 200000 ms ago falls 20000 ms short, so offline.
                            nc.setOnlineStatus(true);
                        } else {
                            nc.setOnlineStatus(false);
                        }
                    } else {
                        // A client without a Kunden row gets no name, last-seen time or status.
                        Log.w(TAG, "Client(" + cc.getInt(idIndex) + ") has NO ENTRY in table Kunden");
                    }
                    kundenCursor.close();

                } while (cc.moveToNext());
                Log.d(TAG,"Looping clients----------------------------------");
            }

            cc.close();
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e);
        }
    }

    /**
     * Background loop that requests a list refresh about once a second until stop() is called.
     */
    public class ClientUpdater implements Runnable {
        private boolean alive = true;
        /**
         * Created together with the updater in onStart, so it is bound to that thread's looper and
         * updateClientsList runs there rather than on the background thread.
         */
        private final Handler updateStartClient = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateClientsList();
            }
        };

        /**
         * The loop checks the flag only after each sleep, so one more refresh can be posted after
         * stop().
         */
        public void stop() {
            this.alive = false;
        }

        @Override
        public void run() {
            while (alive) {
                try {
                    Thread.sleep(1000);
                    updateStartClient.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    Common.ExceptionLog(TAG, e);
                }
            }
        }
    }
}
