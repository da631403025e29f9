/*
 * Holds the app-wide list of search sources and the static notifiers through which sources and
 * adapters exchange events. Most getters build the full list lazily on first use, always in the
 * same fixed order. The visible list is derived from the full list using the tabs setting and each
 * source's enabled flag. reset releases and drops every source, and the next building getter
 * recreates them.
 */
package com.mibetia.dict.search;

import android.widget.EditText;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.translate.TranslateTask.Provider;
import com.mibetia.dict.wiki.WikiSearchTask.WikiSource;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class SourceRegistry {
	/**
	 * Sets the changed flag before each notification, which Observable otherwise ignores.
	 * notifyObservers() without data delegates to notifyObservers(null), so it is covered as well.
	 */
	private static class ChangeNotifier extends Observable
	{
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	}
	
	public static final Observable positionChanged = new ChangeNotifier(); 
	public static final Observable sourceChanged  = new ChangeNotifier();
	public static final Observable resultsChanged = new ChangeNotifier();
	public static final Observable deleteModeChanged = new ChangeNotifier();
	public static final Observable selectAllChanged = new ChangeNotifier(); 
	public static final Observable prefsChanged = new ChangeNotifier(); 
	public static final Observable deleteRequested = new ChangeNotifier();
	public static final Observable databaseReady = new ChangeNotifier();
	
	private static final SourceRegistry INSTANCE = new SourceRegistry();
	
	private static String[] extraLanguageCodes = {"eo","la","hr"};
	
	/**
	 * The two dictionary language codes, read once from the app resources when the class loads.
	 */
	private static String[] languageCodes = {StaticContextApplication.getAppInstance().getString(R.string.lang0),StaticContextApplication.getAppInstance().getString(R.string.lang1) }; 

	
	private List<SearchProvider> allSources = new ArrayList<SearchProvider>();
	private List<SearchProvider> visibleSources = new ArrayList<SearchProvider>();
	
	private SourceRegistry()
	{
		
	}
	
	public static final SourceRegistry getInstance()
	{
		return INSTANCE;
	}
	
	private void registerSources()
	{
				
		allSources.add(new LiveSearchSource(0));
		allSources.add(new LiveSearchSource(1));
		allSources.add(new SmartSearchSource(0));
		allSources.add(new SmartSearchSource(1));
		allSources.add(new TranslateSource(Provider.GoogleTranslate));
		// The second translate provider is added only when neither language appears in
		// extraLanguageCodes.
		if (!hasExtraLanguage())
		{
			allSources.add(new TranslateSource(Provider.BingTranslate));
		}
		allSources.add(new TranslatorSource(Provider.GoogleTranslate));
		allSources.add(new WikiDataSource(WikiSource.Wikipedia));
		allSources.add(new WordListDataSource(WordListType.Recents));
		allSources.add(new WordListDataSource(WordListType.Favorites));		
	}
	
	private void initSources()
	{
		registerSources();
		updateVisibleSources();
	}
	
	
	public void reset()
	{
		SearchProvider s;
		
		for (int i=0,count = allSources.size();i<count;i++)
		{
			s = allSources.get(i);
			s.release();
		}
		
		allSources.clear();
		visibleSources.clear();
	}

	public void attachTo(EditText et)
	{
		SearchProvider s;
		
		// Attaches every registered source, visible or not, so hidden sources still receive typed
		// text; nothing is attached if the list has not been built yet.
		for (int i=0,count = allSources.size();i<count;i++)
		{
			s = allSources.get(i);
			
			et.addTextChangedListener(s);			
		}
	}
	
	public int getVisibleCount()
	{
		// Any of these getters builds the sources on its first call.
		if (allSources.isEmpty()) initSources();
		
		return visibleSources.size();
	}
	
	public int getEnabledCount()
	{
		int enabledCount = 0;
		
		// Unlike the getters, this does not build the sources, so it returns 0 before they exist.
		for (int i=0,count = allSources.size();i<count;i++)
		{
			if (allSources.get(i).isEnabledInPrefs()) enabledCount++;
		}
		
		return enabledCount;
	}	
	
	public SearchProvider getVisibleSource(int position)
	{
		if (allSources.isEmpty()) initSources();
		
		return visibleSources.get(position);
	}
	
	public int getSourceCount()
	{
		if (allSources.isEmpty()) initSources();
		
		return allSources.size();
	}
	
	public SearchProvider getSource(int position)
	{
		if (allSources.isEmpty()) initSources();
		
		return allSources.get(position);
	}

	
	public int indexOfVisible(SearchProvider source)
	{
		// Returns -1 when the source is not visible.
		return visibleSources.indexOf(source);
	}
	
	public int indexOfSource(SearchProvider source)
	{
		return allSources.indexOf(source);
	}
	
	/**
	 * 
	 * @param searchProvider
	 * @return first matching same type source that is not equal to searchProvider  
	 */
	public SearchProvider findSameTypeOther(SearchProvider searchProvider)
	{
		SearchProvider other = null;
		
		Iterator<SearchProvider> iterator = allSources.iterator();
		
		while(iterator.hasNext())
		{
			SearchProvider next = iterator.next();
			
			// Matches the exact runtime class, so LiveSearchSource(0) finds LiveSearchSource(1)
			// but never a source of another class.
			if (next.getClass().equals(searchProvider.getClass()) && !next.equals(searchProvider))
			{
				other = next;
				break;
			}
		}
		
		return other;
	}


	private boolean hasExtraLanguage()
	{
		boolean hasExtra = false;
		
		for (int i=0;i<extraLanguageCodes.length;i++)
		{
			// For example, a language pair that contains "la" matches, and the loop stops at the
			// first hit.
			if (languageCodes[0].equalsIgnoreCase(extraLanguageCodes[i]) || languageCodes[1].equalsIgnoreCase(extraLanguageCodes[i]))
			{
				hasExtra = true;
				break;
			}
		}
		
		return hasExtra;
	}
	
	public void updateVisibleSources() {		
		if (allSources.isEmpty()) registerSources();
		
		visibleSources.clear();
		
		// With tabs enabled, only sources enabled in the settings are visible, in registration
		// order; otherwise all are visible.
		if (AppSettings.getInstance().isTabsEnabled())
		{
			for (int i=0,count = allSources.size();i<count;i++)
			{
				if (allSources.get(i).isEnabledInPrefs()) visibleSources.add(allSources.get(i));
			}
		}
		else
		{
			visibleSources.addAll(allSources);
		}
	}
}
