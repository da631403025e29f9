/*
 * Lazily creates and caches one TextStore, using the ClipData-based clipboard on Honeycomb and
 * later, else the legacy text clipboard.
 */
package com.mibetia.dict.detail;

import android.os.Build;

public class ClipboardHolder {

	private static TextStore instance;
	
	public static TextStore getClipboard()
	{
		if (instance == null) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				instance = new ModernClipboard();
			else
				instance = new LegacyClipboard();
		}
		
		return instance;
	}
}
