package com.mibetia.dict.text;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;

/**
 * Store links of this app, its full version and the apps the house banners advertise, and the
 * connectivity state.
 */
public class AppLinks {
	private static final String MNEMO_PACKAGE = "com.mibetia.mnemolingo";
	private static final String TRANSLATOR_PACKAGE = "com.mibetia.translator";

	/**
	 * The store page of the given package.
	 */
	private static String getStoreLink(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	private static Intent getStoreIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink(packageName)));
	}

	public static Intent getBuyIntent(Context context) {
		// The full version's package comes from resources, so each build can name its own.
		return getStoreIntent(context.getString(R.string.fullVersionPackage));
	}

	public static Intent getMnemoIntent() {
		return getStoreIntent(MNEMO_PACKAGE);
	}

	public static Intent getTranslatorIntent() {
		return getStoreIntent(TRANSLATOR_PACKAGE);
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) StaticContextApplication.getAppInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The link shared in a tweet: this app's store page.
	 */
	public static String getLink(Context context) {
		return getStoreLink(context.getPackageName());
	}

	/**
	 * The link attached to a Facebook post: this app's store page.
	 */
	public static String getAppLink(Context context) {
		// The same link getLink returns.
		return getStoreLink(context.getPackageName());
	}
}
