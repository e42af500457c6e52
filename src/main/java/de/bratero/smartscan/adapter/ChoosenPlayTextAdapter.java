/*
 * Shows each string of a list as one text row, inflating a row only when the list gives no view to
 * reuse.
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

public class ChoosenPlayTextAdapter extends ArrayAdapter<String> {

  private final LayoutInflater inflater;

  public ChoosenPlayTextAdapter(Context context, List<String> objects) {
    super(context, R.layout.custom_row_vorstellung, objects);
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    String text = getItem(position);
    if (null == convertView) {
      convertView = inflater.inflate(R.layout.text, null);
    }
    // The cast needs the root of R.layout.text to be a TextView; any other root throws
    // ClassCastException here.
    TextView playView = (TextView) convertView;
	playView.setText(text);
    return convertView;
  }
}
