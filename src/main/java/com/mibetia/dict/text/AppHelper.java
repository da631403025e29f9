/*
 * Static helpers for the free edition of the app. The volume methods step the music stream through
 * one cached AudioManager. The upsell dialogs log a Google Analytics event for each button press,
 * then either open the store page of the full-version package or start an in-app purchase through
 * BillingManager. A persistent notification offers a shortcut to ShareTranslateActivity.
 * showNotification and cancelNotification share notification id 6234, so the cancel removes
 * exactly what was posted.
 */
package com.mibetia.dict.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.BillingManager;
import com.mibetia.dict.ShareTranslateActivity;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AppHelper {
	private static final String TAG = AppHelper.class.getName();

	/**
	 * Filled lazily by getAudioManager and never reset.
	 */
	private static AudioManager audioManager;

	/**
	 * Only the first caller's Activity is used to look up the service; the Activity arguments of
	 * later calls are ignored.
	 */
	private static AudioManager getAudioManager(Activity activity) {
		if (audioManager == null)
			audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		return audioManager;
	}

	/**
	 * Raises the music stream by one step with the system volume UI shown; always returns true.
	 */
	public static boolean raiseVolume(Activity activity) {
		getAudioManager(activity).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
		return true;
	}

	/**
	 * Mirror of raiseVolume: one step down, volume UI shown, always true.
	 */
	public static boolean lowerVolume(Activity activity) {
		getAudioManager(activity).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
		return true;
	}

	private static void openMarketPage(Context context) {
		try {
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="
					+ context.getResources().getString(R.string.fullVersionPackage)));
			context.startActivity(intent);
		} catch (Exception e) {
			Log.d(TAG, "Error while starting market intent", e);
		}
	}

	public static void showBuyDialog(Context context) {
		showBuyDialog(context, null);
	}

	/**
	 * The optional listener runs first for both buttons, with the same dialog and which arguments,
	 * so which tells the buttons apart. The analytics event, the dismiss and, for the positive
	 * button, the store page follow. The dialog is not cancelable, so back cannot close it and one
	 * button always runs.
	 */
	public static void showBuyDialog(final Context context, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Not Available!")
				.setMessage("This functionality is not available in the free version!\n\nDo you want to buy the full version?")
				.setPositiveButton("Of course!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onClick(dialog, which);
						EasyTracker.getInstance(context).send(MapBuilder.createEvent("usage", "buydialog", "buy", 0l).build());
						dialog.dismiss();
						AppHelper.openMarketPage(context);
					}
				})
				.setNegativeButton("Not now...", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onClick(dialog, which);
						EasyTracker.getInstance(context).send(MapBuilder.createEvent("usage", "buydialog", "notnow", 0l).build());
						dialog.dismiss();
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same shape as showBuyDialog, but the message embeds the price BillingManager reports when
	 * the dialog is built. The positive button starts an in-app purchase instead of opening the
	 * store.
	 */
	public static void showInAppPurchaseDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Not Available!")
				.setMessage(
						"This functionality is not available in the free version!\n\nDo you want to buy the full version for "
								+ BillingManager.getInstance().getPrice() + "?\n\nFull version extensions:\n" + activity.getString(R.string.full_version_functions))
				.setPositiveButton("Of course!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EasyTracker.getInstance(activity).send(MapBuilder.createEvent("usage", "buydialog", "buy InApp", 0l).build());
						dialog.dismiss();
						BillingManager.getInstance().purchase(activity);
					}
				})
				.setNegativeButton("Not now...", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EasyTracker.getInstance(activity).send(MapBuilder.createEvent("usage", "buydialog", "notnow InApp", 0l).build());
						dialog.dismiss();
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Formats text_favorites_limit with 20 as its argument; unlike the other dialogs this one is
	 * cancelable and sends no analytics event.
	 */
	public static void showFavoritesLimitDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.text_favorites_limit, 20)).setTitle(R.string.title_favorites_limit)
				.setCancelable(true).setPositiveButton("Buy full version", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						AppHelper.openMarketPage(context);
					}
				}).setNegativeButton("Not now...", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Uses the context from StaticContextApplication, so no Activity is needed; the notification
	 * is ongoing and alerts only once.
	 */
	public static void showNotification() {
		Context context = StaticContextApplication.getAppInstance();
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);

		nBuilder.setContentTitle(context.getString(R.string.title_notification))
				.setContentText(context.getString(R.string.text_notification))
				.setTicker(context.getString(R.string.title_notification)).setOngoing(true)
				.setPriority(-256).setOnlyAlertOnce(true);
		
		// The small icon follows the free/full setting at the time of posting.
		if (AppSettings.getInstance().isFreeVersion())
			nBuilder.setSmallIcon(R.drawable.icon_free);
		else
			nBuilder.setSmallIcon(R.drawable.icon_full);

		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so each
		// repost carries a freshly built intent.
		nBuilder.setContentIntent(PendingIntent.getActivity(context, 754801, new Intent(context,
				ShareTranslateActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));

		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(6234, nBuilder.build());
	}

	/**
	 * Must use the same id as showNotification to remove its notification.
	 */
	public static void cancelNotification() {
		Context context = StaticContextApplication.getAppInstance();

		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(6234);
	}
}
