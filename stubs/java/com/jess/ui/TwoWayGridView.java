// Stand-in for the TwoWayGridView library's grid (com.jess.ui): the framework GridView, an
// AdapterView<ListAdapter> inflated from layouts with the framework's grid attributes.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Scrolls only vertically, unlike the library's grid, which can also scroll horizontally.
 */
public class TwoWayGridView extends GridView {
	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
