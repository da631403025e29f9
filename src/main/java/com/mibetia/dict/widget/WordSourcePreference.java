/*
 * Radio-group preference with three buttons, labelled in order from the first three entries of the
 * wcWordSources array.
 */
package com.mibetia.dict.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.preference.RadioGroupPreference;

public class WordSourcePreference extends RadioGroupPreference {

	public WordSourcePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WordSourcePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WordSourcePreference(Context context) {
		super(context);
	}

	/**
	 * wcWordSources must hold at least three entries; button1 gets entry 0, button2 entry 1 and
	 * button3 entry 2.
	 */
	@Override
	protected void bindButtons(RadioButton button1, RadioButton button2,
			RadioButton button3) {
		button1.setText(getContext().getResources().getStringArray(
				R.array.wcWordSources)[0]);
		button2.setText(getContext().getResources().getStringArray(
				R.array.wcWordSources)[1]);
		button3.setText(getContext().getResources().getStringArray(
				R.array.wcWordSources)[2]);
	}
}
