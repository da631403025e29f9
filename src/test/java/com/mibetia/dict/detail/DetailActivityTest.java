/*
 * Robolectric tests of the word detail screen opened from the main list. They cover page contents,
 * the grid and floating window on large screens, paging through recents and zoom limits. They also
 * cover free and bought taps and long presses, speech mode, a phrase reply that arrives late, and
 * TextLayout measurement. Most tests start ReferenceActivity through startApp or startBought,
 * which sets main; openRow then clicks a row, builds the DetailActivity subclass the click asked
 * for and waits for the phrases. Checks read lines drawn on the current pager page, and tap and
 * swipe send touch events placed from where a line was drawn.
 */
package com.mibetia.dict.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.jess.ui.TwoWayGridView;
import com.mibetia.dict.AppSettings;
import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.DetailedWordListAdapter;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.text.TextLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode gives real text measurement, which tap positions and text sizes depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest extends AppTestCase {

	/**
	 * The running main screen; openRow looks up its list or grid, so it must be set first.
	 */
	private ReferenceActivity main;

	@Test
	public void tappingARowShowsTheWordItsTranslationsAndThePhrasesHoldingIt() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Row 26 is "house": its page shows the headword, pronunciation and translations, then the
		// phrases holding it.
		DetailActivity detail = openRow(26).get();

		List<String> shown = drawnTexts(page(detail));
		assertEquals(Arrays.asList("house", " [haʊs]", "- budynek", "- dom"), shown.subList(0, 4));
		assertTrue(shown.containsAll(Arrays.asList("dog house", "- buda", "in the house", "- w domu")));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreensListTheWordsInAGridAndShowAWordInAFloatingWindow() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		TwoWayGridView grid = find(main, R.main.referenceGrid);
		// With xlarge-land qualifiers the layout has a grid and no list, so openRow falls back to
		// the grid.
		assertNull(find(main, R.main.referenceList));
		idleUntilWords(grid);
		assertTrue(grid.getAdapter() instanceof DetailedWordListAdapter);
		assertTrue(grid.getChildCount() > 0);
		assertEquals("apple", ((Entry) grid.getItemAtPosition(0)).getStem());
		DetailActivity detail = openRow(26).get();

		// On large screens the row asks for FloatingDetailActivity, which is why openRow builds
		// the class named in the intent; the window width comes from floating_detail_width.
		assertTrue(detail instanceof FloatingDetailActivity);
		assertEquals(detail.getResources().getDimensionPixelSize(R.dimen.floating_detail_width),
				detail.getWindow().getAttributes().width);
		assertEquals(Arrays.asList("house", " [haʊs]", "- budynek", "- dom"), drawnTexts(page(detail)).subList(0, 4));
	}

	@Test
	public void arrowsAndPagerMoveThroughRecents() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// Opening "to go" (row 20) and destroying it leaves it in recents, so "house" has a
		// previous word but, being newest, no next one.
		openRow(20).pause().stop().destroy();
		DetailActivity detail = openRow(26).get();
		assertTrue(find(detail, R.detail_view.prevButton).isEnabled());
		assertFalse(find(detail, R.detail_view.nextButton).isEnabled());

		find(detail, R.detail_view.prevButton).performClick();
		// The page change takes time, so the check polls until "to go" is drawn.
		settle(() -> drawnTexts(page(detail)).contains("to go"));
		assertEquals(Arrays.asList("to go", " [ɡəʊ]", "- chodzić", "- iść", "- jechać"), drawnTexts(page(detail)));
		assertFalse(find(detail, R.detail_view.prevButton).isEnabled());
		assertTrue(find(detail, R.detail_view.nextButton).isEnabled());

		ViewPager pager = find(detail, R.detail.viewPager);
		// Dragging from the right edge to x=10 moves forward again to "house".
		swipe(pager, pager.getWidth() - 10, 10);
		settle(() -> drawnTexts(page(detail)).contains("house"));
		assertTrue(find(detail, R.detail_view.prevButton).isEnabled());
		assertFalse(find(detail, R.detail_view.nextButton).isEnabled());
	}

	@Test
	public void zoomStaysWithinBoundsAndIsKeptForTheNextOpening() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		ActivityController<? extends DetailActivity> first = openRow(26);
		DetailActivity detail = first.get();
		float base = textSize(detail, "house");

		// Zoom runs in steps of 0.2 of the base, from 0.6 to 1.4. Two zoom-ins reach 1.4, and the
		// third must leave it there with the button disabled; five zoom-outs likewise stop at 0.6.
		click(detail, R.detail_view.zoomInButton, 3);
		assertFalse(find(detail, R.detail_view.zoomInButton).isEnabled());
		assertEquals(base * 1.4f, textSize(detail, "house"), 0.01f);
		click(detail, R.detail_view.zoomOutButton, 5);
		assertFalse(find(detail, R.detail_view.zoomOutButton).isEnabled());
		assertEquals(base * 0.6f, textSize(detail, "house"), 0.01f);
		click(detail, R.detail_view.zoomInButton, 1);
		first.pause().stop().destroy();

		// One zoom-in from 0.6 gives 0.8, one step below normal, saved as -1; the next page opens
		// at that size with zoom-out still enabled.
		assertEquals(-1, AppSettings.getInstance().getZoomModeOnDetail());
		DetailActivity again = openRow(20).get();
		assertEquals(base * 0.8f, textSize(again, "to go"), 0.01f);
		assertTrue(find(again, R.detail_view.zoomOutButton).isEnabled());
	}

	@Test
	public void freeBuildOffersThePurchaseForAWordTapAndCopiesNothing() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		DetailActivity detail = openRow(26).get();

		// Offset 2 lands on "dom", past the "- " prefix; a 100 ms hold is a tap and a 2000 ms hold
		// a long press.
		tap(page(detail), "- dom", 2, 100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This functionality is not available in the free"
				+ " version!\n\nDo you want to buy the full version for $1.99?"));
		dialog.dismiss();

		// In the free build a long press copies nothing, and the page stays on "house".
		tap(page(detail), "- dom", 2, 2000);
		assertFalse(clipboard().hasPrimaryClip());
		assertEquals("house", drawnTexts(page(detail)).get(0));
	}

	@Test
	public void premiumWordTapLooksUpTheTappedWord() throws Exception {
		installDatabase();
		main = startBought().get();
		DetailActivity detail = openRow(26).get();

		// Offset 2 in "- w domu" hits "w", which is not a headword, so an alert reports it.
		tap(page(detail), "- w domu", 2, 100);
		assertEquals("The word 'w' could not be found!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Tapping "dom" opens it as a new page; prev is enabled because "house" is behind it.
		tap(page(detail), "- dom", 2, 100);
		settle(() -> drawnTexts(page(detail)).get(0).equals("dom"));
		assertEquals(Arrays.asList("dom", "- home", "- house"), drawnTexts(page(detail)));
		assertTrue(find(detail, R.detail_view.prevButton).isEnabled());
	}

	@Test
	public void premiumLongPressCopiesTheItemToTheClipboard() throws Exception {
		installDatabase();
		main = startBought().get();
		DetailActivity detail = openRow(26).get();

		// Offset 4 falls inside "budynek"; the long press copies the word without its prefix and
		// keeps the page.
		tap(page(detail), "- budynek", 4, 2000);
		assertEquals("budynek", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Word 'budynek' has been copied to clipboard", ShadowToast.getTextOfLatestToast());
		assertEquals("house", drawnTexts(page(detail)).get(0));
	}

	@Test
	public void speechModeSpeaksThroughTheEngineOrSaysThereIsNoVoice() throws Exception {
		// English is made available and the init callback is fired by hand with SUCCESS, which
		// leaves the speaker button enabled.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		DetailActivity detail = openRow(26).get();

		assertTrue(find(detail, R.detail_view.speakerButton).isEnabled());
		// The speaker turns on speech mode, so a tap speaks the tapped line instead of looking it
		// up; Polish has no voice, so "dom" gives the no-voice alert.
		find(detail, R.detail_view.speakerButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are in speech mode!"));
		tap(page(detail), "house", 1, 100);
		assertEquals("house", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		tap(page(detail), "- dom", 2, 100);
		assertEquals("Voice for Polish language is not availble on your device, so it is not possible to say this text!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void withoutVoiceDataTheInstallIsOfferedAndSpeechSaysThereIsNoVoice() throws Exception {
		// Speech mode is set in settings beforehand, because with the voice check failing the
		// speaker button is disabled.
		AppSettings.getInstance().setSpeechModeOnDetail(true);
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		// The failed check shows the voice data offer as the first dialog.
		assertEquals("Voice data missing", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle().toString());
		DetailActivity detail = openRow(26).get();
		assertFalse(find(detail, R.detail_view.speakerButton).isEnabled());

		tap(page(detail), "house", 1, 100);
		assertEquals("Voice for English language is not availble on your device, so it is not possible to say this text!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPhraseReplyThatComesAfterTheUserMovedOnIsNotShownOnTheNewPage() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		openRow(20).pause().stop().destroy();
		AdapterView<?> list = find(main, R.main.referenceList);
		// The click is made here rather than through openRow, so the page can be built while the
		// searcher is held.
		list.performItemClick(null, 26, list.getItemIdAtPosition(26));
		// The searcher is held until the page of "house" has asked for its phrases.
		ReentrantLock searcher = ReflectionHelpers.getField(WordSearcher.getInstance(), "lock");
		// Taking the searcher's private lock makes the phrase search for "house" wait until the
		// page exists.
		searcher.lock();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started(DetailActivity.class)).setup().get();
		settle(() -> find(detail, R.detail_view.phraseProgress) != null);
		// Unlocking lets the search finish on its thread and post its reply.
		searcher.unlock();
		// The phrases of "house" arrive, and before they are handled the user goes back to "to go".
		long end = System.currentTimeMillis() + 30000;
		while (!replyWaiting() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Going back while the reply is still queued is the race under test.
		find(detail, R.detail_view.prevButton).performClick();
		ViewPager pager = find(detail, R.detail.viewPager);
		// the page set-up the pager runs 300 ms after the swipe, with the reply still waiting
		detail.setScreenByView(((DetailPagerAdapter) pager.getAdapter()).pageViewAt(0));
		settle(() -> find(detail, R.detail_view.phraseProgress).getVisibility() == View.GONE);

		// Only the lines of "to go" are drawn, so the late phrases were dropped.
		assertEquals(Arrays.asList("to go", " [ɡəʊ]", "- chodzić", "- iść", "- jechać"), drawnTexts(page(detail)));
	}

	@Test
	public void aTapInTheGapOfASpacedSlashIsAWordTap() throws Exception {
		startApp(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		DetailView view = page(openRow(26).get());
		Entry entry = new Entry();
		entry.setStem("house");
		entry.getExamples().add("dom / budynek");
		// A made-up entry whose only example is "dom / budynek" replaces the page content.
		view.setTranslation(entry);
		settle(() -> drawnTexts(view).contains("- dom / budynek"));

		// Offset 6 puts the touch 2 px into the slash of "- dom / budynek"; the free-build dialog
		// shows it was handled as a word tap.
		tap(view, "- dom / budynek", 6, 100);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("This functionality is not available in the free version!"));
	}

	@Test
	public void aCharacterWiderThanTheWidthTakesALineOfItsOwn() throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(30);
		// Height of one line, to compare wrapped heights with.
		float lineHeight = TextLayout.measureSingleLine("W", paint).y;
		int api = Build.VERSION.SDK_INT;
		try {
			for (int sdk : new int[] { api, 15 }) {
				// SDK_INT is patched for each run and restored in finally, since it is a static
				// field that other tests read.
				ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
				// measured on a thread of its own, so a layout that never ends fails the test
				FutureTask<PointF> measuring = new FutureTask<PointF>(() -> TextLayout.measureWrapped("WW", paint, 5));
				Thread thread = new Thread(measuring);
				// Daemon, so a hung layout thread does not keep the JVM alive once the 10 second
				// timeout fails the test.
				thread.setDaemon(true);
				thread.start();
				PointF size = measuring.get(10, TimeUnit.SECONDS);
				// Width 5 is narrower than one "W", so each "W" takes its own line: the size is
				// one W wide and two lines high.
				assertEquals(paint.measureText("W"), size.x, 0.5f);
				assertEquals(2 * lineHeight, size.y, 0.5f);
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
		}
	}

	@Test
	public void wrappedTextMeasuresAsWideAsItsWidestLineBelowApi16() throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(30);
		int api = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		List<String> lines = new ArrayList<String>();
		PointF size;
		try {
			// drawText is overridden to record each line drawn instead of painting it.
			size = TextLayout.drawWrapped("i mmmm", paint, new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, int start, int end, float x, float y, Paint p) {
					lines.add(text.substring(start, end));
				}
			}, 0, 0, paint.measureText("mmmm") + 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
		}

		// The width is one pixel over "mmmm", so "i mmmm" breaks after "i" and again before the
		// last "m", giving "i", " mmm", "m"; the result must be as wide as the widest of these.
		float widest = 0;
		for (String line : lines)
			widest = Math.max(widest, paint.measureText(line));
		assertEquals(Arrays.asList("i", " mmm", "m"), lines);
		assertEquals(widest, size.x, 0.5f);
	}

	/** Starts the main screen on the installed database and answers its voice data check. */
	private void startApp(int voiceCheckResult) throws Exception {
		installDatabase();
		main = startMain(null).get();
		// Answers the main screen's voice data check with the given result code.
		answerTtsCheck(main, voiceCheckResult);
	}

	/** Taps the row of the main list (the grid on large screens) and starts the screen it asks for. */
	private ActivityController<? extends DetailActivity> openRow(int row) throws Exception {
		AdapterView<?> list = find(main, R.main.referenceList);
		// find gives null when the layout has no list, as with xlarge-land, so the grid is used.
		if (list == null) {
			list = find(main, R.main.referenceGrid);
		}
		idleUntilWords(list);
		// The click only records a start request, since Robolectric does not launch activities;
		// the intent is taken back and the activity is built here.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// Matched by class-name suffix, so both DetailActivity and FloatingDetailActivity are
		// found.
		Intent intent = started(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("DetailActivity"));
		ActivityController<? extends DetailActivity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(DetailActivity.class), intent).setup();
		DetailActivity detail = controller.get();
		// Ready once the current page exists and its phrase progress view is present and gone.
		settle(() -> page(detail) != null && find(detail, R.detail_view.phraseProgress) != null
				&& find(detail, R.detail_view.phraseProgress).getVisibility() == View.GONE);
		return controller;
	}

	/** Whether a reply posted to the detail screen from another thread waits on the main looper. */
	private static boolean replyWaiting() {
		// Walks the main looper's pending messages through the private fields mMessages and next.
		// It looks for a handler whose class name begins with DetailActivity's name, which
		// includes its nested and anonymous classes.
		Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
		for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
			if (message.getTarget() != null && message.getTarget().getClass().getName().startsWith(DetailActivity.class.getName()))
				return true;
		}
		return false;
	}

	/** The detail view of the page the pager shows. */
	private static DetailView page(DetailActivity detail) {
		ViewPager pager = find(detail, R.detail.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The pager keeps neighbouring pages as children too, so the page is picked by the
			// position in its tag, not by child index.
			if (((DetailPagerAdapter.PageTag) page.getTag()).position == pager.getCurrentItem()) {
				return page.findViewById(R.detail_view.detailView);
			}
		}
		// Null when no page for the current item has been laid out yet.
		return null;
	}

	private static void settle(BooleanSupplier condition) {
		// Each poll first advances 100 ms, so delayed and animated work can run before the
		// condition is checked again.
		idleUntil(() -> {
			idle(100);
			return condition.getAsBoolean();
		});
	}

	private static void click(DetailActivity detail, int id, int times) {
		for (int i = 0; i < times; i++) {
			find(detail, id).performClick();
			// Idling after each click lets the button states update before the next click.
			idle();
		}
	}

	private static DrawnText line(View view, String text) {
		for (DrawnText line : drawn(view)) {
			if (line.text.equals(text)) {
				return line;
			}
		}
		throw new AssertionError(text + " is not shown");
	}

	private static float textSize(DetailActivity detail, String text) {
		idle();
		return line(page(detail), text).paint.getTextSize();
	}

	/** Presses the line of text offset characters in, holding it for the given time. */
	private static void tap(View view, String text, int offset, long holdMillis) {
		DrawnText line = line(view, text);
		// The touch falls 2 px past the first offset characters, just inside the next one: offset
		// 2 in "- dom" lands on "d". y is 2 px above the baseline, inside the glyphs.
		float x = line.x + line.paint.measureText(text, 0, offset) + 2;
		float y = line.y - 2;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The gap between down and up decides tap or long press; the final 300 ms lets the click
		// handling finish.
		idle(holdMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
		idle(300);
	}

	private static void swipe(View view, float fromX, float toX) {
		// Ten moves 10 ms apart cover the drag in even steps, and the up comes at 110 ms; from
		// width-10 to 10, each step moves (width-20)/10 to the left.
		float y = view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, y, 0));
	}
}
