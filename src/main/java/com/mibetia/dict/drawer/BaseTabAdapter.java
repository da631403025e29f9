package com.mibetia.dict.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;

import java.util.Observable;
import java.util.Observer;

/**
 * Lists search sources in a ListView, one row per source with its icon and title. Choosing a row
 * shows that source and remembers its tab index; the rows are redrawn whenever a source reports a
 * change on sourceChanged.
 */
public abstract class BaseTabAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Observer {

    /**
     * Told when a source is chosen in the list, or when an entry is chosen.
     */
    public interface SourceListener {
        void onSourceSelected(SearchProvider source);

        void onEntrySelected(Entry entry);
    }

    public interface TabChangeListener {
        void onSourcesChanged();
    }

    protected final ListView listView;
    protected final SourceListener listener;

    public BaseTabAdapter(ListView listView, SourceListener listener) {
        this.listView = listView;
        this.listener = listener;
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        // Every change reported by a source redraws the rows through update.
        SourceRegistry.sourceChanged.addObserver(this);
    }

    protected abstract View createView(ViewGroup container);

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they change when sources are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so each field is set again below; otherwise a reused row would keep
        // parts of the previous source.
        if (convertView == null) {
            convertView = createView(parent);
        }
        SearchProvider source = (SearchProvider) getItem(position);
        ((ImageView) convertView.findViewById(R.tab_source_cell.icon)).setImageResource(source.getThemeResId());
        // Live and smart search show their direction as a second, smaller icon.
        ImageView badge = (ImageView) convertView.findViewById(R.tab_source_cell.badge);
        badge.setImageResource(source.getDirectionIconResId());
        // An icon id of 0 means no direction, and the badge then takes no space.
        badge.setVisibility(source.getDirectionIconResId() != 0 ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.tab_source_cell.title)).setText(source.getTitle());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows come before the sources, so they are not counted in the source position.
        selectPosition(position - listView.getHeaderViewsCount(), true);
    }

    /**
     * Highlights the row; with select set, the source is also shown: the other sources are
     * deactivated, this one activated, its tab index remembered and the listener told.
     */
    public void selectPosition(int position, boolean select) {
        // List positions count header rows and source positions do not, so the headers are added
        // back here.
        listView.setItemChecked(position + listView.getHeaderViewsCount(), true);
        if (select) {
            SearchProvider source = (SearchProvider) getItem(position);
            SourceRegistry registry = SourceRegistry.getInstance();
            // Only the chosen source stays active; every other active source is deactivated and
            // hidden before the chosen one is shown.
            for (int i = 0, count = registry.getSourceCount(); i < count; i++) {
                SearchProvider other = registry.getSource(i);
                if (other != source && other.isActive()) {
                    other.deactivate();
                    other.onHide();
                }
            }
            // Skipped when already active, so choosing the same source again does not call onShow
            // twice.
            if (!source.isActive()) {
                source.activate();
                source.onShow();
            }
            // The index among visible sources is stored, which is what selectCurrent reads back.
            AppSettings.getInstance().setLastUsedTab(registry.indexOfVisible(source));
            listener.onSourceSelected(source);
        }
    }

    /**
     * Selects the row of the source at the last used tab index.
     */
    public void selectCurrent(boolean select) {
        // If no row holds the remembered source, nothing is selected.
        SearchProvider current = SourceRegistry.getInstance().getVisibleSource(AppSettings.getInstance().getLastUsedTab());
        for (int i = 0, count = getCount(); i < count; i++) {
            if (getItem(i) == current) {
                selectPosition(i, select);
                break;
            }
        }
    }

    public void clearSelection() {
        // Clears the highlight, then redraws the rows.
        listView.clearChoices();
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }
}
