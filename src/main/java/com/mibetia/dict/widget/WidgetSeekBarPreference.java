/*
 * Seek bar preference whose raw progress stands for a widget refresh interval. intervalMillis maps
 * progress to milliseconds, and formatInterval shows the result as seconds, minutes or hours.
 */
package com.mibetia.dict.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.mibetia.dict.preference.SeekBarPreference;

public class WidgetSeekBarPreference extends SeekBarPreference implements
		SeekBar.OnSeekBarChangeListener {

	public WidgetSeekBarPreference(Context context) {
		super(context);
	}

	public WidgetSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WidgetSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updateValueText() {
		valueView.setText(formatInterval(currentValue));
	}

	private String formatInterval(int newValue) {
		long interval = intervalMillis(newValue) / 1000;

		String valueText;
		// 30000 ms gives "30s", 360000 ms gives "6m", and 3600000 ms gives 60 minutes, which
		// reaches the last branch as "1h".
		if (interval < 60) {
			valueText = String.valueOf(interval) + "s";
		} else if (interval / 60 < 60) {
			valueText = String.valueOf(interval / 60) + "m";
		} else {
			valueText = String.valueOf((interval / 60) / 60) + "h";
		}

		return valueText;
	}

	/**
	 * Progress below 20 gives 30 s. Progress 20 to 78 gives progress − 19 minutes, so 20 gives 1
	 * min and 78 gives 59 min. 79 and above gives one hour.
	 */
	static public long intervalMillis(int progress) {
		if (progress < 20) {
			// 30 s
			return 30000L;
		}
		if (progress < 79) {
			// 1 min - 59 min
			return 60 * 1000 * (progress - (20 - 1));
		} else {
			// 1h
			return 60 * 60 * 1000L;
		}
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		super.onStopTrackingTouch(seekBar);
	}
}
