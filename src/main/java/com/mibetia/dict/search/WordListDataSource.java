/*
 * Lists the entries of one word list, chosen by the WordListType value, and builds a header bar
 * for edit, select-all, delete, sort and export. Nothing loads until SourceRegistry.databaseReady
 * reaches update, which sets loaded, asks WordListManager to load and, if this source is active,
 * calls reloadList; activate also calls reloadList. reloadList fetches the entries and polls every
 * 500 ms while the manager returns null. It then orders the entries by name, or reverses recents,
 * and announces changes through the SourceRegistry observables. getCount and getItem read the
 * loaded, loading and entries state to decide between placeholder rows and real entries, and
 * release sets locked, which stops every later reload.
 */
package com.mibetia.dict.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.wordlists.ExportDatabase;
import com.mibetia.dict.wordlists.FileManagerActivity;
import com.mibetia.dict.wordlists.WordListManager;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the recents or favorites word list, and loads it only once the database is ready.
 */
public class WordListDataSource extends ResultSource<WordListType> implements Observer {
	private static final String TAG = WordListDataSource.class.getName(); 
	/**
	 * True while WordListManager returns null for the list; getItem then shows the processing
	 * placeholder.
	 */
	private boolean loading;
	/**
	 * Set only by the first databaseReady notification and never cleared here.
	 */
	private boolean loaded;
	private boolean locked;
	private boolean sortByName;
	private boolean editing;
	/**
	 * Marks a sort toggle whose reload has not yet been announced; the sort listener ignores
	 * clicks while it is set.
	 */
	private boolean pendingChanges;
	/**
	 * A Handler made with no arguments uses the constructing thread's Looper, so the delayed
	 * retries in reloadList run on that thread.
	 */
	private final Handler handler = new Handler();

	private ViewHolder titleBar;
	/**
	 * Starts as the immutable empty list, so size and isEmpty work before the first load.
	 */
	private List<Entry> entries = Collections.emptyList();
	
	
	public WordListDataSource(WordListType value) {
		super(value);
		SourceRegistry.databaseReady.addObserver(this);
		if (loaded)
			WordListManager.getInstance().load();
	}

	@Override
	public int getCount() {
		// Always at least one row, because a placeholder fills an unloaded or empty list: 0 loaded
		// entries give 1 row, and 5 give 5.
		return (loaded && ! entries.isEmpty()) ? entries.size() : 1;
	}

	@Override
	public Object getItem(int index) {
		// Checks run in this order: no database, still loading, empty list, then the real entry;
		// an index past the end returns null.
		return loaded 
				? (loading 
					? createProcessingEntry()
					: (entries.isEmpty() 
						? createNoResultEntry()
						: (entries.size() > index 
							? entries.get(index) 
							: null))) 
				: createNoDatabaseEntry();
	}

	@Override
	public int getPositionForSection(int section) {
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
	public void activate() {
		super.activate();
		// Every activation reads the list again, so additions made while inactive appear.
		reloadList();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		// Leaving with edit mode on switches it off, so the header and the deleteModeChanged
		// observers return to normal.
		if (editing)
			toggleEditMode();
	}

	@Override
	public int getThemeAttr() {
		return (value == WordListType.Recents) 
				? R.attr.tabicon_history 
				: R.attr.tabicon_favorites;
	}

	@Override
	public String getTitle() {
		// Counts through WordListManager rather than entries, so the title can differ from the
		// rows shown while loading.
		return String.valueOf(WordListManager.getInstance().getCount(value));
	}
	
	@Override
	public void handleSelection(List<Object> selectedItems) {
		// Every selected item is cast to Entry, so the list must hold only entries; edit mode is
		// left even when nothing is loaded.
		if (loaded) {
			for (Object entry : selectedItems)
				WordListManager.getInstance().remove(value, (Entry)entry);
			reloadList();
		}
		
		if (editing)
			toggleEditMode();
	}

	@Override
	public boolean supportsDetail() {
		return true;
	}
	
	@Override
	public View createHeader(ViewGroup parent) {
		// Built once and cached; later calls return the same layout.
		if (titleBar == null)
		{
			Context context = StaticContextApplication.getCurrentContext();
			View titleBarLayout = LayoutInflater.from(context).inflate(R.layout.wordlist_titlebar, null);

			titleBar = new ViewHolder();
            titleBar.selectAll = (CheckBox) titleBarLayout.findViewById(R.wordlist.selectAll);
            titleBar.cancel = (ImageButton) titleBarLayout.findViewById(R.wordlist.cancel);
            titleBar.delete = (ImageButton) titleBarLayout.findViewById(R.wordlist.delete);
            titleBar.edit = (ImageButton) titleBarLayout.findViewById(R.wordlist.edit);
            titleBar.export = (ImageButton) titleBarLayout.findViewById(R.wordlist.export);
            titleBar.sort = (ImageButton) titleBarLayout.findViewById(R.wordlist.sort);
            titleBar.history = (ImageButton) titleBarLayout.findViewById(R.wordlist.historycal);
            // Needs sort and history to be looked up already, since updateButtons sets their
            // visibility.
            updateButtons();
            titleBar.rootLayout = (LinearLayout) titleBarLayout;
            
            OnClickListener editToggleListener = new OnClickListener()
            {
				@Override
				public void onClick(View v) {
					// Edit and cancel share this toggle, which does nothing until entries are
					// loaded and non-empty.
					if (loaded && entries.size() > 0)
						toggleEditMode();
				}
            };
            
            OnClickListener sortClickListener = new OnClickListener()
            {
				@Override
				public void onClick(View v) {
					// A second click before the reload has been announced is ignored; setting
					// pendingChanges makes reloadList announce even when the size is unchanged.
					if (!getPendingChanges()) {
						sortByName = !sortByName;
						updateButtons();
						setPendingChanges(true);
						reloadList();
					}
				}
            };
            
            titleBar.edit.setOnClickListener(editToggleListener);
            titleBar.cancel.setOnClickListener(editToggleListener);

            titleBar.selectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Select-all is broadcast to the observers rather than applied here.
					SourceRegistry.selectAllChanged.notifyObservers(isChecked);
				}
			});
            
            titleBar.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SourceRegistry.deleteRequested.notifyObservers();
				}
			});
            
            titleBar.export.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exportWordList();					
				}
			});
            
            // Export is shown only for premium users; toggleEditMode repeats this check.
            if (AppSettings.getInstance().isPremium())
            	titleBar.export.setVisibility(View.VISIBLE);
            else
            	titleBar.export.setVisibility(View.GONE);
              
            
            titleBar.sort.setOnClickListener(sortClickListener);
            // Both buttons flip the same flag, and updateButtons shows one of them at a time
            // outside edit mode.
            titleBar.history.setOnClickListener(sortClickListener);
		}

		return titleBar.rootLayout;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public String getDescription() {
		return StaticContextApplication.getAppInstance().getResources()
				.getString( (value == WordListType.Recents) 
						? R.string.datasource_desc_recents
						: R.string.datasource_desc_favorites);
	}
	
	@Override
	public boolean isEnabledInPrefs() {
		return AppSettings.getInstance().getClassFlag(
				getClass(),
				value.ordinal(),
				true);
	}

	@Override
	public void setEnabledInPrefs(boolean enabled) {
		AppSettings.getInstance().setClassFlag(
				getClass(), 
				value.ordinal(), 
				enabled);
	}

	@Override
	public void release() {
		// Once set, reloadList returns at once; nothing here clears it.
		locked = true;		
	}
		
	@Override
	protected Entry createProcessingEntry() {
		Entry entry = new Entry();
		entry.setType(-1);  
		entry.setStem(StaticContextApplication.getAppInstance().getString(R.string.text_loading_title, value.name().toLowerCase()));
		entry.getExamples().add(StaticContextApplication.getAppInstance().getString(R.string.text_processing_detail));
		return entry;
	}

	private void reloadList() {

		Log.i(TAG, "refreshWordList called");
		
		// Nothing happens until databaseReady has set loaded, or after release.
		if(!loaded  || locked)
			return;
			
		// The previous list is kept to compare sizes and to restore on IOException.
		List<Entry> oldEntries = entries;
		
		try {
			entries = WordListManager.getInstance().getEntries(value, false);
			
			// Null means the manager has not finished. The retry calls reloadList again after 500
			// ms, keeps rescheduling while null comes back, and fires resultsChanged only once
			// loading has cleared.
			if(entries == null){
				// list is still loading, retry later
				entries = Collections.emptyList();
				loading = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadList();
						if (!loading)
							SourceRegistry.resultsChanged.notifyObservers(WordListDataSource.this);
					}
				}, 
				500);
			} else {
				loading = false;
			}
			
			// Sorts in place with Entry.compareEntries; otherwise recents are reversed and
			// favorites keep the manager's order.
			if(sortByName){
				java.util.Collections.sort(entries, new java.util.Comparator(){
					@Override
					public int compare(Object b1, Object b2) {
						return compareEntries((Entry)b1,(Entry)b2);
					}
		
					public int compareEntries(Entry b1, Entry b2) {
						return b1.compareEntries(b2);
						
					}});
			}
			else{
				if ((this.value == WordListType.Recents))
					java.util.Collections.reverse(entries);
				
			}
			
			// If the size is unchanged and no sort toggle is pending, nothing is announced; for
			// example, 12 entries before and after with no toggle returns here.
			if (oldEntries != null && oldEntries.size() == entries.size() && !getPendingChanges())
				return;
			
			// Clearing the flag lets the next sort click through.
			if (getPendingChanges())
				setPendingChanges(false);		
	
			// sourceChanged always fires, but resultsChanged fires only while this source is
			// active.
			SourceRegistry.sourceChanged.notifyObservers(this);
			
			if (isActive())
				SourceRegistry.resultsChanged.notifyObservers(this);
			
		} catch(IOException e){
			// On an IOException the previous list is restored and nothing is announced.
			entries = oldEntries;
		}
			
	}

	/**
	 * Synchronized because the flag is read and written from both the click listener and the retry
	 * path.
	 */
	private synchronized boolean getPendingChanges() {
		return pendingChanges;
	}

	private synchronized void setPendingChanges(boolean pendingChanges) {
		this.pendingChanges = pendingChanges;
	}

	@Override
	protected Entry createNoResultEntry() {
		Entry entry = new Entry();
		entry.setType(-876);
		entry.setStem(StaticContextApplication.getAppInstance().getString(R.string.title_empty, value.toString().toLowerCase()));
		entry.getExamples().add(StaticContextApplication.getAppInstance().getString(
				(value == WordListType.Recents) ? R.string.message_recents_emtpy : R.string.message_favorites_empty));
		return entry;
	}
	
	private void toggleEditMode()
	{
		editing = !editing;
		// Observers receive the new editing value.
		SourceRegistry.deleteModeChanged.notifyObservers(editing);
		if (titleBar != null)
		{
			titleBar.cancel.setVisibility(editing ? View.VISIBLE : View.GONE);
			titleBar.selectAll.setVisibility(editing ? View.VISIBLE : View.GONE);
			titleBar.delete.setVisibility(editing ? View.VISIBLE : View.GONE);
			titleBar.edit.setVisibility(editing ? View.GONE : View.VISIBLE);
			titleBar.export.setVisibility((!editing && AppSettings.getInstance().isPremium()) ? View.VISIBLE : View.GONE);
			updateButtons();
            // Unchecking select-all fires its listener, which broadcasts false to the observers.
            if (!editing)
            	titleBar.selectAll.setChecked(false);
		}		
	}
	
	private void updateButtons() {
		// Both are hidden while editing; otherwise sort shows when the list is not sorted by name,
		// and history shows when it is.
		titleBar.sort.setVisibility((editing || sortByName) ? View.GONE : View.VISIBLE);
		titleBar.history.setVisibility((editing || !sortByName) ? View.GONE : View.VISIBLE);
	}
	
	 @Override
	 public void update(Observable o, Object data) {
		   // Only the first databaseReady starts loading. Later ones are ignored here.
		   if (o == SourceRegistry.databaseReady && !loaded) {
		   		// Setting loaded before loading makes later databaseReady notifications skip this
		   		// block.
		   		loaded = true;
		   		WordListManager.getInstance().load();
		   		// An inactive source waits for activate to call reloadList.
		   		if (isActive())
		   			reloadList();
		   }
	}
	 
	 private class ViewHolder {
	    private LinearLayout rootLayout;
		private CheckBox selectAll;
		private ImageButton cancel;
		private ImageButton delete;
		private ImageButton edit;
		private ImageButton export;
		private ImageButton sort;
		private ImageButton history;
	 }
	 
	 private void exportWordList(){
		 // if there are no entries show a notice, otherwise ask for a name
		 if (entries.isEmpty()) {
			 AlertDialog.Builder alert = new AlertDialog.Builder(StaticContextApplication.getCurrentContext());
			 alert.setTitle(R.string.export);
			 alert.setMessage(R.string.you_have_no_items_to_export);
			 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.cancel();
			  	}
			  });
			 alert.show();			 
		 } else {
			// create a new dialog

			 AlertDialog.Builder alert = new AlertDialog.Builder(StaticContextApplication.getCurrentContext());
			 alert.setTitle(R.string.export);
			 alert.setMessage(R.string.please_enter_a_name_for_wordlist);
			 final EditText nameInput = new EditText(StaticContextApplication.getCurrentContext());
			 nameInput.setLines(1);
			 // Names are limited to 30 characters on one line.
			 nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			 alert.setView(nameInput);

			 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 // A file id above -1 counts as an existing name; YES then exports under
						 // the same name and NO drops it.
						 if(ExportDatabase.getInstance().getFileId(nameInput.getText().toString()) > -1){
							 // a file with this name exists, ask before overwriting
							 AlertDialog.Builder alert = new AlertDialog.Builder(StaticContextApplication.getCurrentContext());
							 alert.setTitle(R.string.export);
							 alert.setMessage(R.string.file_exists);
							 alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int whichButton) {
									 dialog.cancel();
									 exportToFile(nameInput.getText().toString());
								 }
							  });
							 alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int whichButton) {
									 dialog.cancel();
								 }
							  });
		 
							 alert.show();
						 } else {
							 exportToFile(nameInput.getText().toString());
						 }
					  }
				  });
			 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
					 dialog.cancel();
				 }
			  });

			 AlertDialog alertDialog = alert.create();
			 // Set on the created dialog before show, so the keyboard opens together with the
			 // dialog.
			 alertDialog.getWindow().setSoftInputMode(
				       WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			 alertDialog.show();
		 }
	 }
	 
	 private void exportToFile(String fileName){
		 // Saves the entries in their current displayed order, then opens FileManagerActivity.
		 ExportDatabase.getInstance().saveFile(fileName, this.entries);
		 
		 Intent i = new Intent(StaticContextApplication.getCurrentContext(), FileManagerActivity.class);
		 StaticContextApplication.getCurrentContext().startActivity(i);
	 }
}
