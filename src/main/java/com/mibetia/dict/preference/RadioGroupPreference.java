/*
 * A preference row with a title and three radio buttons standing for the integers 0, 1 and 2,
 * stored under the preference key. When the view is built, the persisted value (or
 * android:defaultValue) decides which button is checked. Each later change is written immediately
 * and reported through notifyChanged.
 */
package com.mibetia.dict.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mibetia.dict.engpol.free.R;

public class RadioGroupPreference extends Preference {
	private RadioGroup radioGroup;
	private int defaultValue;	
	private int selectedValue;

	public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	
	public RadioGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	/**
	 * Without attributes, defaultValue stays 0, so the first button is checked until a value is
	 * stored.
	 */
	public RadioGroupPreference(Context context) {
	    super(context);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
	    // Reads the android:defaultValue attribute as an int, falling back to 0 if it is absent.
	    defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
	    super.onCreateView(parent);

	    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = li.inflate(R.layout.radiogroup_preference, null);
	    
	    selectedValue = getPersistedInt(defaultValue);
	    TextView titleView = (TextView)view.findViewById(R.radiogroup_pref.title);
	    titleView.setText(getTitle());
	    RadioButton radioButton1 = (RadioButton)view.findViewById(R.radiogroup_pref.radiobutton1);
	    RadioButton radioButton2 = (RadioButton)view.findViewById(R.radiogroup_pref.radiobutton2);
	    RadioButton radioButton3 = (RadioButton)view.findViewById(R.radiogroup_pref.radiobutton3);
	    radioGroup = (RadioGroup)view.findViewById(R.radiogroup_pref.radiogroup);
	    // Any value other than 0 or 1 selects the third button. For example, a persisted 5 checks
	    // radiobutton3.
	    if(selectedValue == 0) {
	    	radioGroup.check(R.radiogroup_pref.radiobutton1);
	    } else if(selectedValue == 1) {
	    	radioGroup.check(R.radiogroup_pref.radiobutton2);
	    } else {
	    	radioGroup.check(R.radiogroup_pref.radiobutton3);
	    }
	    // The listener is attached after the initial check, so restoring the saved selection does
	    // not write it back again.
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                persistSelection(checkedId);
	            }
	        
	    });
	    bindButtons(radioButton1, radioButton2, radioButton3);
	    return view;
	}
	
	/**
	 * An empty hook that subclasses can override to customise the three buttons. It runs after the
	 * selection and listener are in place.
	 */
	protected void bindButtons(RadioButton radioButton1, RadioButton radioButton2, RadioButton radioButton3){	    
	}
	
	/**
	 * Maps the checked button id to 0, 1 or 2. Any id other than the first two buttons is stored
	 * as 2. commit writes synchronously before observers are notified.
	 */
	private void persistSelection(int checkedId) {
	    SharedPreferences.Editor editor = getEditor();
	    if(checkedId == R.radiogroup_pref.radiobutton1) {
	    	editor.putInt(getKey(), 0);
	    	selectedValue = 0;
	    } else if(checkedId == R.radiogroup_pref.radiobutton2) {
	    	editor.putInt(getKey(), 1);
	    	selectedValue = 1;
	    } else {
	    	editor.putInt(getKey(), 2);
	    	selectedValue = 2;
	    }
	    editor.commit();
	    notifyChanged();
	}
}
