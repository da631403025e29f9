// Stand-in for the Google Analytics SDK's logger, called under its obfuscated name x:
// x.a(Throwable) writes the throwable to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class x {
	public static void a(Throwable throwable) {
		Log.e("GoogleAnalytics", "", throwable);
	}
}
