// Stand-in for the start-up dialog library (obfuscated name com.b.a.a_2): the library's dialog
// content is not available, so a(boolean) shows nothing and only writes the request to the log.
package com.b.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
	private final Context context;

	public a_2(Context context) {
		this.context = context;
	}

	public void a(boolean flag) {
		Log.d("StartupDialog", "start-up dialog requested by " + context.getClass().getName() + " (" + flag + ")");
	}
}
