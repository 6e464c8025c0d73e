/*
 * Stores a duration as one integer count of seconds and lets the user edit it in a dialog with
 * three number pickers for hours, minutes and seconds. When the dialog view is bound, the
 * persisted value is split into the three parts and loaded into the pickers. If no value is
 * stored, 240 is used. Closing with the positive button joins the parts back into seconds and
 * persists the sum, while cancelling stores nothing. The picker fields are only assigned in
 * onBindDialogView, so onDialogClosed depends on that having run first.
 */
package com.jalvaza.lommelabben.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.jalvaza.lommelabben.R;

public class NumberPickerPreferenceTime extends DialogPreference {
	

	private NumberPicker picker1, picker2, picker3;
    private int mValue = 240;
    private final int DEFAULT_VALUE = 240;


    public NumberPickerPreferenceTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.numberpicker_time_dialog);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);

        setDialogIcon(null); 
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	if (positiveResult) {
            int hours = picker1.getValue();
            int minutes = picker2.getValue();
            int seconds = picker3.getValue();

            // Example: 1 hour, 2 minutes and 5 seconds give 3600 + 120 + 5 = 3725. The largest
            // value the pickers allow is 24:59:59, which is 89999.
            int newValue = hours*3600 + minutes*60 + seconds;

            persistInt(newValue);
        }
    }
    
    @Override
    protected void onBindDialogView(View view){
    	mValue = getPersistedInt(DEFAULT_VALUE);
    	
    	// Example: 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds; the default 240
    	// gives 0 hours, 4 minutes and 0 seconds.
    	int hours = (int) Math.floor(mValue/3600.0);
		int leftAfterHours = mValue - hours*3600;
		int minutes = (int) Math.floor(leftAfterHours / 60.0);
		int leftAfterMinutes = leftAfterHours - minutes*60;
		int seconds = leftAfterMinutes;
		    	
        picker1 = (NumberPicker) view.findViewById(R.id.numberpicker1);
        picker1.setMinValue(0);
        picker1.setMaxValue(24);
        picker1.setWrapSelectorWheel(false);
        picker1.setValue(hours);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes by scrolling rather than typing.
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker2 = (NumberPicker) view.findViewById(R.id.numberpicker2);
        picker2.setMinValue(0);
        picker2.setMaxValue(59);
        picker2.setWrapSelectorWheel(false);
        picker2.setValue(minutes);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker3 = (NumberPicker) view.findViewById(R.id.numberpicker3);
        picker3.setMinValue(0);
        picker3.setMaxValue(59);
        picker3.setWrapSelectorWheel(false);
        picker3.setValue(seconds);
        picker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    
		super.onBindDialogView(view);
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            mValue = getPersistedInt(DEFAULT_VALUE);
        } else {
            // With no stored value, the XML default from onGetDefaultValue is adopted and written
            // at once, so later reads find it.
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
    	// mValue is still 240 at this point, so that is the fallback when the XML gives no
    	// integer.
    	return typedArray.getInteger(index,  mValue);
    }
   
}
