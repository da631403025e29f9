package com.mibetia.dict.drawer;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;

/**
 * The drawer panel: lists every search source with its description and, while tabs are enabled,
 * a box that puts the source's tab on or off. The list header holds the box that switches the
 * tab strip itself on or off.
 */
public class DrawerTabAdapter extends BaseTabAdapter implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawer;
    private final SourceTabAdapter sourceAdapter;
    private final CheckBox tabsBox;

    /**
     * One listener serves the boxes of all rows; the source comes from the tag set in getView.
     */
    private final View.OnClickListener enabledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox enabledBox = (CheckBox) view;
            // The last source with a tab keeps it, so the tab strip is never empty.
            if (!enabledBox.isChecked() && SourceRegistry.getInstance().getEnabledCount() <= 1) {
                enabledBox.setChecked(true);
            } else {
                ((SearchProvider) enabledBox.getTag()).setEnabledInPrefs(enabledBox.isChecked());
                onSourcesChanged();
            }
        }
    };

    public DrawerTabAdapter(ListView sources, SourceListener listener, DrawerLayout drawer, SourceTabAdapter sourceAdapter) {
        super(sources, listener);
        this.drawer = drawer;
        this.sourceAdapter = sourceAdapter;

        // The header added by the activity is the first row of the wrapping adapter.
        View header = sources.getAdapter().getView(0, null, sources);
        tabsBox = (CheckBox) header.findViewById(R.tablist_header.tabsEnabled);
        // Set before the listener is attached, so setting the saved state does not save it again.
        tabsBox.setChecked(AppSettings.getInstance().isTabsEnabled());
        tabsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.getInstance().setTabsEnabled(checked);
                onSourcesChanged();
            }
        });
    }

    private void onSourcesChanged() {
        // The tab strip is updated first, then the remembered index is clamped, then these rows
        // are redrawn.
        sourceAdapter.onSourcesChanged();
        // When the shown source has lost its tab and the remembered index fell past the last tab,
        // the first tab is remembered instead; the tab remembered is shown when the drawer closes.
        AppSettings settings = AppSettings.getInstance();
        // With 3 visible tabs and a remembered index of 3, the index becomes 0.
        if (settings.getLastUsedTab() >= SourceRegistry.getInstance().getVisibleCount()) {
            settings.setLastUsedTab(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts every source, whether or not it has a tab.
        return SourceRegistry.getInstance().getSourceCount();
    }

    @Override
    public Object getItem(int i) {
        return SourceRegistry.getInstance().getSource(i);
    }

    @Override
    protected View createView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.tab_source_cell, null);
        view.findViewById(R.tab_source_cell.description).setVisibility(View.VISIBLE);
        view.findViewById(R.tab_source_cell.enabled).setOnClickListener(enabledClickListener);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        SearchProvider source = (SearchProvider) getItem(position);
        ((TextView) view.findViewById(R.tab_source_cell.description)).setText(source.getDescription());
        // Without tabs every source is listed whatever its flag, so the box is only shown with tabs.
        CheckBox enabledBox = (CheckBox) view.findViewById(R.tab_source_cell.enabled);
        enabledBox.setVisibility(AppSettings.getInstance().isTabsEnabled() ? View.VISIBLE : View.GONE);
        // setChecked does not call the OnClickListener, so filling in a reused row saves nothing.
        enabledBox.setChecked(source.isEnabledInPrefs());
        // The tag tells the shared click listener which source this box belongs to.
        enabledBox.setTag(source);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows never reach the source positions.
        if (position < listView.getHeaderViewsCount()) {
            // A tap anywhere on the header switches the tabs; the source row stays highlighted.
            tabsBox.toggle();
            // The current source is highlighted again without being activated a second time.
            selectCurrent(false);
        } else {
            super.onItemClick(parent, view, position, id);
            drawer.closeDrawers();
        }
    }

    /**
     * A source chosen here while it has no tab gets one first, so the tab strip can show it too.
     */
    @Override
    public void selectPosition(int position, boolean select) {
        SearchProvider source = (SearchProvider) getItem(position);
        // -1 means the source has no tab; it is enabled before super.selectPosition so the tab
        // index stored there is real.
        if (select && SourceRegistry.getInstance().indexOfVisible(source) == -1) {
            source.setEnabledInPrefs(true);
            onSourcesChanged();
        }
        super.selectPosition(position, select);
    }

    @Override
    public void onDrawerSlide(View view, float offset) {
    }

    /**
     * Runs on every opening; repeated calls only store the same flag again.
     */
    @Override
    public void onDrawerOpened(View view) {
        // Once the panel has been seen, it is no longer opened by itself at start.
        AppSettings.getInstance().setDataSourcesConfigured();
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerStateChanged(int state) {
    }
}
