/*
 * Extends the word list adapter so that each row is built in a detailed layout, with a minimum
 * width and height read from dimension resources when the adapter is constructed.
 */
package com.mibetia.dict;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.search.SearchProvider;

public class DetailedWordListAdapter extends WordListAdapter {

	private int cellHeight;
	private int cellWidth;

	

	public DetailedWordListAdapter(SearchProvider s) {
		super(s);
		
		Resources r = StaticContextApplication.getAppInstance().getResources(); 
		
		cellHeight = r.getDimensionPixelSize(R.dimen.cell_height);
		cellWidth = r.getDimensionPixelSize(R.dimen.cell_width);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		// Only a freshly inflated row is adjusted, and recycled rows keep these settings; the
		// holder is the one the parent stored as the row's tag.
		if (convertView == null)
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.cellView.setDetailed(true);
			holder.cellView.setPadding(holder.cellView.getPaddingLeft(),0, holder.cellView.getPaddingRight(), 0);
			
			v.setMinimumHeight(cellHeight);
			v.setMinimumWidth(cellWidth);
		}
		
		return v;
	}

}
