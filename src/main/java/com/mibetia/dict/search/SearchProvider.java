/*
 * Base for the dictionary's search sources: a list adapter driven by text-change callbacks, with
 * no-op defaults that subclasses override. Rows are not drawn here; getView throws, so another
 * adapter has to render what getItem returns. activate and deactivate toggle the flag that
 * isActive reports, and logSearch sends a debounced analytics event for each provider.
 */
package com.mibetia.dict.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.mibetia.dict.StaticContextApplication;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

public abstract class SearchProvider extends BaseAdapter implements TextWatcher, SectionIndexer{

	/**
	 * Static, so every provider posts to this one handler; each provider has its own logger, so
	 * the debouncing is per provider.
	 */
	protected static final Handler mainHandler = new Handler();
	
	private boolean visible;
	
	/**
	 * Holds the last query actually searched; subclasses compare it case-insensitively to skip
	 * repeats.
	 */
	protected String lastQuery;
	
	protected class SearchLogger implements Runnable
	{
		private String category, query;
		private int value;
		
		public void set(String category,String query,int value)
		{
			this.category = category;
			this.query = query;
			this.value = value;
		}
		
		
		/**
		 * Sends an event with category "search", the source category as action, the query as label
		 * and the value as its number.
		 */
		@Override
		public void run() {
			// Get tracker.
			EasyTracker t = EasyTracker.getInstance(StaticContextApplication.getAppInstance());

			// Build and send an Event.
			t.send(MapBuilder.createEvent("search", category, query, (long)value).build());
		}
	}
	
	private final SearchLogger logger = new SearchLogger();
	
	public SearchProvider()
	{
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the results change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new RuntimeException("This method should not be called!");
	}
	

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	public abstract boolean isEnabledInPrefs();

	public abstract void setEnabledInPrefs(boolean isEnabled);

	public void activate()
	{
		visible = true;
	}
	
	public void onShow()
	{
		
	}
	
	public void deactivate()
	{
		visible = false;
	}
	
	public void onHide()
	{
		
	}
	
	public boolean isActive()
	{
		return visible;
	}
	
	public int getThemeAttr()
	{
		return 0;
	}
	
	public int getThemeResId()
	{
		// getThemeAttr defaults to 0, so this returns 0 unless a subclass overrides it.
		int resId = 0;
		int themeAttr = getThemeAttr();
		
		if (themeAttr>0)
		{
			Context ctx = StaticContextApplication.getCurrentContext();
			
			if (ctx != null)
			{
				// The TypedArray resolves the attribute against the theme of the current context and
				// returns 0 when it is missing or there is no context; it is recycled once read.
				TypedArray a = ctx.getTheme().obtainStyledAttributes(new int[]{themeAttr});
				resId = a.getResourceId(0, 0);
				a.recycle();
			}
		}
		
		return resId;
	}
	
	public int getDirectionIconResId()
	{
		return 0;
	}
	
	public String getTitle()
	{
		return "";
	}
	
	public void handleSelection(List<Object> selectedItems)
	{

	}
	
	public abstract int getCount();

	public abstract Object getItem(int position);
	
	public abstract int getPositionForSection(int sectionIndex);

	public abstract int getSectionForPosition(int position);



	public abstract Object[] getSections();
	
	public int getScrollPosition() {
		return 0;
	}
	
	
	public void setScrollPosition(int position)
	{
		
	}

	public boolean supportsDetail() {
		return false;
	}
	
	public View createHeader(ViewGroup parent)
	{
		return null;
	}
	
	public View createContentView(ViewGroup parent)
	{
		return null;
	}
	

	
	public View.OnClickListener getClickListener(View buttonView)
	{
		return null;
	}
	
	public boolean isSearchable()
	{
		return true;
	}
	
	public String getDescription()
	{
		return null;
	}
	
	public int getFromLangResId()
	{
		// -1 is not a valid resource id and marks a source with no from-language.
		return -1;
	}
	
	public int getToLangResId()
	{
		return -1;
	}
	
	public void release() {
		
	}
	
	/**
	 * Debounced: only the last search within 3 seconds is sent as an analytics event.
	 */
	public void logSearch(String category,String query,int value)
	{
		// Cancels the queued event and overwrites its fields, so typing "c", "ca", "cat" within 3
		// seconds sends only "cat".
		SearchProvider.mainHandler.removeCallbacks(logger);
		logger.set(category, query,value);
		SearchProvider.mainHandler.postDelayed(logger, 3000);		
	}
}
