/*
 * Lists clients with their last scan time and name, coloring both lines by how recent that scan
 * was. Items are read from the client field by position, and each inflated row keeps its two
 * TextViews in a ViewHolder tag so recycled rows skip the lookups.
 */
package de.bratero.smartscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bratero.smartscan.R;
import de.bratero.smartscan.models.Clients;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ClientsBaseAdapter extends ArrayAdapter<Clients> {
    private final LayoutInflater mInflater;
    /**
     * Set to the constructor's list, so it holds the same elements the adapter was built with; the
     * empty list it starts with is replaced at once.
     */
    public ArrayList<Clients> client = new ArrayList<>();


    public ClientsBaseAdapter(Context context, ArrayList<Clients> results) {
        super(context, R.layout.clientlayout, results);
        mInflater = LayoutInflater.from(context);
        client  = results ;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This new holder only serves freshly inflated rows; for a recycled row it is replaced by
        // the tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.clientlayout, null);
            holder.KundenId = (TextView) convertView.findViewById(R.id.textKundenId);
            holder.txtClient = (TextView) convertView.findViewById(R.id.textClient);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //checks when the last scan was done and then compares to current time
        long timeLastScan               = client.get(position).getLastSeen();
        long currentTime                = System.currentTimeMillis();

        Date timeLastScanDate           = new Date(client.get(position).getLastSeen());
        Locale l                        = Locale.GERMANY;
        final SimpleDateFormat sdf      = new SimpleDateFormat("dd.MM.yyyy HH:mm", l );

        //if the last scan was less than 3 minutes ago the text gets the "alright" color, else the "alert" color
        if((timeLastScan + 180000) > currentTime){
            holder.KundenId.setTextColor(getContext().getResources().getColor(R.color.text_alright));
            holder.txtClient.setTextColor(getContext().getResources().getColor(R.color.text_alright));
        }

          else{
            holder.KundenId.setTextColor(getContext().getResources().getColor(R.color.text_alert));
            holder.txtClient.setTextColor(getContext().getResources().getColor(R.color.text_alert));
        }


        //displays the time of the last scan, the client name and the KundenId of the client
        holder.KundenId.setText(""+sdf.format(timeLastScanDate));
        holder.txtClient.setText(client.get(position).getClientName() + " (" + client.get(position).getKundenId() + ")");

        return convertView;
    }

    static class ViewHolder {
        TextView KundenId;
        TextView txtClient;
    }
}
