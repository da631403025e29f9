/*
 * Runs a full-text search of one language and shows its matches, or only their count while the tab
 * is inactive. Each keystroke reposts a 500 ms delayed task: DelayedSearch queues a search whose
 * list arrives at resultHandler, and CountTask queues a word count answered at countHandler. Both
 * handlers overwrite results and resultCount and notify sourceChanged, so a count reply drops any
 * earlier list. A query that cannot run yet is kept in pendingQuery and replayed by activate, or
 * by update once databaseReady fires.
 */
package com.mibetia.dict.search;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.text.IconResources;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SmartSearchSource extends ResultSource<Integer> implements Observer {
    /**
     * Both handlers are built without a Looper, so replies run on the thread that constructed this
     * source.
     */
    private final Handler resultHandler;
    private final Handler countHandler;
    private final CountTask countTask;
    private final DelayedSearch searchTask;
    private ArrayList<Entry> results;
    /**
     * Shown as the tab title; set from the result list size or from a count reply.
     */
    private int resultCount;
    private String pendingQuery;
    /**
     * Set once by update on databaseReady; before that no query is sent to WordSearcher.
     */
    private boolean ready;
    /**
     * True from queueing a search until its reply, so an empty list reads as processing rather
     * than no result.
     */
    private boolean searching;

    public SmartSearchSource(Integer wordCodeIndex) {
        super(wordCodeIndex);

        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                searching = false;
                results = (ArrayList<Entry>) msg.obj;
                // A null reply counts as zero matches.
                resultCount = results != null ? results.size() : 0;
                SourceRegistry.resultsChanged.notifyObservers();
                SourceRegistry.sourceChanged.notifyObservers(SmartSearchSource.this);
            }
        };

        countHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                resultCount = msg.arg1;
                results = null;
                SourceRegistry.sourceChanged.notifyObservers(SmartSearchSource.this);
            }
        };

        countTask = new CountTask();
        searchTask = new DelayedSearch();

        SourceRegistry.databaseReady.addObserver(this);
    }

    @Override
    public int getCount() {
        // At least one row, so the processing, no-result or no-database placeholder has a slot.
        return results == null || results.isEmpty() ? 1 : results.size();
    }

    @Override
    public Object getItem(int position) {
        Entry result;
        if (!ready) result = createNoDatabaseEntry();
        else {
            if (results == null || position >= results.size())
                if (searching) result = createProcessingEntry();
                else result = createNoResultEntry();
            else result = results.get(position);
        }
        return result;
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
    public void onTextChanged(CharSequence query, int start, int before, int count) {
        String text = query.toString();
        if (this.isActive()) {
            // Cancelling the earlier post before reposting means only text left unchanged for 500
            // ms is searched.
            resultHandler.removeCallbacks(searchTask);
            searchTask.query = text;
            resultHandler.postDelayed(searchTask, 500);
            logSearch("smart", text, getValue());
        } else {
            countHandler.removeCallbacks(countTask);
            countTask.query = text;
            countHandler.postDelayed(countTask, 500);
        }
    }

    @Override
    public void activate() {
        super.activate();
        // A query counted while inactive is searched in full on activation unless it is already
        // the displayed query. An empty or already shown pendingQuery is cleared, while one
        // waiting for data is kept for update.
        if (!TextUtils.isEmpty(pendingQuery) && !pendingQuery.equals(lastQuery)) {
            if (ready) {
                lastQuery = pendingQuery;
                searching = true;
                WordSearcher.getInstance().queueSearch(lastQuery, value, resultHandler, WordSearcher.SearchType.Simple);
                logSearch("smart", lastQuery, getValue());
                SourceRegistry.resultsChanged.notifyObservers();
            }
        } else pendingQuery = null;
    }

    @Override
    public int getThemeAttr() {
        return R.attr.tabicon_smartsearch;
    }

    @Override
    public int getDirectionIconResId() {
        return IconResources.icons[value];
    }

    @Override
    public String getTitle() {
        return String.valueOf(resultCount);
    }

    @Override
    public String getDescription() {
        Resources res = StaticContextApplication.getAppInstance().getResources();
        return res.getString(R.string.datasource_desc_smartsearch, res.getString(value == 0 ? R.string.wcLang0 : R.string.wcLang1));
    }

    @Override
    public boolean isEnabledInPrefs() {
        return AppSettings.getInstance().getClassFlag(getClass(), value, false);
    }

    @Override
    public void setEnabledInPrefs(boolean enabled) {
        AppSettings.getInstance().setClassFlag(getClass(), value, enabled);
    }

    @Override
    public int getFromLangResId() {
        return value == 0 ? R.string.wcLang0 : R.string.wcLang1;
    }

    @Override
    public int getToLangResId() {
        return value == 0 ? R.string.wcLang1 : R.string.wcLang0;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o == SourceRegistry.databaseReady) {
            ready = true;
            // Without an active tab only the count is fetched, as CountTask would do.
            if (!TextUtils.isEmpty(pendingQuery) && !pendingQuery.equals(lastQuery)) {
                if (isActive()) {
                    lastQuery = pendingQuery;
                    searching = true;
                    WordSearcher.getInstance().queueSearch(lastQuery, value, resultHandler, WordSearcher.SearchType.Simple);
                    SourceRegistry.resultsChanged.notifyObservers();
                } else WordSearcher.getInstance().queueWordCount(pendingQuery, value, countHandler, WordSearcher.SearchType.Simple);
            } else pendingQuery = null;
        }
    }

    private class CountTask implements Runnable {
        private String query;

        @Override
        public void run() {
            if (!TextUtils.isEmpty(query)) {
                // Skips a query already pending, and with nothing pending skips one equal to the
                // displayed lastQuery: pendingQuery null, lastQuery "cat" and query "cat" does
                // nothing.
                if ((pendingQuery == null || !pendingQuery.equals(query)) && (pendingQuery != null || lastQuery == null || !lastQuery.equals(query))) {
                    pendingQuery = query;
                    // Before data is ready the query only stays pending for update.
                    if (ready) {
                        WordSearcher.getInstance().queueWordCount(query, value, countHandler, WordSearcher.SearchType.Simple);
                    }
                }
            }
        }
    }

    private class DelayedSearch implements Runnable {
        private String query;

        @Override
        public void run() {
            // General request
            if (!TextUtils.isEmpty(query) && !query.equals(lastQuery)) {
                if (ready) {
                    lastQuery = query;
                    searching = true;
                    WordSearcher.getInstance().queueSearch(query, value, resultHandler, WordSearcher.SearchType.Simple);
                    SourceRegistry.resultsChanged.notifyObservers();
                } else {
                    pendingQuery = query;
                }
            }
        }
    }
}
