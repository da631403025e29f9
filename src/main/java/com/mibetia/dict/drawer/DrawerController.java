/*
 * Runs the navigation drawer, which holds a panel list and a tab list of search sources. Both
 * adapters report source picks back to this controller, which stores the current source and passes
 * the pick on to the outer listener. The controller also registers itself as the drawer listener,
 * forwarding each drawer event first to the panel and then to the outer listener. Before sources
 * are used, startSearch must ask DictionaryManager to check for updates. onReady or onDeclined
 * then ends that search, and any entry selection read from an intent is applied once a search has
 * finished.
 */
package com.mibetia.dict.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.DictionaryManager;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;

/**
 * Controleruje działanie panelu bocznego
 */
public class DrawerController implements DrawerLayout.DrawerListener, DictionaryManager.DictionaryListener, BaseTabAdapter.SourceListener {
    /**
     * Log tag, set to the fully qualified class name.
     */
    private static final String tag = DrawerController.class.getName();
    private final SourceTabAdapter sourceAdapter;
    private final DrawerTabAdapter panel;
    private final DrawerLayout drawer;

    /**
     * The searching flag blocks a second update check while one is running. The searchFinished
     * flag becomes true only in onReady. pendingSelection holds an entry requested by an intent
     * until it can be applied.
     */
    private DrawerLayout.DrawerListener drawerListener;
    private SearchProvider currentSource;
    private BaseTabAdapter.SourceListener resultListener;
    private boolean searching;
    private boolean searchFinished;
    private Selection pendingSelection;

    public DrawerController(ListView naviList, ListView tabList,
                            BaseTabAdapter.SourceListener listener,
                            DrawerLayout drawer, DrawerLayout.DrawerListener drawerListener) {
        // Both adapters receive this controller as their SourceListener, so each source pick
        // passes through onSourceSelected.
        this.sourceAdapter = new SourceTabAdapter(tabList, this);
        this.panel = new DrawerTabAdapter(naviList, this, drawer, this.sourceAdapter);
        this.drawer = drawer;
        this.drawerListener = drawerListener;
        this.resultListener = listener;
        drawer.setDrawerListener(this);

        final AppSettings settings = AppSettings.getInstance();
        // An unconfigured install opens the drawer 1.5 s after creation so the user can pick
        // sources; otherwise the user may be told about new search options.
        if (!settings.isDataSourcesConfigured()) {
            //open drawer if source not configured
            drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }, 1500);
        } else if (settings.isSearchOptionOutdated()) {
            //or inform user about update
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(drawer.getContext());
            // Every way out of the dialog (configure, don't care or cancel) records the current
            // search option version, so the dialog is not shown again.
            dialogBuilder.setTitle(R.string.title_new_search_options)
                    .setMessage(R.string.text_new_search_options)
                    .setPositiveButton(R.string.button_configure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            drawer.openDrawer(Gravity.LEFT);
                            settings.updateSearchOptionVersion();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_dont_care, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settings.updateSearchOptionVersion();
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            settings.updateSearchOptionVersion();
                        }
                    })
                    .setCancelable(true);
            dialogBuilder.show();
        }
    }

    public void refresh() {
        sourceAdapter.notifyDataSetChanged();
        this.panel.notifyDataSetChanged();
    }

    /**
     * When tabs are enabled, the index selects a tab in the source list; otherwise it selects a
     * row in the drawer panel.
     */
    public void selectItem(int index) {
        if (AppSettings.getInstance().isTabsEnabled()) {
            sourceAdapter.selectPosition(index, true);
        } else {
            panel.selectPosition(index, true);
        }
    }

    /**
     * After a finished search, the remembered source is reactivated and shown again, and any
     * pending selection is applied. If no search has finished (none run yet, or the last one was
     * declined), both selections are cleared and a new search starts.
     */
    public void restartSearch() {
        if (this.searchFinished) {
            if (currentSource != null) {
                currentSource.activate();
                currentSource.onShow();
                resultListener.onSourceSelected(currentSource);
                refresh();
                applyPendingSelection();
            }
        } else {
            this.currentSource = null;
            this.panel.clearSelection();
            this.sourceAdapter.clearSelection();
            startSearch();
        }
    }


    /**
     * This is the counterpart of restartSearch: it hides and deactivates the current source, if
     * there is one.
     */
    public void pause() {
        if (this.currentSource != null) {
            this.currentSource.deactivate();
            this.currentSource.onHide();
        }
    }

    public void startSearch() {
        // A second call while a search is still running does nothing; the flag is cleared in
        // onReady and onDeclined.
        if (!this.searching) {
            this.searchFinished = false;
            this.searching = true;
            DictionaryManager.getInstance().setListener(this);
            DictionaryManager.getInstance().checkUpdate();
        }
    }

    /**
     * The data string is read as "itemIndex,sourceIndex", so "12,3" gives item 12 of source 3. A
     * value such as "12" (missing part) or "x,3" (not a number) leaves no pending selection.
     */
    public void readIntent(Intent intent) {
        String data = intent.getDataString();
        if (data != null) {
            String[] parts = data.split(",");
            try {
                pendingSelection = new Selection();
                pendingSelection.itemIndex = Integer.parseInt(parts[0]);
                pendingSelection.sourceIndex = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                pendingSelection = null;
                Log.d(tag, "Error while trying to get data from intent", e);
            } catch (ArrayIndexOutOfBoundsException e) {
                pendingSelection = null;
                Log.d(tag, "Error while trying to get data from intent", e);
            }
        }
    }


    /**
     * The source is looked up with the registry's getSource, not the visible list. The selection
     * is cleared after one use, so onReady and restartSearch cannot apply it twice.
     */
    private synchronized void applyPendingSelection() {
        if (pendingSelection != null) {
            SearchProvider source = SourceRegistry.getInstance().getSource(pendingSelection.sourceIndex);
            if (resultListener != null) {
                resultListener.onEntrySelected((Entry)source.getItem(pendingSelection.itemIndex));
            }
            pendingSelection = null;
        }
    }

    @Override
    public void onReady(DictionaryManager manager) {
        this.searching = false;
        this.searchFinished = true;
        // Registry observers are told the database is ready before the selection is refreshed.
        SourceRegistry.databaseReady.notifyObservers();
        refreshDeferred();
        applyPendingSelection();
    }

    @Override
    public void onDeclined(DictionaryManager manager) {
        // searchFinished stays false here, so the next restartSearch starts a fresh search rather
        // than reusing the current source.
        refreshDeferred();
        this.searching = false;
    }


    /**
     * The work is posted through the drawer view, so both adapters reselect their current item on
     * the UI thread after the current callback returns.
     */
    private void refreshDeferred() {
        drawer.post(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.getInstance().isTabsEnabled()) {
                    sourceAdapter.selectCurrent(true);
                }
                panel.selectCurrent(true);
            }
        });
    }

    @Override
    public void onDrawerClosed(View view) {
        panel.onDrawerClosed(view);
        drawerListener.onDrawerClosed(view);
        // Closing the drawer re-selects the current tab (true) when tabs are shown.
        if (AppSettings.getInstance().isTabsEnabled()) {
            sourceAdapter.selectCurrent(true);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        panel.onDrawerOpened(view);
        drawerListener.onDrawerOpened(view);
        // On opening, the panel marks its current row, passing false where other calls pass true.
        panel.selectCurrent(false);
    }

    @Override
    public void onDrawerSlide(View view, float offset) {
        panel.onDrawerSlide(view, offset);
        drawerListener.onDrawerSlide(view, offset);
    }

    @Override
    public void onDrawerStateChanged(int state) {
        panel.onDrawerStateChanged(state);
        drawerListener.onDrawerStateChanged(state);
    }

    @Override
    public void onSourceSelected(SearchProvider item) {
        // The source is remembered so that pause and restartSearch can deactivate and reactivate
        // it.
        this.currentSource = item;
        resultListener.onSourceSelected(item);
    }

    @Override
    public void onEntrySelected(Entry item) {
        //not used
    }

    private class Selection {
        public int itemIndex;
        public int sourceIndex;
    }
}
