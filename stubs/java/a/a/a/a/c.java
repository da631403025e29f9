// Stand-in for the crash reporting framework's start-up call (obfuscated name a.a.a.a.c):
// a(Context, kits...) starts the given reporting kits; nothing is reported anywhere, the start is
// only written to the log.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
	public static void a(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.d("CrashReporting", "started " + kit.getClass().getName() + " for " + context.getPackageName());
		}
	}
}
