/*
 * Supplies DetailPagerAdapter with the page count and page views, and receives its shown and
 * hidden notifications.
 */
package com.mibetia.dict.detail;

import android.view.View;

public interface PageSource {
	
	int getPageCount();
	View createPageView(int position);
	
	void onPageShown(View page, int position);
	void onPageHidden(View page, int position);
}
