/*
 * Supplies the tab list of search sources, reading the count and items from the registry's visible
 * sources. The tab list's parent container is shown or hidden to match the tabs setting, both on
 * creation and whenever sources change.
 */
package com.mibetia.dict.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;

public class SourceTabAdapter extends BaseTabAdapter implements BaseTabAdapter.TabChangeListener {

    public SourceTabAdapter(ListView listView, SourceListener listener) {
        super(listView, listener);
        AppSettings settings = AppSettings.getInstance();
        ((View) listView.getParent()).setVisibility(settings.isTabsEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        return SourceRegistry.getInstance().getVisibleCount();
    }

    @Override
    public Object getItem(int i) {
        return SourceRegistry.getInstance().getVisibleSource(i);
    }

    @Override
    protected View createView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        return inflater.inflate(R.layout.tab_source_cell, null);
    }

    @Override
    public void onSourcesChanged() {
        AppSettings settings = AppSettings.getInstance();
        ((View) listView.getParent()).setVisibility(settings.isTabsEnabled() ? View.VISIBLE : View.GONE);
        SourceRegistry registry = SourceRegistry.getInstance();
        // The provider at the last-used tab is read before the visible list is rebuilt, so it can
        // be found again afterwards. For example, if tab 2 held provider P and P moves to position
        // 1, lastUsedTab becomes 1. If P is no longer visible, indexOfVisible is negative and the
        // stored tab is left as it was.
        SearchProvider provider = registry.getVisibleSource(settings.getLastUsedTab());
        registry.updateVisibleSources();
        int newPosition = registry.indexOfVisible(provider);
        if (newPosition >= 0) {
            settings.setLastUsedTab(newPosition);
        }
        notifyDataSetChanged();
    }
}
