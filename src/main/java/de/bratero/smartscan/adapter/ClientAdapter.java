/*
 * Builds each client row from two layouts: an outer row with an icon and a content container, and
 * a client view inflated into that container. The same icon goes into every row, and the client's
 * id, name, comment and formatted last-seen time are shown as text.
 */
package de.bratero.smartscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bratero.smartscan.R;
import de.bratero.smartscan.models.NewClients;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClientAdapter extends ArrayAdapter<NewClients> {

  private static final int IMAGED_VIEW  = R.layout.imagedrow;
  private static final int VIEW         = R.layout.client_view;
  private static final int ICON         = R.id.icon;
  private static final int CONTENT      = R.id.content;

  /**
   * Drawable resource id passed in by the caller and shown in every row.
   */
  private int imageId;

  public ClientAdapter(Context context, int icon, List<NewClients> objects) {
    super(context, IMAGED_VIEW, objects);
    this.imageId = icon;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      convertView = inflater.inflate(IMAGED_VIEW, null);
    }
    ImageView image = (ImageView) convertView.findViewById(ICON);
    ViewGroup content = (ViewGroup) convertView.findViewById(CONTENT);
    image.setImageDrawable(getContext().getResources().getDrawable(imageId));
    // A recycled row already holds the inflated client view, so inflating only into an empty
    // container stops each reuse from adding another copy.
    if (content.getChildCount() == 0) {
      LayoutInflater.from(getContext()).inflate(VIEW, content);
    }
    NewClients client = getItem(position);
    TextView idView = (TextView) content.findViewById(R.id.client_id);
    TextView nameView = (TextView) content.findViewById(R.id.client_name);
    TextView dateView = (TextView) content.findViewById(R.id.client_date);
    TextView commentView = (TextView) content.findViewById(R.id.client_comment);
    idView.setText(""+client.getKundenId());
    nameView.setText(""+client.getClientName());
    commentView.setText(""+client.getComment());
    final Locale l = Locale.GERMANY;
    // Formats as two-digit day and month, four-digit year and 24-hour time; getLastSeen is read as
    // milliseconds since the epoch, since that is what new Date(long) takes.
    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", l);
    dateView.setText(""+sdf.format(new Date(client.getLastSeen())));
    return convertView;
  }
}
