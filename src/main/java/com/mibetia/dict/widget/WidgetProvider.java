/*
 * Renders each home-screen widget as one bitmap. A random dictionary entry, taken from the whole
 * section, the favourites or the recents, is drawn by a WordCellView; when there is none, a status
 * message is drawn instead. Both sit on an optional frame, with the app icon at the bottom right.
 * onReceive passes update broadcasts that carry a widget id to updateWidget; those without an id
 * reschedule every widget from its stored interval. updateWidget also picks the next alarm, and
 * deletion cancels the widget's alarm and wipes its preferences.
 */
package com.mibetia.dict.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.WordCellView;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.wordlists.WordListManager;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Pixel sizes are read once from dimension resources at class load; all bitmap and layout
	 * coordinates below are built from them.
	 */
	private static int paddingWidth;
	private static int paddingHeight;
	private static int widgetWidth;
	private static int widgetHeight;
	private static int iconSize;

	private Random random = new Random();
	static {
		Resources resources = StaticContextApplication.getAppInstance().getResources();
		paddingWidth = resources.getDimensionPixelSize(R.dimen.widget_padding_width);
		paddingHeight = resources.getDimensionPixelSize(R.dimen.widget_padding_height);
		widgetWidth = resources.getDimensionPixelSize(R.dimen.widget_width);
		widgetHeight = resources.getDimensionPixelSize(R.dimen.widget_height);
		iconSize = resources.getDimensionPixelSize(R.dimen.widget_icon_size);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent
				.getAction())) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// A specific widget id comes from WidgetHelper's alarms. Without one, every widget of
			// this provider is rescheduled instead.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				boolean sdCardRetry = intent.getBooleanExtra(
						WidgetHelper.sdCardUpdateAction, false);
				boolean startup = intent.getBooleanExtra(
						WidgetHelper.starterAction, false);
				
				updateWidget(context, appWidgetId, sdCardRetry, startup);
			} else {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] ids = appWidgetManager.getAppWidgetIds(intent.getComponent());
				for (int i = 0; i < ids.length; ++i) {
					SharedPreferences prefs = WidgetHelper.getPreferences(context, ids[i]);
					if (prefs != null) {
						// −1 marks a file with no stored interval, and such widgets are skipped;
						// one hour (3600000 ms) still fits in the int cast.
						int updatePeriod = (int) prefs.getLong("widgetupdatetime", -1);
						if (updatePeriod != -1) {
							WidgetHelper.scheduleUpdate(context, ids[i], 0, updatePeriod);
						}
					}
				}
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // Deletion is handled explicitly for a single id, and the broadcast then goes to
            // onDeleted.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// A period of −1 cancels the alarm. Extras are ignored when PendingIntents are
			// matched, so this also cancels a pending starter or retry alarm.
			WidgetHelper.scheduleUpdate(context, appWidgetId, 0, -1);

			SharedPreferences widgetPreferences = WidgetHelper.getPreferences(
					context, appWidgetId);
			SharedPreferences.Editor editor = widgetPreferences.edit();
			editor.clear();
			editor.commit();
		}

		super.onDeleted(context, appWidgetIds);
	}

	private void updateWidget(Context context, int appWidgetId,
			boolean sdCardRetry, boolean startup) {
		SharedPreferences widgetPreferences = WidgetHelper.getPreferences(context,
				appWidgetId);

		boolean transparentBackground = widgetPreferences.getBoolean("widgettransparentbackground", false);
		// A transparent widget always uses Theme.Dark whatever the app theme is; the style is then
		// looked up by name in this package.
		String themeName = transparentBackground ? "Theme.Dark" : AppSettings.getInstance().getThemeName();
		int styleId = context.getResources().getIdentifier(themeName, "style", context.getPackageName());
		context.setTheme(styleId);

		WordSearcher wordEntryHandler = WordSearcher.getInstance();

		Entry wordDetails = null;
		int selectedIndex = -1;

		Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Drawable background = null;
		if (!transparentBackground) {
			// create background frame
			background = AppSettings.getInstance().getFrameDrawable();
			// fit frame to the bitmap
			background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		
		// −1 is passed through unchanged when no language has been stored.
		int language = widgetPreferences.getInt("widgetLanguage", -1);
		int source = widgetPreferences.getInt("widgetWordSource", 0);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		try {
			if (source == 0) {
				// The index is drawn from [0, count). A count of 0 makes nextInt throw, the catch
				// below handles it, and wordDetails stays null.
				selectedIndex = random.nextInt(wordEntryHandler.getSectionWordCount(language));
				wordDetails = wordEntryHandler.getWordByIndex(selectedIndex, language);
			} else {
				List<Entry> wordList = null;
				if (source == 1) {
					wordList = WordListManager.getInstance().getWords(WordListManager.WordListType.Favorites);
				} else {
					wordList = WordListManager.getInstance().getWords(WordListManager.WordListType.Recents);
				}

				// Entries whose type differs from the chosen language are removed, so only words
				// of that language can be picked.
				Iterator<Entry> it = wordList.iterator();
				while (it.hasNext()) {
					if (it.next().getType() != language) {
						it.remove();
					}
				}

				// An empty filtered list makes nextInt(0) throw, which leads to the "no word
				// available" message. The entry's rank becomes the index used by the click intent.
				wordDetails = wordList.get(random.nextInt(wordList.size()));
				selectedIndex = wordDetails.getRank();
			}

			// schedule next update based on update preferences
			if (startup) {
				WidgetHelper.scheduleUpdate(context, appWidgetId, 0, (int)widgetPreferences.getLong("widgetupdatetime", -1));
			} else if (sdCardRetry) {
				int updatePeriod = (int)widgetPreferences.getLong("widgetupdatetime", -1);
				WidgetHelper.scheduleUpdate(context, appWidgetId, updatePeriod, updatePeriod);
			}
		} catch (Exception e) {
			Log.d("WidgetProvider", "Dictionary does not exists.");

			if (!startup) {
				WidgetHelper.scheduleSdCardRetry(context, appWidgetId);
			}
		}
		
		TextView notificationText = null;
		WordCellView wordView = null;
		if (wordDetails != null) {
			wordView = new WordCellView(context);

			wordView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			wordView.setVisibility(View.VISIBLE);
			wordView.setPadding(paddingWidth, paddingHeight, paddingWidth,
					paddingHeight);
			wordView.setIconsShowing(false);
			wordView.setDrawBackground(false);
			// The view is never attached to a window, so it is laid out by hand at widget size
			// before it can be drawn.
			wordView.layout(0, 0, widgetWidth, widgetHeight);
			wordView.setDetailed(true);

			wordView.setDto(wordDetails);

			// Index 42 in language 1 gives the data "42,1", which ReferenceActivity receives as a
			// search.
			String uriString = Integer.toString(selectedIndex) + ","
					+ Integer.toString(language);

			Intent i = new Intent(Intent.ACTION_SEARCH, Uri.parse(uriString),
					context, ReferenceActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Every widget uses request code 0 here; the data URIs differ, so each widget keeps
			// its own click intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					i, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widgetImageView,
					pendingIntent);
		} else {
			notificationText = new TextView(context);
			notificationText.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			notificationText.setVisibility(View.VISIBLE);
			notificationText.setPadding(paddingWidth, paddingHeight, paddingWidth,
					paddingHeight);
			notificationText.layout(0, 0, widgetWidth, widgetHeight);

			// An unmounted external storage takes precedence over the source-specific messages.
			String sdcardState = Environment.getExternalStorageState();
			if (!sdcardState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				notificationText.setText("Waiting for sdcard!");
			} else if (source == 0) {
				notificationText
						.setText("Please start the application to install the database!");
			} else if (source == 1) {
				notificationText.setText("There is no favorite word available!");
			} else {
				notificationText.setText("There is no recent word available!");
			}
			
			// White text on the transparent background, black on the frame.
			if (transparentBackground) {
				notificationText.setTextColor(Color.WHITE);
			} else {
				notificationText.setTextColor(Color.BLACK);				
			}
		}

		BitmapDrawable icon = (BitmapDrawable) context.getResources().getDrawable(
				AppSettings.getInstance().isFreeVersion() ? R.drawable.icon_free : R.drawable.icon_full);

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// Drawing order is frame, then word or message, then the icon on top.
		if (background != null) {
			background.draw(canvas);			
		}

		if (wordView != null) {
			wordView.draw(canvas);
		} else {
			notificationText.draw(canvas);
		}

		// The icon's right edge is inset by paddingWidth and its bottom is flush. Width 300,
		// height 150, padding 10 and icon 32 give Rect(258, 118, 290, 150).
		canvas.drawBitmap(icon.getBitmap(), null, new Rect(widgetWidth
				- paddingWidth - iconSize, widgetHeight - iconSize, widgetWidth
				- paddingWidth, widgetHeight), null);

		// The entire widget is pushed as this single bitmap; the RemoteViews layout contributes
		// only the image view and its click intent.
		updateViews.setImageViewBitmap(R.id.widgetImageView, bitmap);

		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
				updateViews);
	}
}
