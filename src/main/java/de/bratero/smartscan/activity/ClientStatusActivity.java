/*
 * Lists the Clients table with each client's customer name and last-seen time, and refreshes it
 * every three seconds. A background thread only sleeps and posts an empty message. The handler,
 * running on the main thread, reloads the rows and binds a fresh adapter. The thread starts in
 * onCreate after the first load and is interrupted in onDestroy.
 */
package de.bratero.smartscan.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.adapter.ClientsBaseAdapter;
import de.bratero.smartscan.appreg.ActivityRegistry;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.models.Clients;
import de.bratero.smartscan.util.Common;

import java.util.ArrayList;

public class ClientStatusActivity extends BaseActivity{
	
	private static final String TAG = "ClientStatusActivity";
	ArrayList<Clients> ClientsListe = new ArrayList<Clients>();
	ListView ListClients;
	private ArrayAdapter<Clients> listAdapterClients;

	Thread UpdateClientList = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// The loop ends only on interrupt, which onDestroy does. It posts a message instead
				// of touching views, because only the main thread may update the list.
				while (true) {
					Thread.sleep(3000);
					updateStartClient.sendEmptyMessage(0);
				}
			} catch (InterruptedException e) {
				// An interrupt during the sleep lands here, so the log entry also marks the normal
				// end of the thread.
				Common.ExceptionLog(TAG, e);
			}
		}
	});
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientlistview);
		ActivityRegistry.register(this);
		ListClients = (ListView) findViewById(R.id.Clientlist);
		ClientsListe = getClientsList();
		listAdapterClients = new ClientsBaseAdapter(this, ClientsListe);
		ListClients.setAdapter(listAdapterClients);
		UpdateClientList.start();
	}
	
	@Override
	protected void onDestroy() {
		UpdateClientList.interrupt();
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private final Handler updateStartClient = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ClientUpdater();
		}
	};
	
	/**
	 * For each Clients row, looks up the Kunden row whose Id equals UserId and joins Vorname and
	 * Nachname with one space, so first name A and last name B give "A B". A client with no
	 * matching customer makes the read throw; the error is logged and only the clients before it
	 * are returned.
	 */
	public ArrayList<Clients> getClientsList() {
		ArrayList<Clients> items = new ArrayList<Clients>();
		try {
			SQLiteDatabase db = GlobalApp.getDatabase(this);
			Cursor temp = db.rawQuery("SELECT * FROM Clients", null);
			int kColid = temp.getColumnIndex("UserId");
			int ls = temp.getColumnIndex("LastSeen");
			while (temp.moveToNext()) {
				Clients item = new Clients();
				Cursor temp2 = db.rawQuery("SELECT Vorname,Nachname FROM Kunden WHERE Id = "+ temp.getInt(kColid), null);	
				int vColId = temp2.getColumnIndex("Vorname");
				int nColId = temp2.getColumnIndex("Nachname");
				temp2.moveToFirst();
				String kundenName = temp2.getString(vColId) + " "+ temp2.getString(nColId);
				item.setKundenId(temp.getInt(kColid));
				item.setClientName(kundenName);
				item.setLastSeen(temp.getLong(ls));
				items.add(item);
				temp2.close();
			}
			temp.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);			
		}
		return items;
	}
	
	/**
	 * Replacing the adapter rather than updating its data rebuilds the whole list view on every
	 * tick.
	 */
	public void ClientUpdater(){
        ClientsListe = getClientsList();
        listAdapterClients = new ClientsBaseAdapter(this, ClientsListe);
        ListClients.setAdapter(listAdapterClients);
	}
	
}
