/*
 * Keeps one shared instance that wraps a LicenseChecker; destroyInstance shuts that checker down
 * through destroy and then clears the static reference.
 */
package com.mibetia.dict.license;

import com.google.android.vending.licensing.LicenseChecker;

public class LicenseManager {
	private LicenseChecker licenseChecker;

	private static LicenseManager instance;
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Synchronized on the class, so two concurrent callers cannot both destroy the same instance.
	 */
	public static final synchronized void destroyInstance() {
		if (instance != null) {
			instance.destroy();
			instance = null;
		}
	}

	public void destroy() {
		licenseChecker.onDestroy();
	}
}
