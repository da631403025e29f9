/*
 * Decides when to show a rate-this-app dialog and remembers the user's answer per app version.
 * Each tryShowRatingPrompt call counts one use. Only a call flagged as significant also counts an
 * event and can show the dialog, and then only if shouldShowPrompt agrees and a test HTTP request
 * succeeds. Counters, dates and flags live in the SharedPreferences file named after the package:
 * loadState reads them in the constructor and saveState writes them after each change. A new
 * version code resets all of them, so each version can be rated again.
 */
package com.quatalor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * Tracks app usage and asks the user to rate the app once it has been used long or often enough.
 */
public class Quatalor {
	
	private Context context;
	/**
	 * Set only once the store page was opened from the dialog. Like declinedToRate, it stops
	 * further prompts until the version code changes.
	 */
	private boolean ratedCurrentVersion;
	private boolean declinedToRate;
	private Date firstUseDate;
	/**
	 * Set by the later button. While it is set, the seven-day and use-count rules are bypassed and
	 * only the two-day wait decides.
	 */
	private Date reminderRequestDate;
	private int useCount;
	private int sigEventCount;
	private int currentVersion;
	
	public Quatalor(Context context) {
		this.context = context;
		
		loadState();
	}

	public void tryShowRatingPrompt(boolean wasSigEvent) {
		checkAndShow(wasSigEvent);
	}

	private void checkAndShow(boolean wasSigEvent) {
		// Counts this call as a use, and handles a version change, before the significant-event
		// count is raised and tested.
		updateUsageState();
		if (wasSigEvent) {
			++sigEventCount;
			saveState();
		}
		
		if (wasSigEvent && shouldShowPrompt() && isNetworkAvailable()) {
			showRatePrompt();
		}
	}

	/**
	 * Runs a blocking HTTP request on the calling thread, given up after the timeouts below;
	 * returns true only when a response code below 400 comes back.
	 */
	private boolean isNetworkAvailable() {
		boolean isConnected = false;
    	
    	// The current policy is saved so it can be put back after the check, including when an
    	// exception was caught.
    	StrictMode.ThreadPolicy origin = StrictMode.getThreadPolicy();
    	try{
	    	// Allows the connectivity check on the calling thread.
	    	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    	
	    	URL url = new URL(System.getProperty("dict.connectivity.url", "http://www.google.com/"));
	    	HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setDoInput(true);
			// The caller is the UI thread, so the check gives up well before an app-not-responding error.
			urlc.setConnectTimeout(2000);
			urlc.setReadTimeout(2000);
			// Response codes below 400 count as online; an exception leaves the result false.
			isConnected = (urlc.getResponseCode() < 400);
			urlc.disconnect();
    	}
    	catch (Exception e){
    		Log.e("", "", e);
    	}
    	StrictMode.setThreadPolicy(origin);
    	
    	
    	return isConnected;
	}

	private void showRatePrompt() {
		Resources resources = context.getResources();
		// Label used in the dialog texts when the package lookup fails.
		CharSequence appName = "app";
		try {
			appName = context.getPackageManager().getApplicationLabel(
					context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		new AlertDialog.Builder(context)
			.setTitle(String.format(resources.getString(ResourceIds.StringIds.QUATALOR_MESSAGE_TITLE), appName))
			.setMessage(String.format(resources.getString(ResourceIds.StringIds.QUATALOR_MESSAGE), appName))
			.setPositiveButton(String.format(resources.getString(ResourceIds.StringIds.QUATALOR_RATE_BUTTON), appName), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse(String.format("market://details?id=%s", context.getPackageName()));
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					try {
						context.startActivity(intent);
						// Set only after the store intent is launched; without a store to open, the
						// rating is not recorded.
						ratedCurrentVersion = true;
						saveState();
					} catch (ActivityNotFoundException e) {
						Log.e("", "", e);
					}
				}
			})
			.setNeutralButton(resources.getString(ResourceIds.StringIds.QUATALOR_RATE_LATER), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					reminderRequestDate = new Date();
					saveState();
				}
			}).setNegativeButton(resources.getString(ResourceIds.StringIds.QUATALOR_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
				// The cancel button and dismissing the dialog both count as a refusal.
				public void onClick(DialogInterface dialog, int which) {
					declinedToRate = true;
					saveState();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					declinedToRate = true;
					saveState();
				}
			})
			.show();
	}

	private boolean shouldShowPrompt() {
		if(declinedToRate || ratedCurrentVersion) {
			return false;
		}
		
		// With no reminder set, the result is false only while all three hold: at most 7 days
		// (604,800,000 ms) since first use, fewer than 10 uses and no significant events.
		// checkAndShow raises sigEventCount before calling, so from there this branch goes on to
		// return true.
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - firstUseDate.getTime(); 
		if(reminderRequestDate == null) {
			if(diff <= ((long)7)*24*3600*1000 && useCount < 10 && sigEventCount <= 0) {
				return false;
			}
		} else {
			// After a later request, the dialog returns once 2 days (172,800,000 ms) have passed
			// since that request.
			return reminderRequestDate.getTime() + ((long)2)*24*3600*1000 < now.getTimeInMillis();
		}
		
		return true;
	}
	
	private void updateUsageState() {
		int version = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if(currentVersion == -1) {
			currentVersion = version;
		}
		
		// On the first run currentVersion is 0, because no value is saved yet. Unless the version
		// code is 0, the reset branch runs and counting starts at 1 use.
		if (currentVersion == version) {
			if(firstUseDate == null) {
				firstUseDate = new Date();
			}
			
			++useCount;
		} else {
			currentVersion = version;
			
			firstUseDate = new Date();
			useCount = 1;
			sigEventCount = 0;
			ratedCurrentVersion = false;
			declinedToRate = false;
			reminderRequestDate = null;
		} 
		
		saveState();
	}

	private void loadState() {
		
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		if (prefs.contains("QUATALOR_FIRST_USE_DATE")) {
			long timestamp = prefs.getLong("QUATALOR_FIRST_USE_DATE", -1);
			// -1 is the value saveState writes for a null date.
			if(-1 != timestamp) {
				firstUseDate = new Date(timestamp);
			}
			
			timestamp = prefs.getLong("QUATALOR_REMINDER_REQUEST_DATE", -1);
			if(-1 != timestamp) {
				reminderRequestDate = new Date(timestamp);
			}
			
			useCount = prefs.getInt("QUATALOR_USE_COUNT", 0);
			sigEventCount = prefs.getInt("QUATALOR_SIG_EVENT_COUNT", 0);
			currentVersion = prefs.getInt("QUATALOR_CURRENT_VERSION", 0);
			ratedCurrentVersion = prefs.getBoolean("QUATALOR_RATED_CURRENT_VERSION", false);
			declinedToRate = prefs.getBoolean("QUATALOR_DECLINED_TO_RATE", false);
		}
	}
	
	private void saveState() {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("QUATALOR_FIRST_USE_DATE", firstUseDate != null ? firstUseDate.getTime() : -1);
		editor.putLong("QUATALOR_REMINDER_REQUEST_DATE", reminderRequestDate != null ? reminderRequestDate.getTime() : -1);
		editor.putInt("QUATALOR_USE_COUNT", useCount);
		editor.putInt("QUATALOR_SIG_EVENT_COUNT", sigEventCount);
		editor.putInt("QUATALOR_CURRENT_VERSION", currentVersion);
		editor.putBoolean("QUATALOR_RATED_CURRENT_VERSION", ratedCurrentVersion);
		editor.putBoolean("QUATALOR_DECLINED_TO_RATE", declinedToRate);
		
		// commit writes synchronously before returning.
		editor.commit();
	}

}
