/*
 * Queries the app's search suggestion provider with typed text through the content resolver. Each
 * row is flattened into headword, translation and intent data joined by "|", and the rows are
 * checked against the installed database.
 */
package com.mibetia.dict;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class QuickSearchProviderTest extends AppTestCase {

	@Test
	public void suggestionsListTheMatchingHeadwordsWithTheirRankAndLanguage() throws Exception {
		installDatabase();

		assertEquals("[house|budynek, dom|26,0, dog house|buda|14,0, in the house|w domu|30,0, household|gospodarstwo domowe|27,0,"
				+ " houses|domy|28,0, housewife|gospodyni domowa|29,0]", suggestions("hou").toString());
		// Capitals and Polish letters still match: "Łódź" finds the lower-case headword, whose
		// data "28,1" is index 28 on the Polish side.
		assertEquals("[łódź|boat|28,1]", suggestions("Łódź").toString());
		// Two letters give no suggestions, while three already do.
		assertEquals("[]", suggestions("ho").toString());
	}

	private List<String> suggestions(String typed) {
		String authority = context.getString(com.mibetia.dict.engpol.free.R.string.search_authority);
		// The path is the authority, then SearchManager.SUGGEST_URI_PATH_QUERY, then the typed
		// text; Uri.encode escapes it so that spaces and letters such as Ł survive as one path
		// segment.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed)), null, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
					+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "|"
					+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		}
		// The cursor is closed after the last row is read, so each query releases its rows.
		cursor.close();
		return rows;
	}
}
