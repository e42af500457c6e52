/*
 * Holds a discount entry's id and text, with a View visibility value serving as its checked state.
 */
package de.bratero.smartscan.activity;

import android.view.View;

class PlayDiscount {
/* The Id of veranstaltung */
private long _id;
/* the Title of veranstaltung */
private String _rabatt;

private int view = View.INVISIBLE;

public PlayDiscount(){
}
public PlayDiscount(long id, String veranstaltung){
    _id = id;
    _rabatt = veranstaltung;
}

public long get_id() {
    	return _id;
}

public void set_id(long _id) {
    	this._id = _id;
}

public String get_rabatt() {
    return _rabatt;
}

public void set_rabatt(String veranstaltung) {
    this._rabatt = veranstaltung;
}

public int isChecked(){
	return this.view;
}
public void setChecked(int state){
	this.view = state;
}
/**
 * Flips between VISIBLE and INVISIBLE; any other value, such as GONE, becomes VISIBLE.
 */
public void toggleChecked(){
	if(this.isChecked() == View.VISIBLE)
		this.view = View.INVISIBLE;
	else
		this.view = View.VISIBLE;
}
/**
 * Pads the id to three places, so id 7 with text Student gives "(  7) Student".
 */
@Override
public String toString(){
    return String.format("(%3d) %s", this.get_id(), this.get_rabatt());
}

}
