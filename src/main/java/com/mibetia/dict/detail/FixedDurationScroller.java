/*
 * A Scroller in which every startScroll call lasts 700 ms: both overloads pass the fixed duration
 * to the superclass and ignore any duration the caller supplies.
 */
package com.mibetia.dict.detail;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

	private int duration = 700;
	
	public FixedDurationScroller(Context context) {
		super(context);
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
