/*
 * Configuration screen shown when a home-screen widget is added. Its preference screen edits the
 * app's default shared preferences. The done button and the back key both run
 * applySettingsAndExit, which copies four widget keys into that widget's own preferences file,
 * schedules a starter update through WidgetHelper, returns the widget id to the launcher and ends
 * the process. While the screen is resumed, a change listener keeps the transparency summary
 * current. In the free version it also turns any non-zero word source back to 0 and shows the buy
 * dialog instead.
 */
package com.mibetia.dict.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.AppHelper;

public class WidgetConfiguration extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Read from the launching intent's extras, and remains 0 when the intent carries none.
	 */
	private int appWidgetId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(AppSettings.getInstance().isFreeVersion() ? R.string.widgetconf_name_free : R.string.widgetconf_name_full);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// Without a valid id there is no widget to configure, so the launcher is told that
			// setup was cancelled.
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		addPreferencesFromResource(R.xml.widget_preferences);

		// The widget_preferences resource must contain a preference with this key, or the next
		// line has nothing to attach the listener to.
		Preference button = getPreferenceScreen().findPreference(
				"doneButton");
		button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				applySettingsAndExit();

				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the settings just as the done button does, and the key event is still passed
		// to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			applySettingsAndExit();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void applySettingsAndExit() {
		SharedPreferences standardPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Wiping the per-widget file first means only the keys written below exist after this
		// step.
		SharedPreferences widgetPreferences = WidgetHelper
				.clearPreferences(this, appWidgetId);
		Editor editor = widgetPreferences.edit();

		editor.putInt("widgetLanguage",
				standardPreferences.getInt("widgetLanguage", 0));
		editor.putInt("widgetWordSource",
				standardPreferences.getInt("widgetWordSource", 0));
		// The slider position is stored, not a duration, so it is converted here: position 25
		// gives 60000 × (25 − 19) = 360000 ms.
		editor.putLong("widgetupdatetime",
				WidgetSeekBarPreference.intervalMillis(standardPreferences
						.getInt("widgetupdatetime", 0)));
		editor.putBoolean("widgettransparentbackground",
				standardPreferences.getBoolean("widgettransparentbackground",
						false));

		// The commit is synchronous, so the values are on disk before the starter broadcast fires
		// about 2 s later and reads them.
		editor.commit();

		// update widget and schedule update to get current preferences
		WidgetHelper.scheduleStarter(getApplicationContext(), appWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// RESULT_OK together with the widget id tells the launcher to keep and place the widget.
		setResult(RESULT_OK, resultValue);
		finish();
		// This ends the whole app process, but the scheduled alarm still fires because
		// AlarmManager holds the PendingIntent outside the process.
		Process.killProcess(Process.myPid());
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equalsIgnoreCase("widgettransparentbackground")) {
			updateTransparentSummary(sharedPreferences);

		} else if (key.equalsIgnoreCase("widgetWordSource")) {
			// Writing 0 triggers this listener again for the same key, but the value is then 0, so
			// the reset does not loop.
			if (sharedPreferences.getInt("widgetWordSource", 0) > 0
					&& AppSettings.getInstance().isFreeVersion()) {
				Editor editor = sharedPreferences.edit();
				editor.putInt("widgetWordSource", 0);
				editor.commit();

				// The buy dialog is posted to the UI thread because it is created from inside a
				// preference-change callback.
				runOnUiThread(new Runnable() {

					public void run() {
						AppHelper.showBuyDialog(WidgetConfiguration.this);
					}
				});
			}

		}
	}

	private void updateTransparentSummary(SharedPreferences sharedPreferences) {
		// The preference with this key must exist and be a CheckBoxPreference, or the cast fails.
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("widgettransparentbackground");
		if (sharedPreferences.getBoolean("widgettransparentbackground", false)) {
			checkBoxPreference.setSummary(getResources().getString(
					R.string.wcTransparentSummary1));
		} else {
			checkBoxPreference.setSummary(getResources().getString(
					R.string.wcTransparentSummary0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is registered here and removed in onPause, so it reacts only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// The summary is refreshed on every resume, so it matches the stored value even if the
		// value changed elsewhere.
		updateTransparentSummary(PreferenceManager
				.getDefaultSharedPreferences(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
