/*
 * Implements TextStore with the older android.text.ClipboardManager: save sets the clipboard text,
 * and load returns the current text as a String, or null when the clipboard holds none.
 */
package com.mibetia.dict.detail;

import android.content.Context;
import android.text.ClipboardManager;

public class LegacyClipboard implements TextStore {

	@Override
	public void save(Context ctx, String value)
	{
		ClipboardManager mgr = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		mgr.setText( value );
	}

	@Override
	public String load(Context ctx)
	{
		ClipboardManager mgr = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		
		CharSequence value = mgr.getText();
		return value != null? value.toString() : null;
	}

}
