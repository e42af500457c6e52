/*
 * Fills list rows for a list of Play items. A new row is inflated once, its four TextViews are
 * recorded on the Play and then captured in a PlayHolder kept as the row's tag, and a recycled row
 * gets its views back from that tag. Every call then writes the current item's id, name, place and
 * date into those views.
 */
package de.bratero.smartscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bratero.smartscan.R;

import java.util.List;

public class ChoosenPlayAdapter extends ArrayAdapter<Play> {

  private final LayoutInflater inflater;

  public ChoosenPlayAdapter(Context context, List<Play> objects) {
    super(context, R.layout.custom_row_vorstellung, objects);
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView idView, dateView, placeView, nameView;
    Play play = getItem(position);
    if (null == convertView) {
      convertView = inflater.inflate(R.layout.choosesn_play_row, null);
      idView = (TextView) convertView.findViewById(R.id.id);
      nameView = (TextView) convertView.findViewById(R.id.name);
      placeView = (TextView) convertView.findViewById(R.id.place);
      dateView = (TextView) convertView.findViewById(R.id.date);
      // The views must be set on the Play before getHolder runs, because getHolder copies them
      // into the holder that later reuses read.
      play.setIdView(idView);
      play.setDateView(dateView);
      play.setPlaceView(placeView);
      play.setNameView(nameView);
      convertView.setTag(play.getHolder());
    }
    else {
      final Play.PlayHolder holder = (Play.PlayHolder) convertView.getTag();
      idView = holder.getIdView();
      nameView = holder.getNameView();
      placeView = holder.getPlaceView();
      dateView = holder.getDateView();
    }
    idView.setText(""+play.getId());
    nameView.setText(play.getName());
    placeView.setText(play.getPlace());
    dateView.setText(play.getDate());
    return convertView;
  }
}
