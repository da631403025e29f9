/*
 * Tests for the WIKIPEDIA drawer source. search chooses the source, types, and waits for a given
 * number of non-error rows. Each row's stem is an article title and its examples text is that
 * article's first section with wiki markup cleaned out. A failing service gives error rows, and
 * tapping a row opens WikiPageActivity on the article's mobile page.
 */
package com.mibetia.dict.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.wiki.WikiPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class WikiSourceTest extends SourceTestCase {

	/** Searches Wikipedia from the main screen and returns the rows once there are this many. */
	private List<Entry> search(ReferenceActivity activity, String text, int count) throws Exception {
		choose(activity, WIKIPEDIA);
		type(activity, text);
		// Lets the typing delay pass before waiting on results.
		idle(500);
		// Type -1 marks an error row, so the wait holds out for real results and not an error row
		// that has the same count.
		idleUntil(() -> entries(activity).size() == count && entries(activity).get(0).getType() != -1);
		return entries(activity);
	}

	private ReferenceActivity start() throws Exception {
		installDatabase();
		return startMain(null).get();
	}

	@Test
	public void listsMatchingArticlesWithTheirFirstSectionInBothLanguages() throws Exception {
		List<Entry> rows = search(start(), "do", 2);
		// Replies come in either order, so each row is picked by its type: 0 for the English
		// article, 1 for the Polish one.
		Entry dog = rows.get(rows.get(0).getType() == 0 ? 0 : 1), dom = rows.get(rows.get(0).getType() == 0 ? 1 : 0);
		assertEquals("Dog", dog.getStem());
		// Apostrophes are removed from the text before it is compared.
		assertEquals("The dog (Canis familiaris or Canis lupus familiaris) is a domesticated descendant of the wolf. Also called the"
				+ " domestic dog, it was domesticated from an extinct population of wolves during the Late Pleistocene. The dog was"
				+ " the first species to be domesticated by humans.", dog.getExamplesText().replace("'", ""));
		assertEquals("Dom", dom.getStem());
		assertEquals(1, dom.getType());
		// Only a passage of the Polish section is checked, with contains.
		assertTrue(dom.getExamplesText(), dom.getExamplesText().contains("budynek mieszkalny przeznaczony dla jednej lub kilku rodzin."
				+ " Dom może być wolnostojący, bliźniaczy lub szeregowy."));
	}

	@Test
	public void aFailingServiceGivesErrorRows() throws Exception {
		// This class has no @After, so the finally block is what turns the service back on even if
		// the test fails.
		standin.WikiServer.setDown(true);
		try {
			ReferenceActivity activity = start();
			choose(activity, WIKIPEDIA);
			type(activity, "dog");
			idle(500);
			String error = activity.getString(R.string.error_general);
			// Waits for two rows with the second titled with the general error string; the test
			// fails only if this wait runs out.
			idleUntil(() -> entries(activity).size() == 2 && error.equals(entries(activity).get(1).getStem()));
		} finally {
			standin.WikiServer.setDown(false);
		}
	}

	@Test
	public void cleansTemplatesLinksAndTablesFromTheFirstSection() throws Exception {
		// The expected text keeps the words of the section and loses its templates, links and
		// tables.
		List<Entry> rows = search(start(), "hou", 1);
		assertEquals("House", rows.get(0).getStem());
		assertEquals("A house is a single-unit residential building. It may range in complexity from a rudimentary hut to a complex"
				+ " structure of wood, masonry, concrete or other material, outfitted with plumbing and electrical systems. Houses"
				+ " use a range of different roofing systems to keep precipitation such as rain from getting into the dwelling space.",
				rows.get(0).getExamplesText().replace("'", ""));
	}

	@Test
	public void aLinkWithoutAPipeKeepsTheTextAfterIt() throws Exception {
		// In the expected text, the words that follow a link without a pipe are still there.
		List<Entry> rows = search(start(), "cat", 1);
		assertEquals("The cat (Felis catus), also referred to as the domestic cat or house cat, is a small domesticated carnivorous"
				+ " mammal. It is the only domesticated species of the family Felidae. Advances in archaeology and genetics have"
				+ " shown that the domestication of the cat occurred in the Near East around 7500 BC.", rows.get(0).getExamplesText().replace("'", ""));
	}

	@Test
	public void aRowOpensTheArticlesMobilePage() throws Exception {
		ReferenceActivity activity = start();
		search(activity, "wod", 1);
		shadowOf(activity).clearNextStartedActivities();
		ListView list = find(activity, R.main.referenceList);
		// The row's own view is passed, as a real tap passes it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WikiPageActivity.class.getName(), intent.getComponent().getClassName());

		WikiPageActivity page = Robolectric.buildActivity(WikiPageActivity.class, intent).setup().get();
		assertEquals("Woda", ((TextView) page.findViewById(R.wiki_detail.title)).getText().toString());
		// The Polish article opens on the Polish mobile site.
		assertEquals("https://pl.m.wikipedia.org/wiki/Woda", shadowOf((WebView) page.findViewById(R.wiki_detail.webview)).getLastLoadedUrl());
	}
}
