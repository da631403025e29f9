/*
 * UI tests of the Recents and Favorites lists on the main screen and of the favourites star on the
 * detail screen. startWithDatabase sets the main activity and its list, which openWord, shownWords
 * and the tests rely on, so it must run first. showSource and addFavourites are static because
 * ExportTest uses them too.
 */
package com.mibetia.dict.wordlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search.SourceRegistry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class WordListsTest extends AppTestCase {

	private ReferenceActivity main;

	private ListView list;

	/**
	 * Sets main and list and waits until the list shows words, so list positions refer to
	 * dictionary words.
	 */
	private void startWithDatabase() throws Exception {
		installDatabase();
		main = startMain(null).get();
		list = find(main, R.main.referenceList);
		idleUntilWords(list);
	}

	/** Taps a row of the main list and runs the detail screen it starts, until its page is shown. */
	private DetailActivity openWord(int position) {
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// Advances 400 ms so the detail page finishes loading before the test touches it.
		idle(400);
		return detail;
	}

	/** Picks a source in the drawer (8 is Recents, 9 Favorites) and waits while its list loads. */
	static void showSource(ReferenceActivity main, int index) {
		// After choosing, each poll advances 100 ms so the source can load, then checks the type
		// of the first shown entry.
		choose(main, index);
		idleUntil(() -> {
			idle(100);
			return entries(main).get(0).getType() != -1;
		});
	}

	private List<String> shownWords() {
		// The headwords in the order the list shows them.
		return entries(main).stream().map(Entry::getHeadword).toList();
	}

	static void addFavourites(int... ranks) {
		// Adds the given ranks as language-0 words.
		for (int rank : ranks)
			WordListManager.getInstance().add(WordListType.Favorites, WordSearcher.getInstance().getWordByIndex(rank, 0));
	}

	/**
	 * Opening bad, apple, then bad again moves bad to the front instead of listing it twice,
	 * giving "bad", "apple".
	 */
	@Test
	public void openingWordsFillsRecentsLatestFirst() throws Exception {
		startWithDatabase();
		openWord(2);
		openWord(0);
		openWord(2);

		showSource(main, 8);
		assertEquals(List.of("bad", "apple"), shownWords());
	}

	@Test
	public void starAddsAndRemovesFavouritesAndTheFreeBuildStopsAtTwenty() throws Exception {
		installDatabase();
		for (int rank = 0; rank < 20; rank++)
			addFavourites(rank);
		startWithDatabase();

		DetailActivity detail = openWord(2);
		View star = find(detail, R.detail_view.favoritesButton);
		assertTrue(star.isSelected());
		star.performClick();
		assertFalse(star.isSelected());
		assertEquals(19, WordListManager.getInstance().getCount(WordListType.Favorites));
		star.performClick();
		assertTrue(star.isSelected());
		assertEquals(20, WordListManager.getInstance().getCount(WordListType.Favorites));

		// Word 20 is not a favourite, and starring it with the list full shows the dialog and adds
		// nothing.
		detail = openWord(20);
		star = find(detail, R.detail_view.favoritesButton);
		assertFalse(star.isSelected());
		star.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Favourites are full", shadowOf(dialog).getTitle().toString());
		assertFalse(star.isSelected());
		assertEquals(20, WordListManager.getInstance().getCount(WordListType.Favorites));
	}

	@Test
	public void aReloadedListForgetsTheRowsSelectedBeforeIt() throws Exception {
		installDatabase();
		addFavourites(20, 0, 26);
		startWithDatabase();
		showSource(main, 9);
		find(main, R.wordlist.edit).performClick();
		idle(100);
		list.getChildAt(0).findViewById(R.wordlist_cell.deleteCheckBox).performClick();
		WordListManager.getInstance().remove(WordListType.Favorites, entries(main).get(0));
		SourceRegistry.getInstance().getSource(9).activate(); // the list reloads without the removed word
		idle(100);
		assertEquals(List.of("apple", "house"), shownWords());

		// The stale selection deletes nothing, so apple and house remain.
		find(main, R.wordlist.delete).performClick();
		idle(100);
		assertEquals(List.of("apple", "house"), shownWords());
	}

	@Test
	public void theDrawerClosingInEditModeLeavesCancelHidingTheCheckBoxes() throws Exception {
		AppSettings.getInstance().setTabsEnabled(true);
		installDatabase();
		addFavourites(20, 0, 26);
		startWithDatabase();
		ListView tabs = find(main, R.main.tabList);
		int favourites = 0;
		// Finds the Favorites tab by comparing each item with the registered source, since its
		// position is not fixed.
		while (tabs.getItemAtPosition(favourites) != SourceRegistry.getInstance().getSource(9))
			favourites++;
		tabs.performItemClick(null, favourites, favourites);
		idleUntil(() -> {
			idle(100);
			return entries(main).get(0).getType() != -1;
		});
		find(main, R.wordlist.edit).performClick();
		idle(100);

		DrawerLayout drawer = find(main, R.id.slidingmenulayout);
		drawer.openDrawer(Gravity.LEFT);
		frames(main, 1000);
		drawer.closeDrawers();
		frames(main, 1000);
		find(main, R.wordlist.cancel).performClick();
		idle(100);
		// Cancel brings the edit button back and hides the row checkboxes.
		assertEquals(View.VISIBLE, find(main, R.wordlist.edit).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.wordlist_cell.deleteCheckBox).getVisibility());
	}

	@Test
	public void favouritesSortByNameOrHistoryAndDeleteTheSelectedRows() throws Exception {
		installDatabase();
		addFavourites(20, 0, 26);
		startWithDatabase();
		showSource(main, 9);
		assertEquals(List.of("to go", "apple", "house"), shownWords());
		// Export stays hidden in this run, which never becomes premium.
		assertEquals(View.GONE, find(main, R.wordlist.export).getVisibility());

		find(main, R.wordlist.sort).performClick();
		idle(100);
		assertEquals(List.of("apple", "to go", "house"), shownWords());
		// Sorting by name hides its own button, and the history button restores the order in which
		// the words were added.
		assertEquals(View.GONE, find(main, R.wordlist.sort).getVisibility());
		find(main, R.wordlist.historycal).performClick();
		idle(100);
		assertEquals(List.of("to go", "apple", "house"), shownWords());

		find(main, R.wordlist.edit).performClick();
		idle(100);
		CheckBox selectAll = find(main, R.wordlist.selectAll);
		assertEquals(View.VISIBLE, selectAll.getVisibility());
		// Select-all checks every row. Unchecking the first keeps "to go", so delete removes apple
		// and house.
		selectAll.setChecked(true);
		idle(100);
		CheckBox first = list.getChildAt(0).findViewById(R.wordlist_cell.deleteCheckBox);
		assertTrue(first.isChecked());
		first.performClick();
		find(main, R.wordlist.delete).performClick();
		idle(100);

		assertEquals(List.of("to go"), shownWords());
		assertEquals(1, WordListManager.getInstance().getCount(WordListType.Favorites));
		assertEquals(View.VISIBLE, find(main, R.wordlist.edit).getVisibility());
		// After deleting, edit mode ends and select-all is cleared.
		assertFalse(selectAll.isChecked());
		assertEquals(View.GONE, find(main, R.wordlist.export).getVisibility());
	}
}
