/*
 * Base for sources that search in the background once typing pauses, and that show their results
 * as one flat list without sections. onTextChanged schedules the shared searchTask after a delay,
 * or parks the text in pendingQuery while the source is inactive or a search is running.
 * SearchTask.run, extended by subclasses, records the query and waits for two replies. Each
 * onResults or onError call consumes one reply, and the last reply flushes any parked query. A
 * connectivity receiver keeps online current for the title.
 */
package com.mibetia.dict.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.text.AppLinks;

import java.util.ArrayList;
import java.util.List;

public abstract class DelayedSearchAdapter<T> extends ResultSource<T> {
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); 
			
			online = !noConnectivity;
			
			SourceRegistry.sourceChanged.notifyObservers(DelayedSearchAdapter.this);
		}
	};
	
	protected boolean online = AppLinks.isConnected();

	protected abstract String getCategory();

	protected abstract int getSourceIndex();
	
	public DelayedSearchAdapter(T value)
	{
		super(value);
		//assigned online connection detection
		StaticContextApplication.getAppInstance().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	
	
	@Override
	public Object[] getSections() {
		return null;
	}
	
	@Override
	public int getCount() {
		// An empty list still has one row: a processing entry while replies are awaited, otherwise
		// a no-result entry.
		return results.isEmpty() ? 1 : results.size();
	}
	
	@Override
	public Object getItem(int position) {
		return results.isEmpty() ?  (activeRequests > 0 ? createProcessingEntry() : createNoResultEntry()) : results.get(position);
	}
	
	
	@Override
	public void activate() {
		super.activate();
		
		// Text typed while the source was inactive is searched as soon as the source becomes
		// active.
		if (hasPendingQuery()) flushPendingQuery();
	}
	
	@Override
	public String getTitle()
	{
		return online ? "ON" : "OFF";
	}
	
	
	@Override
	public boolean supportsDetail() {
		return true;
	}
	
	protected boolean hasPendingQuery()
	{
		// A query that differs only in case is not pending; for example, "Cat" after "cat" gives
		// false.
		return !TextUtils.isEmpty(pendingQuery) && !pendingQuery.equalsIgnoreCase(lastQuery);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String newWord = s.toString();
				
		synchronized (this) {
			if (isActive() && activeRequests == 0)
			{	
				// Removing the queued task first debounces typing, so only text left unchanged for
				// getDelayMillis, 500 ms by default, is searched.
				handler.removeCallbacks(searchTask);
				searchTask.query = newWord.trim();
				
				handler.postDelayed(searchTask,getDelayMillis());
				
				logSearch(getCategory(),searchTask.query,getSourceIndex());
			}else
			{
				// Stored untrimmed, and searched later by activate or by the reply that ends the
				// running search.
				pendingQuery = newWord;
			}
		}
	}
	
	@Override
	public boolean isEnabledInPrefs() {
		// The flag is keyed by the concrete class and the ordinal of value, which therefore must
		// be an enum; it defaults to off.
		return AppSettings.getInstance().getClassFlag(getClass(),((Enum) value).ordinal(),false);
	}
	
	@Override
	public void setEnabledInPrefs(boolean isEnabled) {
		AppSettings.getInstance().setClassFlag(getClass(),((Enum) value).ordinal(),isEnabled);
	}

	
	protected long getDelayMillis()
	{
		return 500;
	}
	
	protected String pendingQuery;
	protected DelayedSearchAdapter<T>.SearchTask searchTask;
	protected Handler handler = new Handler();
	
	protected volatile int activeRequests = 0;
	protected List<Entry> results = new ArrayList<Entry>();
	
	protected abstract class SearchTask implements Runnable
	{
		public String query;
		
		@Override
		public void run()
		{
			if (TextUtils.isEmpty(query)) return;
			
			if (!query.equalsIgnoreCase(lastQuery))
			{
				synchronized(DelayedSearchAdapter.this)
				{
					if (activeRequests != 0)
					{
						pendingQuery = query;
						return;
					}
					
					// Two replies are awaited per query. The count goes to 2 here, to 1 after the
					// first onResults or onError, and to 0 when the search is done.
					activeRequests += 2;
					
					lastQuery = query;
				}
								
				// Old results are dropped only for a new query; repeating the same query keeps
				// them.
				results.clear();
			}
		}

	}


	protected void flushPendingQuery() {
		synchronized(this)
		{
			if (searchTask != null)
			{
				searchTask.query = pendingQuery;
				// Posted without delay, since this text has already waited for the running search
				// to finish.
				handler.post(searchTask);
				logSearch(getCategory(),pendingQuery,getSourceIndex());
				pendingQuery = null;
			}
		}
	}
	
	protected Entry createErrorItem(Exception e)
	{
		Entry entry = new Entry();
		// Type -1 keeps the word list from showing a flag or icons for this entry.
		entry.setType(-1);
		
		entry.setStem( StaticContextApplication.getAppInstance().getString(R.string.error_general));
		entry.getExamples().add( StaticContextApplication.getAppInstance().getString(R.string.error_noconnection));
		
		return entry;
	}
	
	protected void onResults(List<Entry> newResults) {
		synchronized (this) {
			
			--activeRequests;
			
			// While newer text is waiting, replies for the old query are discarded, and the last
			// of them starts the newer search.
			if (hasPendingQuery()) {
				if (activeRequests == 0) flushPendingQuery();
			}else
			{
				results.addAll(newResults);
				SourceRegistry.sourceChanged.notifyObservers(DelayedSearchAdapter.this);
				
				SourceRegistry.resultsChanged.notifyObservers();
			}
		}
	}
	
	protected void onError(Exception ex,Entry visualEntry) {
		synchronized (this) {
			
			--activeRequests;
			
			if (hasPendingQuery()) {
				if (activeRequests == 0) flushPendingQuery();
			}else
			{
				results.add(visualEntry);
				SourceRegistry.sourceChanged.notifyObservers(DelayedSearchAdapter.this);
				
				SourceRegistry.resultsChanged.notifyObservers();
			}
		}
	}
}
