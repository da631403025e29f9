package com.mibetia.dict.search;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen's web sources: picks one in the drawer and types into the search field. */
abstract class SourceTestCase extends AppTestCase {

	/** Drawer rows in SourceRegistry's order, after the drawer's header row. */
	static final int GOOGLE = 4, BING = 5, TRANSLATOR = 6, WIKIPEDIA = 7;

	static void choose(ReferenceActivity activity, int source) {
		ListView drawer = find(activity, R.main.naviList);
		drawer.performItemClick(null, source + drawer.getHeaderViewsCount(), source);
		idle();
	}

	static void type(ReferenceActivity activity, String text) {
		((EditText) find(activity, R.bar0.EditText)).setText(text);
	}

	static void waitMillis(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits for the result list to show these rows, as "type stem: examples"; the rows are compared
	 * sorted, as the replies come in either order.
	 */
	static void assertRows(ReferenceActivity activity, String... expected) {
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
			rows.add(entry.getType() + " " + entry.getStem() + ": " + entry.getExamplesText());
		}
		Collections.sort(rows);
		return rows;
	}

	static List<Entry> entries(ReferenceActivity activity) {
		ListView list = find(activity, R.main.referenceList);
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add((Entry) list.getAdapter().getItem(i));
		}
		return entries;
	}
}
