/*
 * Shows an integer preference as a dialog with a NumberPicker and stores it as an int when the
 * dialog is confirmed. init reads the range and the default from the XML attributes. Those values
 * bound the picker that onCreateDialogView builds. The field value carries the current number from
 * the restore in onSetInitialValue, to the picker each time the dialog is bound, to the save in
 * onDialogClosed.
 */
package de.bratero.smartscan.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import de.bratero.smartscan.R;

public class PickerPreference extends DialogPreference {

	/**
	 * Fallbacks used when the XML attributes are absent: with none given, the picker spans 1..120
	 * and starts at 5.
	 */
	private int maxValue = 120;
	private int minValue = 1;
	private int defValue = 5;
	private int value;
	
	private NumberPicker picker;
	
	public PickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
    	setDialogLayoutResource(R.layout.picker_preference);
    	setPositiveButtonText(R.string.button_ok);
    	setNegativeButtonText(R.string.button_cancel);
    	// Verwende die gegebenen Attribute für die maximale und minimale Wahl
    	maxValue = attrs.getAttributeIntValue(null, "maxValue", maxValue);
    	minValue = attrs.getAttributeIntValue(null, "minValue", minValue);
    	defValue = attrs.getAttributeIntValue("android", "defaultValue", defValue);
    	value = defValue;
    }
    
    protected View onCreateDialogView() {
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The picker is looked up here, so onBindDialogView depends on this method having run
    	// first to set the picker field.
    	View v = inflater.inflate(R.layout.picker_preference, null);
    	
    	picker = (NumberPicker)v.findViewById(R.id.interval);
    	picker.setMaxValue(maxValue);
    	picker.setMinValue(minValue);
    	picker.setValue(value);
    	// Wrapping lets the wheel step from maxValue straight to minValue and back.
    	picker.setWrapSelectorWheel(true);
    	return v;
    }
    
    protected void onBindDialogView(View v) {
    	super.onBindDialogView(v);
    	// Puts the stored value back into the picker each time the dialog is bound.
    	picker.setValue(value);
    }
    
    protected void onDialogClosed(boolean positiveResult) {
    	super.onDialogClosed(positiveResult);

    	// Only a confirmed dialog updates value and storage; on cancel the previous number stays.
    	if(positiveResult) {
    		value = picker.getValue();
    		persistInt(value);
    	}
    }
    
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
        super.onSetInitialValue(restoreValue, defaultValue);
        // With restoreValue the stored int is read, falling back to the given default or defValue.
        // Otherwise the XML default is used directly, and only when it is null is any stored int
        // read.
        if(restoreValue) {
        	if(defaultValue != null) {
        	value = this.getPersistedInt((int)defaultValue);
        	} else {
        		value = this.getPersistedInt(defValue);
        	}
        }else{
        	if(defaultValue != null) {
        		value = (int) defaultValue;
        	} else {
        		value = getPersistedInt(defValue);
        	}
        }
    }
    
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to defValue when the attribute has no value, so onSetInitialValue gets an
        // int.
        int value = a.getInt(index, defValue);
        return value;
    }
}
