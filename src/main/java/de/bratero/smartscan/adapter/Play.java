/*
 * Holds one play entry, its id, name, place and date, an int flag that uses View.VISIBLE and
 * View.INVISIBLE as a checked state, and references to the TextViews of the row that shows it.
 * PlayHolder is a copy of all these fields: getHolder fills it from the Play through store, and
 * set writes it back into a Play. An adapter keeps the holder as a row tag to find the row's views
 * again.
 */
package de.bratero.smartscan.adapter;

import android.view.View;
import android.widget.TextView;

public class Play {

  /**
   * Created on the first getHolder call and then reused.
   */
  private PlayHolder holder;

  private int         id          = 0;
  private String      place         = "";
  private String  name = "";
  private String date = "";
  /**
   * Shared by getView, setView, isChecked and setChecked, which all read or write this one field.
   */
  private int         view;
  private TextView idView;
  private TextView dateView;
  private TextView placeView;
  private TextView nameView;

  public Play() {
    view = View.INVISIBLE;
  }

  public Play(int isView) {
    view = isView;
  }

  /**
   * Each call stores the current fields again, so the returned holder matches the Play at that
   * moment, but later changes to the Play do not reach it until the next call.
   */
  public PlayHolder getHolder() {
    if (null == holder) {
      holder = new PlayHolder();
    }
    holder.store(this);
    return holder;
  }

  public void setIdView(TextView idView) {
    this.idView = idView;
  }

  public void setDateView(TextView dateView) {
    this.dateView = dateView;
  }

  public void setHolder(PlayHolder holder) {
    this.holder = holder;
  }

  public void setNameView(TextView nameView) {
    this.nameView = nameView;
  }

  public void setPlaceView(TextView placeView) {
    this.placeView = placeView;
  }

  public TextView getPlaceView() {
    return placeView;
  }

  public TextView getNameView() {
    return nameView;
  }

  public TextView getDateView() {
    return dateView;
  }

  public TextView getIdView() {
    return idView;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getPlace() {
    return place;
  }

  public void setPlace(String place) {
    this.place = place;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public int getView() {
    return view;
  }

  public void setView(int view) {
    this.view = view;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int isChecked() {
    return view;
  }

  public void setChecked(int view) {
    this.view = view;
  }

  @Override
  public String toString() {
    return new StringBuilder().append(getId()).append('\n')
        .append(getName()).append('\n')
        .append(getPlace()).append('\n')
        .append(getDate()).toString();
  }

  /**
   * Only VISIBLE turns into INVISIBLE; any other value, GONE included, becomes VISIBLE.
   */
  public void toggleChecked() {
    if (isChecked() == View.VISIBLE) {
      view = View.INVISIBLE;
    }
    else view = View.VISIBLE;
  }

  public static class PlayHolder {

    private int         id          = 0;
    private String      place         = "";
    private String  name = "";
    private String date = "";
    private int    view         = View.INVISIBLE;
    private TextView idView;
    private TextView dateView;
    private TextView placeView;
    private TextView nameView;

    public int getId() {
      return id;
    }

    public TextView getIdView() {
      return idView;
    }

    public String getDate() {
      return date;
    }

    public String getName() {
      return name;
    }

    public int getView() {
      return view;
    }

    public String getPlace() {
      return place;
    }

    public TextView getDateView() {
      return dateView;
    }

    public TextView getNameView() {
      return nameView;
    }

    public TextView getPlaceView() {
      return placeView;
    }

    public void store(Play data) {
      this.id = data.id;
      this.name = data.name;
      this.place = data.place;
      this.date = data.date;
      this.view = data.view;
      this.idView = data.idView;
      this.placeView = data.placeView;
      this.nameView = data.nameView;
      this.dateView = data.dateView;
    }

    /**
     * Copies in the opposite direction of store, overwriting the given Play's private fields,
     * which a nested class may access.
     */
    public void set(Play data) {
      data.id = this.id;
      data.name = this.name;
      data.place = this.place;
      data.date = this.date;
      data.view = this.view;
      data.idView = this.idView;
      data.placeView = this.placeView;
      data.nameView = this.nameView;
      data.dateView = this.dateView;
    }
  }
}
