/*
 * Keeps the app's persistent user settings in one SharedPreferences file and answers build-variant
 * questions from boolean resources. One instance is built when the class loads. That fixes the
 * preferences file name and caches the two frame drawables and two system backgrounds, and every
 * getter and setter then reads or commits keys in that file. The scheme colour index picks the
 * dark or light entry in themeNames and frameDrawables, and the word colour index picks a suffix
 * from colorSuffixes; getThemeName joins the two. Premium and free checks combine the build flags
 * with the in-app unlock state held by InAppPreference.
 */
package com.mibetia.dict;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.preference.InAppPreference;
import com.mibetia.dict.text.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSettings {

	/**
	 * Persisted by ordinal: getListLayout maps the stored string "0", "1" or "2" to these
	 * constants in declaration order, so reordering them changes what saved settings mean.
	 */
	public static enum ListLayout {
		USE_GRID, USE_LIST_PORTRAIT, USE_LIST_ONLY
	}

	/**
	 * Not final because the constructor appends the two capitalized language names, so code that
	 * reads it after AppSettings has loaded sees the full file name.
	 */
	public static String PREFS_NAME = "MibeTiaDictDatas";

	private static final String TAG = AppSettings.class.getName();

	private static AppSettings instance;

	private SharedPreferences prefs;

	private Drawable[] frameDrawables;

	private Drawable[] backgroundDrawables;

	/**
	 * Indexed by the word colour index; index 1 and the last index both add no suffix, and the
	 * last index is the default.
	 */
	private static String[] colorSuffixes = new String[] {".Blue", "", ".Green", ".Red", ".Pink", ""};

	/**
	 * Indexed by the scheme colour index: 0 gives the dark theme and 1 the light one, matching the
	 * order of frameDrawables and backgroundDrawables.
	 */
	private static String[] themeNames = new String[]{"Theme.Dark","Theme.Light"};

	static {
		// Runs at class load, after PREFS_NAME and the arrays above are set, because static
		// initialisers run in textual order; the application instance must already be available
		// before anything touches AppSettings.
		instance = new AppSettings(StaticContextApplication.getAppInstance());
	}

	private AppSettings(final Context c) {
		// Example: language strings "ab" and "cd" give the file name "MibeTiaDictDatasAbCd", so
		// each language pair keeps its own settings file.
		final StringBuilder settingsKey = new StringBuilder(PREFS_NAME);
		settingsKey.append(capitalize(c.getString(R.string.lang0)));
		settingsKey.append(capitalize(c.getString(R.string.lang1)));

		PREFS_NAME = settingsKey.toString();
		prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Index 0 is the dark frame and 1 the light one, so getFrameDrawable can index directly by
		// the scheme colour.
		frameDrawables = new Drawable[] {
				c.getResources().getDrawable(R.drawable.widget_frame_black),
				c.getResources().getDrawable(R.drawable.widget_frame) };

		backgroundDrawables = new Drawable[]{
				Resources.getSystem().getDrawable(android.R.drawable.screen_background_dark),
				Resources.getSystem().getDrawable(android.R.drawable.screen_background_light)
		};
	}

	/**
	 * Uppercases only the first character; the string must be non-empty, since substring(0, 1)
	 * throws on "".
	 */
	private String capitalize(final String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}

	public static AppSettings getInstance() {
		return instance;
	}

	/**
	 * Returns current dictionary lang flag
	 */
	public int getActualLang() {
		return prefs.getInt("actualLang", 0);
	}

	/**
	 * commit() writes synchronously on the calling thread, and every setter below follows the same
	 * pattern.
	 */
	public void setActualLang(final int i) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("actualLang", i);
		prefsEditor.commit();
	}

	/**
	 * Returns first visible position
	 */
	public int getFirstVisiblePos(final int lang) {
		return prefs.getInt("firstVisiblePosForLang" + lang, 0);
	}

	/**
	 * The key includes the language flag, so each dictionary direction remembers its own list
	 * position; for example, lang 1 uses "firstVisiblePosForLang1".
	 */
	public void setFirstVisiblePos(final int lang, final int firstVisible) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("firstVisiblePosForLang" + lang, firstVisible);
		prefsEditor.commit();
	}

	/**
	 * Returns the frame drawable matching the current colour scheme
	 */
	public Drawable getFrameDrawable() {
		return frameDrawables[getSchemeColorIndex()];
	}

	/**
	 * The value is normally stored as a string, so it is parsed first. If the key holds an int,
	 * getString throws and the int is read instead, and if that also fails the dark index 0 is
	 * used. With nothing stored the result is 1, the light scheme.
	 */
	public int getSchemeColorIndex() {
		int result;
		try {
			result = Integer.parseInt(prefs.getString(
					"schemeColorIndex", "1"));
		} catch (final Exception e) {
			try {
				Log.e(TAG,
						"Error while reading string: FILTER_SCHEME_COLOR", e);
				result = prefs.getInt("schemeColorIndex", 1);
			} catch (final Exception ex) {
				Log.e(TAG,
						"Error while reading integer: FILTER_SCHEME_COLOR",
						ex);
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Reads the same way as the scheme index, defaulting to the last suffix index, 5; if both
	 * reads fail, that default is kept.
	 */
	public int getWordColorIndex() {
		int result = colorSuffixes.length-1;
		try {
			result = Integer.parseInt(prefs.getString(
					"wordColorIndex", String.valueOf(colorSuffixes.length-1)));
		} catch (final Exception e) {
			Log.e(TAG,
					"Error while reading string: FILTER_WORD_COLOR", e);
			try {
				result = prefs.getInt("wordColorIndex", colorSuffixes.length-1);
			} catch (final Exception ex) {
				Log.e(TAG,
						"Error while reading integer: FILTER_WORD_COLOR",
						ex);
			}
		}

		//We migrate to standard colors
		if(result==1 && getSchemeColorIndex()==0){
			// A dark scheme with word colour 1 is rewritten once to the last index and saved. Both
			// indices give an empty suffix, so the theme name stays "Theme.Dark" either way.
			result = colorSuffixes.length-1;
			setWordColorIndex(result);
		}

		return result;
	}

	/** Sets word colour index
	 * @param i Word colour index
	 */
	public void setWordColorIndex(final int i) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("wordColorIndex",
				String.valueOf((i>-1 && i<colorSuffixes.length) ? i : 0));
		prefsEditor.commit();
	}

	/**
	 * @return Voice speed
	 */
	public float getVoiceSpeed() {
		// The stored int is a step where 5 means normal rate: 5 gives 1.0, 10 gives 2.0 and 2
		// gives 0.4.
		return prefs.getInt("voiceSpeed", 5) / 5f;
	}

	/**
	 * Returns voice pitch
	 */
	public float getVoicePitch() {
		// Same scale as the speed: a stored 5 maps to 1.0.
		return prefs.getInt("voicePitch", 5) / 5f;
	}

	/**
	 * Returns true if TTS check must be done again and again
	 */
	public boolean isTtsAskAgain() {
		return prefs.getBoolean("ttsAskAgain", true);
	}

	/**
	 * TTS check will be never done again
	 */
	public void disableTtsAskAgain() {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("ttsAskAgain", false);
		prefsEditor.commit();
	}

	public int getFreePopupCounter() {
		return prefs.getInt("freePopupCounter", 0);
	}

	public void setFreePopupCounter(final int i) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("freePopupCounter", i);
		prefsEditor.commit();
	}

	public int getInterstitialCounter() {
		return prefs.getInt("interstitialCounter", 0);
	}

	public void setInterstitialCounter(final int i) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("interstitialCounter", i);
		prefsEditor.commit();
	}

	/**
	 * Returns current theme name
	 */
	public String getThemeName() {
		// Example: scheme 1 and word colour 2 give "Theme.Light.Green"; both getters re-read the
		// preferences on each call.
		return themeNames[getSchemeColorIndex()]
				+colorSuffixes[getWordColorIndex()];
	}

	/**
	 * Returns current theme name for popup
	 */
	public String getTransparentThemeName() {
		// Inserts ".Transparent" before the colour suffix, so scheme 1 and word colour 2 give
		// "Theme.Light.Transparent.Green".
		return themeNames[getSchemeColorIndex()]
				+".Transparent"
				+colorSuffixes[getWordColorIndex()];
	}

	/**
	 * Returns shared prefs
	 */
	public SharedPreferences getPreferences() {
		return prefs;
	}

	/**
	 * Is this the paid build
	 */
	public boolean isPayed(){
		return StaticContextApplication.getAppInstance().getResources().getBoolean(R.bool.payed);
	}

	public boolean isPremium() {
		// True for a paid build or once the in-app unlock is recorded, whereas isPayed looks only
		// at the build flag.
		return StaticContextApplication.getAppInstance().getResources().getBoolean(R.bool.payed)
				|| InAppPreference.getInstance().isUnlocked();
	}

	/**
	 * Is this the Amazon build
	 */
	public boolean isAmazon(){
		return StaticContextApplication.getAppInstance().getResources().getBoolean(R.bool.amazon);
	}

	/**
	 * Is this the Nook build
	 */
	public boolean isNook(){
		return StaticContextApplication.getAppInstance().getResources().getBoolean(R.bool.nook);
	}

	/**
	 * Is this the Mobiroo build
	 */
	public boolean isMobiroo(){
		return StaticContextApplication.getAppInstance().getResources().getBoolean(R.bool.mobiroo);
	}

	/**
	 * Is it the free version?
	 */
	public boolean isFreeVersion() {
		// True only when the build is not paid, not unlocked in-app, and none of the three
		// store-specific build flags is set.
		Resources r = StaticContextApplication.getAppInstance().getResources();
		return !r.getBoolean(R.bool.payed)
				&& !InAppPreference.getInstance().isUnlocked()
				&& !r.getBoolean(R.bool.amazon)
				&& !r.getBoolean(R.bool.nook)
				&& !r.getBoolean(R.bool.mobiroo);
	}

	/**
	 * Is it the store free version?
	 */
	public boolean isFreeStoreVersion(){
		Resources r = StaticContextApplication.getAppInstance().getResources();
		// Same as isFreeVersion but ignores the in-app unlock, so a free store build stays true
		// here after a purchase.
		return
				!r.getBoolean(R.bool.payed)
				&& !r.getBoolean(R.bool.amazon)
				&& !r.getBoolean(R.bool.nook)
				&& !r.getBoolean(R.bool.mobiroo);
	}

	public boolean isSpeechModeOnDetail(){
		return prefs.getBoolean("speechModeOnDetail", false);
	}

	public void setSpeechModeOnDetail(boolean speechMode){
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("speechModeOnDetail",speechMode);
		prefsEditor.commit();
	}

	public int getZoomModeOnDetail(){
		return prefs.getInt("zoomModeOnDetail",0);
	}

	public void setZoomModeOnDetail(int i){
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("zoomModeOnDetail",i);
		prefsEditor.commit();
	}

	public int getLastUsedTab(){
		return prefs.getInt("lastusedTab",0);
	}

	public void setLastUsedTab(int i) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("lastusedTab", i);
		prefsEditor.commit();
	}

	public ListLayout getListLayout() {
		// The stored string is an ordinal into ListLayout, so "2" gives USE_LIST_ONLY; with
		// nothing stored, the default comes from a string resource.
		return ListLayout.values()[Integer.parseInt(prefs.getString("listOnTablet",
				StaticContextApplication.getAppInstance().getString(R.string.listOnTabletDefault)))];
	}

	public boolean isColorOrListKey(final String key) {
		// True exactly for the three keys read by the scheme, word colour and list layout getters.
		return key.equals("schemeColorIndex") || key.equals("wordColorIndex")
				|| key.equals("listOnTablet");
	}

	public boolean isDbNewerThan(Date date) {
		boolean res = false;
		try {
			// The pattern expects a numeric zone offset such as +0100 for Z. A parse failure or a
			// null date is caught and logged, giving false.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			String dbLast = StaticContextApplication.getAppInstance().getResources().getString(R.string.db_last);
			if (f.parse(dbLast).after(date))
				res = true;

		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		return res;
	}

	public boolean getClassFlag(Class<?> cls, int offset, boolean def) {
		// The key is the class name with the offset appended, so "com.example.Foo" with offset 2
		// gives "com.example.Foo2", letting one class keep several flags.
		return prefs.getBoolean(cls.getName() + offset, def);
	}

	public void setClassFlag(Class<?> cls, int offset, boolean value) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(cls.getName() + offset, value);
		prefsEditor.commit();
	}

	public boolean isDataSourcesConfigured() {
		return prefs.getBoolean("hasConfiguredDataSources", false);
	}

	public void setDataSourcesConfigured() {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("hasConfiguredDataSources", true);
		prefsEditor.commit();
	}

	public boolean isSearchOptionOutdated() {
		// With no stored value, the -1 default is below any non-negative resource code, so a fresh
		// install counts as outdated until updateSearchOptionVersion saves the current code.
		return prefs.getInt("newSearchOptionVersion", -1)<
				StaticContextApplication.getAppInstance().getResources().getInteger(
				R.integer.new_search_option_version_code);
	}

	public void updateSearchOptionVersion() {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("newSearchOptionVersion",
				StaticContextApplication.getAppInstance().getResources().getInteger(
						R.integer.new_search_option_version_code));
		prefsEditor.commit();
	}

	public boolean isFilterImportChecked() {
		return prefs.getBoolean("filterImportChecked",false);
	}

	public void setFilterImportChecked() {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("filterImportChecked",true);
		prefsEditor.commit();
	}

	public void setTabsEnabled(final boolean selected) {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("enableTabs", selected);
		prefsEditor.commit();
	}

	public boolean isTabsEnabled() {
		// Without an explicit choice, tabs follow ScreenUtils.isLargeScreen().
		return prefs.getBoolean("enableTabs", ScreenUtils.isLargeScreen());
	}

	/**
	 * Due when more than 30 days (2,592,000,000 ms) have passed since recordSendTabsStat. With
	 * nothing stored the start is 0, so the check is due at once.
	 */
	public boolean isSendTabsStatDue() {
		//one month ellapsed or never
		return (System.currentTimeMillis() - prefs.getLong("sendTabsEnabledStat",0L)) >
				30L * 24L * 60L * 60L * 1000L;
	}

	public void recordSendTabsStat() {
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		// Stores wall-clock time, and isSendTabsStatDue measures the 30-day gap from this value.
		prefsEditor.putLong("sendTabsEnabledStat", System.currentTimeMillis());
		prefsEditor.commit();
	}

	public boolean isTranslateClipboard() {
		return prefs.getBoolean("translateClipboard", false);
	}

	public boolean isTapModeHelp() {
		return prefs.getBoolean("tapModeHelp", true);
	}
}
