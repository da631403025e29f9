/*
 * Implements TextStore with the ClipData clipboard API: save stores a plain-text clip labelled
 * "Word", and load reads back only the first item of a plain-text or HTML clip, coerced to text.
 */
package com.mibetia.dict.detail;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

@SuppressLint({"newapi"})
public class ModernClipboard implements TextStore {

	@Override
	public void save(Context ctx, String value)
	{
		android.content.ClipboardManager mgr = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		mgr.setPrimaryClip( ClipData.newPlainText("Word", value) );
	}

	@Override
	public String load(Context ctx)
	{
		android.content.ClipboardManager mgr = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		
		ClipDescription cd = mgr.getPrimaryClipDescription();
		
		// Clips without a plain-text or HTML MIME type, and items carrying a URI or intent, give
		// null instead of being coerced.
		if (cd != null && (cd.hasMimeType( ClipDescription.MIMETYPE_TEXT_PLAIN ) ||
				 cd.hasMimeType( ClipDescription.MIMETYPE_TEXT_HTML ))) {
			
			ClipData data = mgr.getPrimaryClip();
			
			ClipData.Item item = data.getItemAt( 0 );
			if (item.getUri() == null && item.getIntent() == null) {
				
				CharSequence text = item.coerceToText( ctx );
				return text != null? text.toString() : null;
			}
			
		}
		
		return null;
	}
}
