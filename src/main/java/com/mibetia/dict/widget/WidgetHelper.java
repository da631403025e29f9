/*
 * Static helpers that give each widget its own preferences file and drive widget refreshes through
 * AlarmManager broadcasts to WidgetProvider. Every alarm intent comes from buildUpdateIntent, with
 * the widget id in its data URI. Each PendingIntent uses the widget id as request code with
 * FLAG_UPDATE_CURRENT, so a new schedule for a widget replaces that widget's earlier alarm.
 * Boolean extras under sdCardUpdateAction or starterAction tell the provider which kind of update
 * it received.
 */
package com.mibetia.dict.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.mibetia.dict.engpol.free.R;

public class WidgetHelper {
	public static String sdCardUpdateAction = "com.mibetia.dict.widget.SDCardUpdate";
	public static String starterAction = "com.mibetia.dict.widget.STARTER";

	/**
	 * Uppercases only the first character, so "abc" becomes "Abc"; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}

	/**
	 * Widget 7 gets "Widget_7_Preferences_For_" followed by both capitalised language names. Files
	 * therefore differ per widget id and per language pair.
	 */
	private static String prefsName(Context context, int appWidgetId) {
		return "Widget_" + appWidgetId + "_Preferences_For_" + capitalize(context.getString(R.string.lang0)) + "_"
				+ capitalize(context.getString(R.string.lang1));
	}

	/**
	 * Returns the same emptied instance, so the caller can write fresh values through it.
	 */
	public static SharedPreferences clearPreferences(Context context,
			int appWidgetId) {
		SharedPreferences widgetPreferences = context.getSharedPreferences(
				prefsName(context, appWidgetId), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = widgetPreferences.edit();
		editor.clear();
		editor.commit();

		return widgetPreferences;
	}

	public static SharedPreferences getPreferences(Context context,
			int appWidgetId) {
		return context.getSharedPreferences(prefsName(context, appWidgetId),
				Context.MODE_PRIVATE);
	}

	private static void scheduleAlarm(Context context, int appWidgetId,
			int initialUpdate, int updatePeriod, Intent intent) {
		PendingIntent pending = PendingIntent.getBroadcast(context,
				appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the alarm!
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A period of 0 or more starts a repeating alarm after initialUpdate plus 2000 ms. A
		// negative period cancels this widget's alarm, as onDeleted does with −1.
		if (updatePeriod >= 0) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + initialUpdate + 2000, updatePeriod,
					pending);
		} else {
			alarmManager.cancel(pending);
		}
	}

	public static void scheduleUpdate(Context context, int appWidgetId,
			int initialUpdate, int updatePeriod) {
		scheduleAlarm(context, appWidgetId, initialUpdate, updatePeriod,
				buildUpdateIntent(context, appWidgetId));
	}

	/**
	 * Retries every 30 s, starting about 2 s from now, until another schedule for the same widget
	 * replaces this alarm.
	 */
	public static void scheduleSdCardRetry(Context context, int appWidgetId) {
		Intent intent = buildUpdateIntent(context, appWidgetId);
		intent.putExtra(sdCardUpdateAction, true);

		scheduleAlarm(context, appWidgetId, 0, 30000, intent);
	}

	private static Intent buildUpdateIntent(Context context, int appWidgetId) {
		// PendingIntent matching ignores extras, so the per-widget data URI is what keeps one
		// widget's alarms from overwriting another's.
		Uri data = Uri.withAppendedPath(Uri.parse(context.getPackageName()
				+ "://widget/id/#"), String.valueOf(appWidgetId));
		Intent intent = new Intent(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE, data,context, WidgetProvider.class);
				
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		return intent;
	}
	
	public static void scheduleStarter(Context context, int appWidgetId) {
		Intent intent = buildUpdateIntent(context, appWidgetId);
		intent.putExtra(starterAction, true);

		PendingIntent pending = PendingIntent.getBroadcast(context,
				appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the alarm!
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// From KitKat on, set() may be deferred, so setExact keeps the 2 s delay; older versions
		// deliver set() exactly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setExactAlarm(alarmManager, pending);
		} else {
			setAlarm(alarmManager, pending);
		}
	}
	
	private static void setAlarm(AlarmManager manager, PendingIntent pending) {
		manager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 2000, pending);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setExactAlarm(AlarmManager manager, PendingIntent pending) {
		manager.setExact(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 2000, pending);
	}
}
