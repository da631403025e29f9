/*
 * Makes a RelativeLayout Checkable by keeping a checked flag and adding Android's state_checked to
 * its drawable state, so state-list drawables can show the checked look.
 */
package com.mibetia.dict;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private boolean checked;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshes the drawable state only when the flag actually changes; toggle always
		// refreshes.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		this.checked = !this.checked;
		refreshDrawableState();
	}

	private static final int[] CHECKED_STATE_SET =
	{
	    android.R.attr.state_checked
	};

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
	    // Requests one extra slot so there is room to merge the checked state.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if (isChecked())
	    {
	        mergeDrawableStates(drawableState, CHECKED_STATE_SET);
	    }
	    return drawableState;
	}
}
