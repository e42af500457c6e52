/*
 * A button that flips a checked flag on each click and keeps its pressed look in step with that
 * flag. The initial state comes from android:checked in XML, defaulting to false.
 */
package de.bratero.smartscan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

/**
 * A simple toggle button for switch by click.
 */
public class SimpleToggleButton extends Button implements Checkable, View.OnClickListener {

	private boolean checked = false;
	
	public SimpleToggleButton(Context context) {
		super(context);
		init(null);
	}

	public SimpleToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SimpleToggleButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if( attrs != null ){
			final TypedArray styledAttrs = getContext().obtainStyledAttributes(
					attrs, new int[] { android.R.attr.checked });
			checked = styledAttrs.getBoolean(0,
					false);
			styledAttrs.recycle();
		} else {
			checked = false;
		}
		// The button is its own click listener; setting another OnClickListener replaces this one
		// and stops clicks from toggling.
		setOnClickListener(this);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
		super.setPressed(checked);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		super.setPressed(checked);
	}
	
	/**
	 * The framework releases the pressed state after each click; a checked button stays pressed.
	 */
	@Override
	public void setPressed(boolean pressed) {
		// ORing with checked keeps a checked button pressed when the framework releases it after a
		// touch; only toggle and setChecked can clear it.
		super.setPressed(pressed || checked);
	}

	@Override
	public void onClick(View v) {
		toggle();
	}

}
