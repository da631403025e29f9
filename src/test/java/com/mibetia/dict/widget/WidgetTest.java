/*
 * Robolectric tests of the home-screen widget, from its configuration screen to the picture it
 * draws and the alarms that redraw it. Each test binds widget ids through configure(), works the
 * WidgetConfiguration list and dialogs, then confirms with row 4, which stores the choices in
 * per-widget preferences and arms a starter alarm. fire() triggers that alarm so WidgetProvider
 * draws a bitmap. The TextCanvas shadow records every drawn text in the bitmap's description, so
 * shown() can read the picture as lines. tap() clicks the picture and returns the activity it
 * starts. The widget manager and the shadow alarm manager are set before each test and shared by
 * all helpers.
 */
package com.mibetia.dict.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.wordlists.WordListManager;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;
import java.util.List;

/** The home-screen widget: placed through WidgetConfiguration, drawn by WidgetProvider. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = WidgetTest.TextCanvas.class)
public class WidgetTest extends AppTestCase {

	/** Canvas that also writes the texts drawn on a bitmap into the bitmap's description. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * Robolectric sends Canvas.drawText(String, ...) here. The legacy shadow first writes its
		 * own description, then the trimmed drawn range is appended on a new line, so each text
		 * becomes one line when shown() splits on "\n".
		 */
		@Implementation
		protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
			super.drawText(text, start, end, x, y, paint);
			appendDescription("\n" + text.substring(start, end).trim());
		}

		/**
		 * The CharSequence overload is shadowed the same way, so text drawn through either
		 * overload reaches the description.
		 */
		@Implementation
		protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
			super.drawText(text, start, end, x, y, paint);
			appendDescription("\n" + text.subSequence(start, end).toString().trim());
		}
	}

	/**
	 * The line the legacy canvas writes when the frame drawable is drawn. Tests expect it second,
	 * after the bitmap size line.
	 */
	private static final String FRAME = "Bitmap for resource:com.mibetia.dict.engpol.free:drawable/widget_frame";

	/**
	 * Both fields are set afresh before each test and used by every helper.
	 */
	private AppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	/**
	 * Runs before each test. Storage is marked mounted because the widget shows "Waiting for
	 * sdcard!" instead of a word while it is removed.
	 */
	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		widgets = AppWidgetManager.getInstance(context);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * In the free build, the premium-only word source brings up a buy dialog and is not stored.
	 * The language, the interval and the background choice are all saved on confirm.
	 */
	@Test
	public void configuringInTheFreeBuildStoresTheChoicesAndArmsTheStarter() {
		WidgetConfiguration activity = configure(7);
		assertEquals("Widget settings (free version)", activity.getTitle().toString());

		// The second language radio button, stored below as widgetLanguage 1.
		activity.findViewById(R.lang_pref.radiobutton2).performClick();
		// The second word source is refused in the free build. The buy dialog appears after the
		// idle, and widgetWordSource stays 0.
		activity.findViewById(R.radiogroup_pref.radiobutton2).performClick();
		idle();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This functionality is not available in the free version!\n\nDo you want to buy the full version?",
				shadowOf(buy).getMessage().toString());
		buy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((SeekBar) activity.findViewById(R.seekpref.seek_bar)).setProgress(25);
		// Progress 25 is shown as six minutes and stored below as 360000 ms.
		assertEquals("6m", ((TextView) activity.findViewById(R.seekpref.current_value)).getText().toString());
		// Row 3 toggles the transparent background, and the list's summary text changes to say so.
		click(activity, 3);
		assertTrue(texts(activity.getListView()).contains("The widget has a transparent background."));
		// Row 4 confirms the configuration: it stores the settings, arms the starter, sets the
		// result and finishes the activity.
		click(activity, 4);

		SharedPreferences stored = WidgetHelper.getPreferences(context, 7);
		assertEquals(1, stored.getInt("widgetLanguage", -1));
		assertEquals(0, stored.getInt("widgetWordSource", -1));
		assertEquals(360000, stored.getLong("widgetupdatetime", -1));
		assertTrue(stored.getBoolean("widgettransparentbackground", false));
		// The starter is the only alarm. It is due 2000 ms after the current elapsed time, and its
		// intent carries the starter extra.
		ScheduledAlarm starter = alarm(7);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(SystemClock.elapsedRealtime() + 2000, starter.triggerAtTime);
		assertTrue(shadowOf(starter.operation).getSavedIntent().getBooleanExtra(WidgetHelper.starterAction, false));
		// The OK result carries widget id 7 back to the launcher.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	/**
	 * With the database installed and the second language chosen, the starter draws a word, and a
	 * tap searches that word in ReferenceActivity.
	 */
	@Test
	public void aRandomWordIsDrawnWithTheIconAndATapOpensItInTheReference() throws Exception {
		installDatabase();
		WidgetConfiguration activity = configure(7);
		activity.findViewById(R.lang_pref.radiobutton2).performClick();
		click(activity, 4);
		fire(7);

		Intent open = tap(7);
		assertEquals(new ComponentName(context, ReferenceActivity.class), open.getComponent());
		assertEquals(Intent.ACTION_SEARCH, open.getAction());
		// The tap's data is "<index>,<language>", for example "26,0". The index is looked up again
		// to get the entry the widget should have drawn.
		String[] data = open.getDataString().split(",");
		assertEquals("1", data[1]);
		Entry word = WordSearcher.getInstance().getWordByIndex(Integer.parseInt(data[0]), 1);
		List<String> shown = shown(7);
		// The picture's lines are: the size, then the frame, then the word's stem, and the icon
		// last.
		assertEquals(FRAME, shown.get(1));
		assertEquals(word.getStem(), shown.get(2));
		assertTrue(shown.get(shown.size() - 1).startsWith("Bitmap for resource:com.mibetia.dict.engpol.free:drawable/icon_free"));
		// the starter hands over to the chosen interval
		assertEquals(WidgetSeekBarPreference.intervalMillis(49), alarm(7).interval);
	}

	/**
	 * After the purchase, the Favorites source is accepted without a buy dialog. An empty list
	 * draws a notice and taps start nothing.
	 */
	@Test
	public void inPremiumTheWordListSourcesStayAndDrawTheirWordsOrANotice() throws Exception {
		becomePremium();
		WordListManager lists = WordListManager.getInstance();
		Entry house = WordSearcher.getInstance().getWordByIndex(26, 0);
		Entry tortoise = WordSearcher.getInstance().getWordByIndex(55, 1);
		lists.add(WordListType.Recents, tortoise);
		WidgetConfiguration activity = configure(7);
		assertEquals("Widget settings", activity.getTitle().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.radiogroup_pref.radiobutton2).performClick();
		idle();
		// No new dialog was created, so the premium build let the source through.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		click(activity, 4);
		assertEquals(1, WidgetHelper.getPreferences(context, 7).getInt("widgetWordSource", -1));

		fire(7);
		assertEquals("There is no favorite word available!", shown(7).get(2));
		assertNull(tap(7));

		lists.add(WordListType.Favorites, tortoise);
		lists.add(WordListType.Favorites, house);
		// The update broadcast re-arms widget 7, so fire() has an alarm to trigger.
		periodicUpdate(7);
		fire(7);
		// Favourites hold tortoise in language 1 and house in language 0. Widget 7, whose language
		// was never changed, is expected to draw house.
		assertEquals("house", shown(7).get(2));
		assertEquals("26,0", tap(7).getDataString());

		// A second widget takes Recents. Recents holds only tortoise, in language 1, and widget 8
		// still draws the recent-word notice.
		activity = configure(8);
		activity.findViewById(R.radiogroup_pref.radiobutton3).performClick();
		click(activity, 4);
		fire(8);
		assertEquals("There is no recent word available!", shown(8).get(2));
	}

	/**
	 * Without storage the widget draws a notice and keeps no alarm. Without the database it
	 * retries every 30000 ms until a word can be drawn.
	 */
	@Test
	public void withoutSdCardOrDatabaseANoticeIsDrawnAndRetriedUntilTheWordComes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WidgetConfiguration activity = configure(7);
		click(activity, 3);
		click(activity, 4);
		fire(7);
		// With storage removed the picture has no frame line: the size line comes first, then the
		// notice.
		assertEquals(Arrays.asList("Bitmap (250 x 110)", "Waiting for sdcard!"), shown(7).subList(0, 2));
		// After this notice no alarm is left, so only a later update broadcast can re-arm the
		// widget.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a restart drops the pending intents (Robolectric would keep the starter's extra in them,
		// where Android replaces the extras of an updated pending intent)
		ShadowPendingIntent.reset();
		// The update broadcast re-arms widget 7 now that storage is back.
		periodicUpdate(7);
		fire(7);
		// The database notice is the second line, right after the size line.
		assertEquals("Please start the application to install the database!", shown(7).get(1));
		// While the database is missing, the widget retries every 30000 ms.
		assertEquals(30000, alarm(7).interval);

		installDatabase();
		fire(7);
		assertFalse(shown(7).contains("Please start the application to install the database!"));
		// The language was never changed in this configuration, so the tap's data ends in language
		// 0.
		assertTrue(tap(7).getDataString().endsWith(",0"));
		assertEquals(WidgetSeekBarPreference.intervalMillis(49), alarm(7).interval);
	}

	/**
	 * Progress 25 gives 360000 ms and progress 79 gives 3600000 ms. Widget 9 is bound but never
	 * configured, so the broadcast for 7, 8 and 9 schedules only two alarms.
	 */
	@Test
	public void thePeriodicUpdateReArmsEachConfiguredWidgetWithItsInterval() {
		WidgetConfiguration activity = configure(7);
		((SeekBar) activity.findViewById(R.seekpref.seek_bar)).setProgress(25);
		click(activity, 4);
		activity = configure(8);
		((SeekBar) activity.findViewById(R.seekpref.seek_bar)).setProgress(79);
		click(activity, 4);
		// Id 9 belongs to the provider but has no stored settings, and it gets no alarm.
		shadowOf(widgets).bindAppWidgetId(9, provider());

		periodicUpdate(7, 8, 9);
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(360000, alarm(7).interval);
		assertEquals(3600000, alarm(8).interval);
		// A re-armed alarm first fires 2000 ms from now, then repeats at the widget's interval.
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarm(8).triggerAtTime);
	}

	/**
	 * Deleting widget 7 empties its preferences and cancels its alarm. Widget 8 keeps both; its
	 * widgetLanguage reads 0 because it was never changed.
	 */
	@Test
	public void deletingAWidgetCancelsItsAlarmAndClearsItsSettings() {
		click(configure(7), 4);
		click(configure(8), 4);

		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		idle();
		assertTrue(WidgetHelper.getPreferences(context, 7).getAll().isEmpty());
		assertNull(alarm(7));
		assertEquals(0, WidgetHelper.getPreferences(context, 8).getInt("widgetLanguage", -1));
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/**
	 * The provider component, used to bind ids and to address the update and delete broadcasts.
	 */
	private ComponentName provider() {
		return new ComponentName(context, WidgetProvider.class);
	}

	/** Binds a widget and opens its configuration, as the launcher does when the widget is placed. */
	private WidgetConfiguration configure(int id) {
		// Binding ties the id to WidgetProvider, so the views later pushed for the id can be read
		// back by shown() and tap().
		shadowOf(widgets).bindAppWidgetId(id, provider());
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(context, WidgetConfiguration.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup() runs create, start and resume. The idle then lets posted work finish before the
		// test clicks anything.
		WidgetConfiguration activity = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Clicks a preference row by position: row 3 toggles the background and row 4 confirms. The
	 * idle lets the click's posted work run.
	 */
	private static void click(WidgetConfiguration activity, int row) {
		shadowOf(activity.getListView()).performItemClick(row);
		idle();
	}

	/** The system's own update broadcast, which names the provider and all its widgets. */
	private void periodicUpdate(int... ids) {
		// Idling delivers the broadcast to WidgetProvider before the caller checks alarms or fires
		// them.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		idle();
	}

	/**
	 * Returns the first scheduled alarm whose pending intent carries this widget id, or null when
	 * none does, as after a delete. Intents without the extra read -1 and match no widget.
	 */
	private ScheduledAlarm alarm(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == id) {
				return alarm;
			}
		}
		return null;
	}

	private void fire(int id) {
		// Fires the widget's alarm, then idles so the resulting broadcast reaches the provider and
		// the widget is redrawn.
		alarms.fireAlarm(alarm(id));
		idle();
	}

	/** What the widget's picture shows, layer by layer: its size, frame, texts and icon. */
	private List<String> shown(int id) {
		// getViewFor gives the views last pushed for the id. Their image holds a BitmapDrawable
		// whose description TextCanvas has built.
		ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetImageView);
		// Splitting on "\n" gives the size line, then one line per bitmap or text drawn on it.
		return Arrays.asList(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription().split("\n"));
	}

	/** Taps the widget; gives the activity it starts, if any. */
	private Intent tap(int id) {
		// Clicking runs the image's click intent. getNextStartedActivity returns null when nothing
		// was started, as with an empty favourites list.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetImageView).performClick();
		return shadowOf((Application) context).getNextStartedActivity();
	}

	/** Buys the full version through the stand-in store, as the main screen's start does. */
	private void becomePremium() throws Exception {
		// Purchase handling starts activities of its own. Those are cleared so that tap() returns
		// only what the widget starts.
		installDatabase();
		startBought();
		shadowOf((Application) context).clearNextStartedActivities();
	}
}
