package com.mibetia.dict.search;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.entry.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Drives the main screen's web sources: picks one in the drawer and types into the search field. */
abstract class SourceTestCase extends AppTestCase {

	/** Drawer rows in SourceRegistry's order, after the drawer's header row. */
	static final int GOOGLE = 4, BING = 5, TRANSLATOR = 6, WIKIPEDIA = 7;

	/**
	 * Waits for the result list to show these rows, as "type stem: examples"; the rows are compared
	 * sorted, as the replies come in either order.
	 */
	static void assertRows(ReferenceActivity activity, String... expected) {
		// Copied, so sorting leaves the caller's arguments untouched.
		List<String> sorted = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(sorted);
		try {
			idleUntil(() -> rows(activity).equals(sorted));
		} catch (AssertionError timedOut) {
			assertEquals(sorted, rows(activity));
		}
	}

	private static List<String> rows(ReferenceActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (Entry entry : entries(activity)) {
			// Each row reads as type, stem, then the examples after a colon.
			rows.add(entry.getType() + " " + entry.getStem() + ": " + entry.getExamplesText());
		}
		Collections.sort(rows);
		return rows;
	}
}
