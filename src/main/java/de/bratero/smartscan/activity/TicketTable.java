/*
 * Lists every row of the local Ticket table as one text line. onCreate opens the app database
 * through GlobalApp and selects all columns. It joins six columns per row into a string and shows
 * the strings in a plain ArrayAdapter list. Any exception along the way is only logged, leaving
 * the list without an adapter.
 */
package de.bratero.smartscan.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.util.Common;

import java.util.ArrayList;

public class TicketTable extends ListActivity {
	
    SQLiteDatabase myDB = null;
	String TableName = "Ticket";

	GlobalApp Event;
	
    private static final String TAG = TicketTable.class.getSimpleName();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			myDB = GlobalApp.getDatabase(this);

            ArrayList<String> results = new ArrayList<String>();

            String SqlPlayHeaderQuery = "SELECT * FROM " + TableName;
            Cursor cursor = myDB.rawQuery(SqlPlayHeaderQuery, null);

            // Column positions are looked up once before the loop and reused for every row.
            int VorstellungsId = cursor.getColumnIndex("VorstellungsId");
            int Barcode = cursor.getColumnIndex("Barcode");
            int Status = cursor.getColumnIndex("Status");
            int RabattId = cursor.getColumnIndex("RabattId");
            int RohlingNr = cursor.getColumnIndex("RohlingNr");
            int KontingentId = cursor.getColumnIndex("KontingentId");

            // The activity now manages the cursor's lifecycle, so it is not closed here.
            startManagingCursor(cursor);
            // An empty table makes moveToFirst false, so the loop is skipped and the list shows no
            // rows.
            if (cursor.moveToFirst())
            do {
                // Line order is Barcode, Status, VorstellungsId, RabattId, RohlingNr,
                // KontingentId, separated by single spaces.
                results.add(cursor.getString(Barcode)+ " " + cursor.getString(Status)+ " " + cursor.getInt(VorstellungsId)+ " " + cursor.getString(RabattId) + " " + cursor.getLong(RohlingNr) + " " + cursor.getLong(KontingentId));
            } while (cursor.moveToNext());

			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, results));

			ListView lv = getListView();
			lv.setBackgroundColor(getResources().getColor(R.color.backgrounds_background));

			// Items neither take focus nor stay selected; clicks reach onListItemClick, which only
			// defers to the default.
			lv.setItemsCanFocus(false);
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
					
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

}
