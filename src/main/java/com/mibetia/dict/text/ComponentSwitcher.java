/*
 * Switches the app between its free and full entry activities by enabling one component and
 * disabling the other through PackageManager. restartApp then relaunches the package.
 * DONT_KILL_APP keeps the running process alive during each switch. enableFullVersion alone does
 * not restart, while enableFullVersionAndRestart and enableFreeVersion do.
 */
package com.mibetia.dict.text;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mibetia.dict.StaticContextApplication;

public class ComponentSwitcher {
	/**
	 * The enable call comes before the disable, so at no point are both entry activities disabled.
	 */
	public static void enableFullVersion() {
		String pkg = StaticContextApplication.getAppInstance().getPackageName();

		StaticContextApplication
				.getAppInstance()
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(pkg, "com.mibetia.dict.ReferenceActivityFull"),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
		StaticContextApplication
				.getAppInstance()
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(pkg, "com.mibetia.dict.ReferenceActivityFree"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}

	public static void enableFullVersionAndRestart() {
		enableFullVersion();
		restartApp();
	}

	public static void enableFreeVersion() {
		String pkg = StaticContextApplication.getAppInstance().getPackageName();

		StaticContextApplication
				.getAppInstance()
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(pkg, "com.mibetia.dict.ReferenceActivityFree"),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
		StaticContextApplication
				.getAppInstance()
				.getPackageManager()
				.setComponentEnabledSetting(
						new ComponentName(pkg, "com.mibetia.dict.ReferenceActivityFull"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
		restartApp();
	}

	/**
	 * Starts the package's launch intent from the application context. FLAG_ACTIVITY_NEW_TASK is
	 * required outside an Activity, and FLAG_ACTIVITY_CLEAR_TASK removes the existing task's
	 * activities first.
	 */
	private static void restartApp() {
		Intent i = StaticContextApplication.getAppInstance()
				.getPackageManager()
				.getLaunchIntentForPackage(
						StaticContextApplication.getAppInstance().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		StaticContextApplication.getAppInstance().startActivity(i);
	}

	/**
	 * Returns false only on NameNotFoundException, so any package the package manager knows counts
	 * as installed.
	 */
	public static boolean isPackageInstalled(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
