/*
 * A preference row with a seek bar for an integer between minValue and maxValue, stored under the
 * preference key. The bar works in offsets from minValue, and every progress change is converted
 * back and committed at once. The current number is shown in a text view next to the bar.
 */
package com.mibetia.dict.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
//Namespaces to read attributes
	private static String appResNamespace = "http://schemas.android.com/apk/res/";
	
	//Member variables holding the SeekBar values
	protected int minValue, maxValue, defaultValue, currentValue;
	
	protected TextView valueView;
	
	private void readAttributes(Context context, AttributeSet attrs) {
	    minValue = attrs.getAttributeIntValue(appResNamespace, "minValue", 0);
	    maxValue = attrs.getAttributeIntValue(appResNamespace, "maxValue", 100);
	    defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
	}
	static {
		// Runs once at class load and appends the package name, so minValue and maxValue are read
		// from the app's own attribute namespace. It needs the application instance to exist
		// before this class is first used.
		appResNamespace += StaticContextApplication.getAppInstance().getPackageName();
	}

/**
 * Without attributes, minValue, maxValue and defaultValue all stay 0.
 */
public SeekBarPreference(Context context) {
    super(context);
}


public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
}


public SeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
}


@Override
protected View onCreateView(ViewGroup parent) {
    super.onCreateView(parent);

    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = li.inflate(R.layout.seekbar_preference, null);
    ((TextView)view.findViewById(R.seekpref.title)).setText(getTitle());
    
    currentValue = getPersistedInt(defaultValue);
    
    valueView = (TextView)view.findViewById(R.seekpref.current_value);
    SeekBar seekBar = (SeekBar)view.findViewById(R.seekpref.seek_bar);
    // The bar always starts at 0, so its maximum is the range width. For example, min 10 and max
    // 50 give a bar max of 40, and a stored 25 shows as progress 15.
    seekBar.setMax(maxValue - minValue);
    seekBar.setOnSeekBarChangeListener(this);
    // The listener is already attached, so this may trigger onProgressChanged, which rewrites the
    // same value.
    seekBar.setProgress(currentValue - minValue);


    updateValueText();
    
    return view;
}

public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress is shifted back by minValue and saved on every step, whether or not the user caused
    // it.
    currentValue = progress + minValue;
    updateValueText();

    SharedPreferences.Editor editor = getEditor();
    editor.putInt(getKey(), currentValue);
    editor.commit();
}

/**
 * Shows currentValue as a plain decimal. Subclasses may override this to format it differently.
 */
protected void updateValueText() {
	valueView.setText(Integer.toString(currentValue));
}

/**
 * The tracking callbacks are empty because saving already happens in onProgressChanged.
 */
public void onStartTrackingTouch(SeekBar seekBar) {}
public void onStopTrackingTouch(SeekBar seekBar) {}
}
