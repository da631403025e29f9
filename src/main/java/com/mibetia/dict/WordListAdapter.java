/*
 * Renders the rows of the current SearchProvider and keeps the multi-row selection used for
 * deleting. Counts, items, ids and sections come straight from the source, and getView fills each
 * row, recycled or new, through its cached holder. Delete mode, select-all, delete requests and
 * new results arrive from the static SourceRegistry notifiers, and update turns them into
 * selection changes or a redraw. release has to be called when the adapter is dropped, since the
 * notifiers hold references to it.
 */
package com.mibetia.dict;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;
import com.mibetia.dict.search.TranslateSource;
import com.mibetia.dict.text.IconResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

public class WordListAdapter extends BaseAdapter implements SectionIndexer, Observer {	
	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
	 * lookups.
	 */
	protected class ViewHolder
	{
		WordCellView cellView;
		ImageView    flagView;
		CheckBox deleteCheckBox;
	}


	private SearchProvider source;
	/**
	 * Selected row positions kept sorted, so a delete request collects items in list order. These
	 * are indices, so they are cleared when the source reports new results.
	 */
	private SortedSet<Integer> selectedPositions = new TreeSet<Integer>();
	private int cellMinHeight;
	private int flagPaddingRight;
	private boolean deleteMode;
	
	/**
	 * Each checkbox carries its row position as its tag, set in getView, so a toggle adds or
	 * removes that position.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isSelected) {
			Integer position = (Integer) buttonView.getTag();
			if (isSelected)
			{
				selectedPositions.add(position);
			}else
			{
				selectedPositions.remove(position);
			}
		}
	};
	
	/**
	 * Switching sources leaves delete mode and drops the selection, because the old positions
	 * refer to another list.
	 */
	public void setSource(SearchProvider newSource)
	{
		deleteMode = false;
		source = newSource;
		selectedPositions.clear();
		notifyDataSetChanged();
	}

	public WordListAdapter(SearchProvider s) {
		source = s;
		cellMinHeight = StaticContextApplication.getAppInstance().getResources().getDimensionPixelSize(R.dimen.cell_min_height);
		
		flagPaddingRight = StaticContextApplication.getAppInstance().getResources().getDimensionPixelSize(R.dimen.flag_padding_right);
		
		// These observers are registered with static notifiers, so they stay until release().
		SourceRegistry.resultsChanged.addObserver(this);
		SourceRegistry.deleteModeChanged.addObserver(this);
		SourceRegistry.selectAllChanged.addObserver(this);
		SourceRegistry.deleteRequested.addObserver(this);
	}

	public void release() {
		SourceRegistry.resultsChanged.deleteObserver(this);
		SourceRegistry.deleteModeChanged.deleteObserver(this);
		SourceRegistry.selectAllChanged.deleteObserver(this);
		SourceRegistry.deleteRequested.deleteObserver(this);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return source.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return source.getSectionForPosition(position);
	}


	@Override
	public Object[] getSections() {
		return source.getSections();
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public Object getItem(int position) {
		return source.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return source.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.wordlist_cell, null);
			convertView.setMinimumHeight(cellMinHeight);
			
			holder = new ViewHolder();
			
			holder.cellView = (WordCellView) convertView.findViewById(R.wordlist_cell.cellView);
			holder.flagView = (ImageView) convertView.findViewById(R.wordlist_cell.flagView);
			holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.wordlist_cell.deleteCheckBox);
			
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A null item leaves the row as it was built or last recycled.
		final Entry e = (Entry) getItem(position);
		
		
		if (e != null)
		{
			
			// Rows of a TranslateSource show no arrow, and their flag gets no right padding.
			boolean hasArrows = !(source instanceof TranslateSource);
			
			holder.cellView.setDto(e);
			holder.cellView.setPosition(position);
			// Alternates the background by parity; for example, row 3 gets index 1.
			holder.cellView.setBackgroundIdx((byte) (position % 2));
			holder.cellView.setIconsShowing(e.getType()==0 || e.getType()==1);
			holder.cellView.setArrowShowing(hasArrows);
			
			// The type indexes the icon table, so negative types, such as the -1 error entries,
			// get no flag.
			if (source.supportsDetail() && e.getType()>=0)
			{
				holder.flagView.setVisibility(View.VISIBLE);
				holder.flagView.setImageResource(IconResources.icons[e.getType()]);		
				holder.flagView.setPadding(0,0,hasArrows ? flagPaddingRight : 0, 0);
			} else
			{
				holder.flagView.setVisibility(View.GONE);
			}
			
			holder.deleteCheckBox.setTag(position);
			// The listener is detached while the checked state is restored, so recycling a row
			// does not write that state back into the selection.
			holder.deleteCheckBox.setOnCheckedChangeListener(null);
			holder.deleteCheckBox.setChecked(selectedPositions.contains(position));
			holder.deleteCheckBox.setOnCheckedChangeListener(checkListener);
			holder.deleteCheckBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);			
		}
	
		
		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == SourceRegistry.deleteModeChanged)
		{
			// The data is the delete mode the source is now in.
			deleteMode = (Boolean) data;
			notifyDataSetChanged();
		}else if (observable == SourceRegistry.selectAllChanged)
		{
			boolean shouldSelect = (Boolean) data;
			
			if (!shouldSelect)
			{
				selectedPositions.clear();
			}else
			{
				// Selects each position from 0 to getCount()-1 at the time of the event; with 3
				// rows this adds 0, 1 and 2.
				for (int i=0,count=getCount(); i<count;i++)
				{
					selectedPositions.add(i);
				}
			}
			notifyDataSetChanged();
		}else if (observable == SourceRegistry.deleteRequested)
		{
			// The sorted set yields items in ascending row order, and the selection is cleared
			// before the source handles them.
			List<Object> items = new ArrayList<Object>();
			
			for(int pos : selectedPositions)
			{
				items.add(getItem(pos));
			}
			
			selectedPositions.clear();
			source.handleSelection(items);
			
		}
		else if (observable == SourceRegistry.resultsChanged)
		{
			// New results of this adapter's source move its rows, so the selected positions no
			// longer name them.
			if (data == source)
				selectedPositions.clear();
			// Every results event redraws the list, but a notification from another source, or
			// with no data, keeps the selection.
			notifyDataSetChanged();
		}
	}
}
