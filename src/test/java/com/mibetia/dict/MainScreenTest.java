/*
 * Robolectric tests of the main dictionary screen, ReferenceActivity. Most tests start it through
 * start, then drive its drawer, search bar, swap button and word list, and check what the list,
 * drawer titles and bar show. start fills the shared controller, activity and list fields that
 * rows, drawerTitle and bar read, so it must run before them. The test that types before the
 * database exists fills those fields by hand instead. Many checks rely on the installed word list,
 * where "house" sits at position 26 and the Polish list begins with "autobus".
 */
package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestCase {

	/**
	 * Kept so a test can recreate the activity; recreate hands back a new instance, which is why
	 * tests reassign activity afterwards.
	 */
	private org.robolectric.android.controller.ActivityController<ReferenceActivity> controller;
	private ReferenceActivity activity;
	/**
	 * Used for scroll positions and the start-up wait; rows() reads the activity's entries rather
	 * than this view's adapter.
	 */
	private ListView list;
	/**
	 * Row 0 is the header that opens the tabs; the later rows are sources, and drawerTitle reads
	 * their title views.
	 */
	private ListView drawerList;

	/** Starts the main screen on the installed stand-in database and waits for the word list. */
	private void start(Intent intent) throws Exception {
		installDatabase();
		controller = startMain(intent);
		activity = controller.get();
		list = activity.findViewById(R.main.referenceList);
		drawerList = activity.findViewById(R.main.naviList);
		// Blocks until the list holds words, so no test reads an empty adapter.
		idleUntilWords(list);
	}

	private List<String> rows() {
		// Stems in list order; Stream.toList gives an unmodifiable list, so callers only read it.
		return entries(activity).stream().map(Entry::getStem).toList();
	}

	/** The title of a source's row in the drawer (row 0 is the header). */
	private String drawerTitle(int position) {
		// Pending work runs first, so a title changed by typing or scrolling is read after it
		// updates. getChildAt counts visible children, so this needs the drawer rows to be on
		// screen.
		idle();
		return ((TextView) drawerList.getChildAt(position).findViewById(R.tab_source_cell.title)).getText().toString();
	}

	/** A view of the search bar, the options menu's action view. */
	private <T extends View> T bar(int id) {
		// The EditText is found anywhere under the decor view, then its parent is searched for the
		// wanted id, so only views sharing that parent are reachable.
		return ((View) activity.getWindow().getDecorView().findViewById(R.bar0.EditText).getParent()).findViewById(id);
	}

	@Test
	public void choosingASourceInTheDrawerShowsItAndItsLanguages() throws Exception {
		start(null);
		List<String> drawer = texts(drawerList);
		assertTrue(drawer.contains("Browses the Polish word list as you type."));
		assertTrue(drawer.contains("Finds English words and phrases holding the search text."));

		// Drawer choice 1 switches the list to the Polish words and the bar to Polish → English.
		choose(activity, 1);

		assertEquals(Arrays.asList("autobus", "buda", "budynek"), rows().subList(0, 3));
		assertEquals("Polish", ((TextView) bar(R.langChangeBar.fromLangText)).getText().toString());
		assertEquals("English", ((TextView) bar(R.langChangeBar.toLangText)).getText().toString());
	}

	@Test
	public void typingInLiveBrowseJumpsToTheFirstMatchingHeadword() throws Exception {
		start(null);
		type(activity, "hou");
		// The jump happens later, not on the keystroke, so the test waits until the list has left
		// the top.
		idleUntil(() -> list.getFirstVisiblePosition() > 0);

		// 26 is the index of "house", the first English headword starting with "hou".
		assertEquals(26, list.getFirstVisiblePosition());
		assertEquals("house", ((Entry) list.getItemAtPosition(26)).getStem());
		// the shown browse titles the section its rows reach, the other one the typed letter
		String bottom = ((Entry) list.getItemAtPosition(list.getLastVisiblePosition())).getStem();
		assertEquals(bottom.substring(0, 1).toUpperCase(), drawerTitle(1));
		assertEquals("H", drawerTitle(2));
	}

	@Test
	public void smartSearchCountsMatchesInItsTitleAndListsThemWhenChosen() throws Exception {
		start(null);
		type(activity, "hou");
		// The pause lets the typed text reach the searches before titles are polled. Titles 3 and
		// 4 are the two smart searches' counts: "hou" gives 6 and 0.
		idle(500);
		idleUntil(() -> drawerTitle(3).equals("6"));
		assertEquals("0", drawerTitle(4));

		choose(activity, 2);
		// The list refills after the choice rather than during it, so the adapter count is
		// awaited.
		idleUntil(() -> list.getAdapter().getCount() == 6);

		// The exact headword comes first, then the others holding "hou"; the title keeps the count
		// once the list is shown.
		assertEquals(Arrays.asList("house", "dog house", "in the house", "household", "houses", "housewife"), rows());
		assertEquals("6", drawerTitle(3));
	}

	@Test
	public void smartSearchCountsATextTypedBeforeTheDatabaseWasInstalled() {
		// No database is installed here, so the fields start() would set are filled by hand, and
		// the list is looked up only once words exist.
		controller = startMain(null);
		activity = controller.get();
		drawerList = activity.findViewById(R.main.naviList);
		type(activity, "hou");
		idle(500);
		// Accepting the latest alert dialog comes before any words exist; the earlier "hou" must
		// still end up counted as 6.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntilWords(activity.findViewById(R.main.referenceList));
		idleUntil(() -> drawerTitle(3).equals("6"));
	}

	@Test
	public void theSwapButtonSwitchesToTheOtherDirection() throws Exception {
		start(null);
		// One click turns English → Polish into Polish → English, so the list starts at "autobus";
		// a second click restores "apple".
		bar(R.langChangeBar.langChangeIcon).performClick();
		idle();
		assertEquals("autobus", rows().get(0));
		assertEquals("Polish", ((TextView) bar(R.langChangeBar.fromLangText)).getText().toString());

		bar(R.langChangeBar.langChangeIcon).performClick();
		idle();
		assertEquals("apple", rows().get(0));
		assertEquals("English", ((TextView) bar(R.langChangeBar.fromLangText)).getText().toString());
	}

	@Test
	public void theDrawerSwitchesTheTabsAndASourceOffHidesItsTab() throws Exception {
		start(null);
		// The tab list's parent is what gets shown or hidden, so visibility is checked there.
		ListView tabs = activity.findViewById(R.main.tabList);
		// Drawer row 2's item is kept to compare tab items with by equality.
		Object polish = drawerList.getItemAtPosition(2);
		assertEquals(View.GONE, ((View) tabs.getParent()).getVisibility());

		// Clicking the header row shows the tabs, one per enabled source, four with all of them
		// on.
		drawerList.performItemClick(null, 0, 0); // the header row
		idle();
		assertEquals(View.VISIBLE, ((View) tabs.getParent()).getVisibility());
		assertEquals(4, tabs.getCount());
		assertEquals(polish, tabs.getItemAtPosition(1));

		// The checkbox in row 2 turns that source off, which removes its tab and leaves 3.
		drawerList.getChildAt(2).findViewById(R.tab_source_cell.enabled).performClick();
		idle();
		assertEquals(3, tabs.getCount());
		assertFalse(Arrays.asList(tabs.getItemAtPosition(0), tabs.getItemAtPosition(1), tabs.getItemAtPosition(2)).contains(polish));

		// swapping to a direction without a tab gives it its tab back
		bar(R.langChangeBar.langChangeIcon).performClick();
		idle();
		assertEquals(4, tabs.getCount());
		// The swap checks the restored tab and shows its list, which begins at "autobus".
		assertEquals(polish, tabs.getItemAtPosition(tabs.getCheckedItemPosition()));
		assertEquals("autobus", rows().get(0));
	}

	@Test
	public void voiceInputFillsTheSearchField() throws Exception {
		// The recognizer is registered with the package manager before the screen starts, so the
		// speech intent has an activity to resolve to.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		start(null);

		bar(R.bar0.ImageButtonVoiceInput).performClick();
		// The request asks for a language starting with "en", matching the English direction that
		// is shown.
		Intent request = started(i -> RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction()));
		assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE).startsWith("en"));

		// Only the first result, "house", is put into the field; the list then jumps to index 26,
		// as if it had been typed.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("house", "mouse"))));
		idleUntil(() -> list.getFirstVisiblePosition() > 0);
		assertEquals("house", ((EditText) bar(R.bar0.EditText)).getText().toString());
		assertEquals(26, list.getFirstVisiblePosition());
	}

	@Test
	public void aWidgetsIndexAndLanguageIntentOpensThatWord() throws Exception {
		// "26,0" is an index and a language: 26 is "house" and 0 the English side, as the
		// DetailActivity extras confirm.
		start(new Intent(Intent.ACTION_SEARCH, Uri.parse("26,0"), context, ReferenceActivity.class));
		idle();

		Intent detail = started(DetailActivity.class);
		assertEquals(26, detail.getIntExtra("com.mibetia.dict.WORD_IDX", -1));
		assertEquals(0, detail.getIntExtra("com.mibetia.dict.WORD_LANG", -1));

		// A configuration change keeps the intent already read, so the word does not open again.
		activity = controller.recreate().get();
		idle();
		assertEquals(null, started(DetailActivity.class));
	}

	@Test
	public void aConfigurationChangeLeavesOnlyTheNewScreenObservingTheWordList() throws Exception {
		start(null);
		// Recreating must drop the old activity from SourceRegistry.positionChanged; a leftover
		// observer would make the count 2.
		activity = controller.recreate().get();
		idle();
		assertEquals(1, com.mibetia.dict.search.SourceRegistry.positionChanged.countObservers());
	}

	@Test
	public void anAutoResizeTextViewTakesNullTextAsEmpty() {
		AutoResizeTextView view = new AutoResizeTextView(context);
		// Null must not throw; the view keeps an empty text.
		view.setText(null);
		assertEquals("", view.getText().toString());
	}

	@Test
	public void aFirstRunOpensTheDrawerAndANewSearchOptionShowsItsNoticeOnce() throws Exception {
		start(null);
		// The drawer is closed at start and open after 2000 ms of frames, so the first-run opening
		// is delayed.
		DrawerLayout drawer = activity.findViewById(R.id.slidingmenulayout);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		frames(activity, 2000);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// Dialogs shown so far are counted, so only those added by the following starts are
		// compared.
		int dialogs = ShadowDialog.getShownDialogs().size();

		// The second start of the main screen is the one that shows the new-search-options notice.
		startMain(null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("New search options", shadowOf(notice).getTitle().toString());
		// After the negative button, a third start adds no dialog, so the notice is shown only
		// once.
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		startMain(null);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}
}
