// Stand-in for the Google Play licensing library's LicenseChecker: no licence server is reachable
// and no check is ever answered as licensed; onDestroy has no service connection to release.
package com.google.android.vending.licensing;

public class LicenseChecker {
	public synchronized void onDestroy() {
		// no connection to the licensing service is ever held
	}
}
