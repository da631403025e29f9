/*
 * Index 0 holds the green back action icon and index 1 the green forward one.
 */
package com.mibetia.dict.text;

import com.mibetia.dict.engpol.free.R;

public class IconResources {
	public static int[] icons = new int[] { R.drawable.ic_action_back_green, R.drawable.ic_action_forward_green };
}
