/*
 * Shows every row of the BarcodeLog table in a list. onStart loads the rows once into the
 * searchResults field, wraps them in MyCustomBaseAdapter and binds that adapter to the ListView.
 * The loaded list is also written to the saved instance state under SEARCH_RESULT and read back
 * from it.
 */
package de.bratero.smartscan.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.adapter.MyCustomBaseAdapter;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.models.SearchResults;
import de.bratero.smartscan.util.Common;

import java.util.ArrayList;

public class BarcodeLogActivity extends BaseActivity {

    private final static String TAG = "BarcodeLogActivity";
    private final static String SEARCH_RESULT = "SEARCH_RESULT";
    private ArrayList<SearchResults> searchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hallo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The query runs only while the field is null, so a later onStart of the same instance
        // reuses the loaded list, though a new adapter is still bound each time.
        if (searchResults == null) {
            searchResults = GetSearchResults();
        }

        MyCustomBaseAdapter adapter = new MyCustomBaseAdapter(this, searchResults);
        ListView lvSearchResults = (ListView) findViewById(R.id.ListView01);
        // Assign adapter to ListView
        lvSearchResults.setAdapter(adapter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SEARCH_RESULT, searchResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchResults = (ArrayList<SearchResults>) savedInstanceState.get(SEARCH_RESULT);
    }

    /**
     * Reads Barcode, VorstellungsId, Status and Time of each row as strings into one SearchResults
     * per row. On an empty table the cursor has no first row, so the first read throws; the
     * exception is logged and the empty list is returned. Any other failure returns the rows added
     * before it.
     */
    private ArrayList<SearchResults> GetSearchResults() {
        //this block of code would return a list of 'SearchResults' objects
        ArrayList<SearchResults> barcodelist = new ArrayList<SearchResults>();

        try {
            SQLiteDatabase db = GlobalApp.getDatabase(this);
            Cursor temp = db.rawQuery("SELECT * FROM BarcodeLog", null);
            int bColid = temp.getColumnIndex("Barcode");
            int vColid = temp.getColumnIndex("VorstellungsId");
            int sColid = temp.getColumnIndex("Status");
            int tColid = temp.getColumnIndex("Time");
            temp.moveToFirst();
            do {
                SearchResults items = new SearchResults();
                items.setBarcode(temp.getString(bColid));
                items.setVorstellungsId(temp.getString(vColid));
                items.setStatus(temp.getString(sColid));
                items.setTime(temp.getString(tColid));
                barcodelist.add(items);
            } while (temp.moveToNext());
            temp.close();
        } catch (Exception e) {
            Common.ExceptionLog(TAG, e, "ON CREATE Log entrys");
        }
        return barcodelist;
    }
}
