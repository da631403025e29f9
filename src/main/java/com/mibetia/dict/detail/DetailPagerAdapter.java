/*
 * Feeds a ViewPager from a PageSource: each page view the source creates is added to the pager,
 * stamped with its position in its PageTag, and tracked in a list of live pages until the pager
 * destroys it. That list lets callers find a live page by position, forward shown and hidden
 * notifications to the source for every live page, and cancel pending long presses in each page's
 * DetailView. Every page must carry a PageTag as its tag and contain a DetailView under the detail
 * view id, or the casts here fail.
 */
package com.mibetia.dict.detail;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mibetia.dict.engpol.free.R;

import java.util.ArrayList;

public class DetailPagerAdapter extends PagerAdapter {

	private PageSource source;
	private ArrayList<View> pageViews = new ArrayList<View>();
	
	public DetailPagerAdapter(PageSource source) {
		this.source = source;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		// Cancelled first so the page's delayed long-press callback cannot fire after the page is
		// removed.
		detailViewOf((View) object).cancelPendingLongPress();
		
		pageViews.remove(object);
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public int getCount()
	{
		return source.getPageCount();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		
		View page = source.createPageView(position);
		((ViewPager) container).addView(page, 0);
		((PageTag)page.getTag()).position = position;

		pageViews.add(page);
		
		return page;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}

	public static DetailView detailViewOf(View containing)
	{
		return (DetailView) containing.findViewById(R.detail_view.detailView);
	}

	public View pageViewAt(int position)
	{
		View result = null;
		int idx = 0;
		
		while (result == null && idx < pageViews.size()) {
			// Linear search over live pages; the result stays null when the pager has not
			// instantiated that position.
			if (((PageTag)pageViews.get(idx).getTag()).position == position)
				result = pageViews.get(idx);

			idx++;
		}
		
		return result;
	}
	
	public void notifyPagesShown()
	{
		for (View page : pageViews) {
			
			int position = ((PageTag)page.getTag()).position;
			source.onPageShown(page, position);
		}
	}

	public void notifyPagesHidden()
	{
		for (View page : pageViews) {
			
			int position = ((PageTag)page.getTag()).position;
			source.onPageHidden(page, position);
		}
	}

	public void cancelPendingPresses() {
		
		for (View page : pageViews)
			detailViewOf( page ).cancelPendingLongPress();
	}
	
	public static class PageTag {
		public View titleBar;
		public int position;
	}	
}
