/*
 * Robolectric tests of ShareTranslateActivity, which translates text handed in from outside. The
 * inputs covered are shared plain text, a quick-search link, a search action with EXTRA_QUERY, the
 * clipboard notification, and empty or unknown input. Each test installs the database and builds
 * the activity from an intent through start. It then reads the source title and the lines drawn in
 * the detail view. The free build's result overlay and buy dialog are checked too.
 */
package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.wordlists.WordListManager;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode gives real font measurement for the drawn lines that shown reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTranslateActivityTest extends AppTestCase {

	@Test
	public void sharedTextShowsItsBestMatchWithPhrasesAndAFavouriteStar() throws Exception {
		installDatabase();
		ShareTranslateActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "  House\nwith a garden"));
		assertEquals("Shared text", title(activity));
		// Phrases such as "dog house" appear after the word itself, so the test waits for them.
		idleUntil(() -> shown(activity).contains("dog house"));
		List<String> shown = shown(activity);
		assertEquals(Arrays.asList("house", " [haʊs]", "- budynek", "- dom"), shown.subList(0, 4));
		assertTrue(shown.contains("in the house"));
		// Showing the word also puts it at the head of the recents list.
		assertEquals("house", WordListManager.getInstance().load(WordListType.Recents).get(0).getHeadword());

		View star = find(activity, R.detail_view.favoritesButton);
		// The star toggles: one click adds the word to favorites and selects the star, and the
		// next click removes it.
		star.performClick();
		assertTrue(star.isSelected());
		assertEquals("house", stems(WordListType.Favorites));
		star.performClick();
		assertEquals("", stems(WordListType.Favorites));
	}

	@Test
	public void quickSearchLinkOpensTheRankedWordOrLooksUpItsText() throws Exception {
		installDatabase();
		// "55,1" is an index and language pair, opening entry 55 of the Polish side, "żółw". Data
		// that is not such a pair, like "hot", is looked up as text.
		ShareTranslateActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("55,1")));
		assertEquals("Quick search", title(activity));
		assertEquals(Arrays.asList("żółw", "- tortoise", "- turtle"), shown(activity));

		assertEquals("hot", shown(start(new Intent(Intent.ACTION_VIEW, Uri.parse("hot")))).get(0));
	}

	@Test
	public void colorDictSearchFindsTheClosestHeadword() throws Exception {
		installDatabase();
		// "Żółwie" is not a headword, so the closest one, "żółw", is shown.
		ShareTranslateActivity activity = start(new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", "Żółwie"));
		assertEquals("Shared text", title(activity));
		assertEquals(Arrays.asList("żółw", "- tortoise", "- turtle"), shown(activity));
	}

	@Test
	public void clipboardSettingPostsTheNotificationThatTranslatesTheClipboard() throws Exception {
		installDatabase();
		// The setting is written before the main screen starts, and that start posts notification
		// 6234.
		AppSettings.getInstance().getPreferences().edit().putBoolean("translateClipboard", true).commit();
		startMain(null);
		Notification notification = shadowOf((NotificationManager) context.getSystemService(
				android.content.Context.NOTIFICATION_SERVICE)).getNotification(6234);
		assertEquals("Clipboard translation", shadowOf(notification).getContentTitle().toString());

		// Only the first line of the clip is translated, so "Łódź" becomes the headword "łódź".
		clipboard().setPrimaryClip(ClipData.newPlainText("copied", "Łódź\nna jeziorze"));
		// The notification's content intent is started directly, as a tap on it would.
		ShareTranslateActivity activity = start(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("Clipboard", title(activity));
		assertEquals(Arrays.asList("łódź", "- boat"), shown(activity));
	}

	@Test
	public void emptyOrUnknownInputIsReported() throws Exception {
		installDatabase();
		// Blank text, a search action without a query and an intent with no action all give the
		// same title.
		assertEquals("Nothing to translate!", title(start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "   "))));
		assertEquals("Nothing to translate!", title(start(new Intent("colordict.intent.action.SEARCH"))));
		assertEquals("Nothing to translate!", title(start(new Intent())));

		ShareTranslateActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Xyzzy"));
		// Unknown text is lower-cased in the not-found message, and no lines are drawn.
		assertEquals("'xyzzy' is not in the dictionary.", ((TextView) find(activity, R.detail_view.notFound)).getText().toString());
		assertEquals(0, shown(activity).size());
	}

	@Test
	public void freeBuildCoversTheResultAndItsBuyDialogLeadsToTheStore() throws Exception {
		installDatabase();
		ShareTranslateActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "book"));
		assertEquals(View.VISIBLE, find(activity, R.share_translate.freeOverlay).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This functionality is not available in the free version!\n\nDo you want to buy the full version?",
				shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals("market://details?id=com.mibetia.dict.engpol",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private ShareTranslateActivity start(Intent intent) {
		// setClass keeps the caller's action, data and extras and aims the intent at the activity.
		// setup runs it through resume, and idle lets posted work finish before checks.
		intent.setClass(context, ShareTranslateActivity.class);
		ShareTranslateActivity activity = Robolectric.buildActivity(ShareTranslateActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static String title(ShareTranslateActivity activity) {
		return ((TextView) find(activity, R.detail_view.sourceTitle)).getText().toString();
	}

	private static List<String> shown(ShareTranslateActivity activity) {
		// Pending work runs first, so lines drawn after a lookup are included.
		idle();
		return drawnTexts(find(activity, R.detail_view.detailView));
	}

	/**
	 * Stems are joined with no separator, so an empty list gives "" and a single word gives that
	 * word.
	 */
	private static String stems(WordListType type) throws Exception {
		StringBuilder out = new StringBuilder();
		for (Entry entry : WordListManager.getInstance().load(type)) {
			out.append(entry.getStem());
		}
		return out.toString();
	}
}
