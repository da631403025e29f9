/*
 * Feeds Wikipedia lookups into the search result list. When the delayed-search base runs a
 * RefreshTask, it starts two WikiSearchTask requests for the current query. Each request calls
 * back into onResults, which turns the WikiResult items into Entry objects, or into onError, which
 * passes on an error item.
 */
package com.mibetia.dict.search;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Entry.Source;
import com.mibetia.dict.wiki.WikiResult;
import com.mibetia.dict.wiki.WikiSearchTask;
import com.mibetia.dict.wiki.WikiSearchTask.SearchCallback;
import com.mibetia.dict.wiki.WikiSearchTask.WikiSource;

import java.util.ArrayList;
import java.util.List;

public class WikiDataSource extends DelayedSearchAdapter<WikiSource> implements SearchCallback {
	@SuppressWarnings("unused")
	private static final String TAG = WikiDataSource.class.getName();

	public WikiDataSource(WikiSource value) {
		super(value);
		searchTask = new RefreshTask();
	}

	@Override
	public void onResults(List<WikiResult> results, int requestId) {
		// Each callback builds its own list, and a null results list still passes an empty list to
		// the base class.
		List<Entry> entries = new ArrayList<Entry>();
		if (results != null) {
			for (WikiResult wiki : results) {
				Entry entry = new Entry();
				entry.setType(wiki.getLang());
				entry.setStem(wiki.getTitle());
				entry.setSource(Source.SourceWiki);

				// The article extract is stored as an example and the URL as the gloss, so both
				// travel in fields an Entry already has.
				entry.getExamples().add(wiki.getExtract());
				entry.setGloss(wiki.getUrl());

				entries.add(entry);
			}
		}

		super.onResults(entries);
	}

	@Override
	public void onError(Exception e) {
		onError(e, createErrorItem(e));
	}

	@Override
	public int getThemeAttr() {
		return R.attr.tabicon_wiki;
	}

	@Override
	public String getDescription() {
		return StaticContextApplication.getAppInstance().getResources()
				.getString(R.string.datasource_desc_wiki);
	}

	@Override
	protected int getSourceIndex() {
		return -1;
	}

	private class RefreshTask extends SearchTask {
		@Override
		public void run() {
			super.run();
			// Requests start only when the base run has left activeRequests nonzero;
			// resultsChanged fires both before and after the two starts.
			if (activeRequests != 0)
			{
				SourceRegistry.resultsChanged.notifyObservers();
				// one search request per language direction
				WikiSearchTask.start(WikiDataSource.this, query, 0);
				WikiSearchTask.start(WikiDataSource.this, query, 1);
				SourceRegistry.resultsChanged.notifyObservers();
			}
		}
	}

	@Override
	protected String getCategory() {
		return "wikipedia";
	}
}
