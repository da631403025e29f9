/*
 * Answers search-suggestion queries from the word searcher through a content provider. A query URI
 * is either the suggest path alone or that path plus one segment with the typed text. That text is
 * lowercased and passed to WordSearcher with a limit of 100. Each result becomes a cursor row of
 * id, headword, examples text and intent data. Insert, update and delete are refused.
 */
package com.mibetia.dict;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;

import java.util.List;

public class QuickSearchProvider extends ContentProvider {
	/**
	 * Static but rebuilt in every onCreate; both registered patterns map to code 0.
	 */
	private static UriMatcher uriMatcher;
	private String authority;

	private static final String[] SUGGESTION_COLUMNS = new String[] {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};
	private WordSearcher dictionary;

	@Override
	public boolean onCreate() {
		// Any failure is logged and onCreate still returns true. A searcher that is still null is
		// fetched again on each suggestion query.
		try {
			authority = getContext().getString(R.string.search_authority);
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
			uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
			dictionary = WordSearcher.getInstance();
		} catch (Throwable t){
			Log.e("QuickSearchProvider", "Error while initializing quick search.", t);
		}
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the URI carries the query; selection, arguments and sort order are rejected
		// outright.
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for " + uri);
		}
		
		if (selectionArgs != null && selectionArgs.length != 0) {
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		}
		
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		}
		
		switch (uriMatcher.match(uri)) {
			case 0:				
                String query = null;
                // With the typed text appended, the path has two segments and the last one is the
                // query; the bare suggest path leaves the query null.
                if (uri.getPathSegments().size() > 1) {
                    query = uri.getLastPathSegment().toLowerCase();
                    Log.i("QuickSearchProvider", "The query is:" + query);
                }
                return buildSuggestionCursor(query, 100);

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri)) {
			case 0:
				return SearchManager.SUGGEST_MIME_TYPE;
	
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	private Cursor buildSuggestionCursor(String query, int limit)
	{
		if(this.dictionary == null){
			dictionary = WordSearcher.getInstance();
		}
		
		List<Entry> items = dictionary.search(query, -1, limit, WordSearcher.SearchType.Suggestion);
		MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);
		if (items != null) {
			for (Entry item : items) {
				// The entry's rank fills the _ID column. The intent data joins rank and type with
				// a comma: rank 42 and type 1 give "42,1".
				cursor.addRow(new Object[] { item.getRank(), item.getHeadword(), item.getExamplesText(), item.getRank() + "," + item.getType() });
			}
		}
		return cursor;
	}

}
