/*
 * Shows a list of search results, one row each with barcode, VorstellungsId, status and time.
 * Count and items come straight from the list given to the constructor, and each row's four
 * TextViews are looked up once and kept in a ViewHolder tag for reuse.
 */
package de.bratero.smartscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bratero.smartscan.R;
import de.bratero.smartscan.models.SearchResults;

import java.util.ArrayList;

public class MyCustomBaseAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged; a null
     * list makes getCount throw.
     */
    private ArrayList<SearchResults> searchArrayList;

    public MyCustomBaseAdapter(Context context, ArrayList<SearchResults> results) {
        searchArrayList = results;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return searchArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_view, null);
            holder = new ViewHolder();
            holder.txtBarcode = (TextView) convertView.findViewById(R.id.Barcode);
            holder.txtVorstellungsId = (TextView) convertView.findViewById(R.id.VorstellungsId);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.Status);
            holder.txtTime = (TextView) convertView.findViewById(R.id.Time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every call rewrites all four texts, since a recycled row still shows the values of the
        // item it held before.
        holder.txtBarcode.setText(searchArrayList.get(position).getBarcode());
        holder.txtVorstellungsId.setText(searchArrayList.get(position).getVorstellungsId());
        holder.txtStatus.setText(searchArrayList.get(position).getStatus());
        holder.txtTime.setText(searchArrayList.get(position).getTime());

        return convertView;
    }

    static class ViewHolder {
        TextView txtBarcode;
        TextView txtVorstellungsId;
        TextView txtStatus;
        TextView txtTime;
    }
}
