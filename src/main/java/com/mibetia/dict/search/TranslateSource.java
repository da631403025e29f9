/*
 * Fetches online translations of the typed query from the provider in value and lists them as
 * entries. DelayedSearchAdapter runs FetchTask after a 1000 ms delay, and FetchTask starts one
 * TranslateTask for each of language indices 0 and 1. Each reply comes back through onTranslated.
 * activeRequests counts unanswered requests, and observers are notified only when it falls to
 * zero.
 */
package com.mibetia.dict.search;

import android.text.TextUtils;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.translate.TranslateTask;

public class TranslateSource extends DelayedSearchAdapter<TranslateTask.Provider> implements TranslateTask.Callback {
    private static final String TAG = TranslateSource.class.getName();

    public TranslateSource(TranslateTask.Provider provider) {
        super(provider);
        this.searchTask = new FetchTask();
    }

    @Override
    public int getThemeAttr() {
        return value == TranslateTask.Provider.GoogleTranslate ? R.attr.tabicon_gtranslate : R.attr.tabicon_btranslate;
    }

    @Override
    public String getDescription() {
        return StaticContextApplication.getAppInstance().getResources().getString(value == TranslateTask.Provider.GoogleTranslate ? R.string.datasource_desc_google : R.string.datasource_desc_bing);
    }

    @Override
    public void onTranslated(String translation, int languageIndex) {
        // Locked on this source because both replies update activeRequests and results.
        synchronized (this) {
            activeRequests--;
            // If a newer query arrived meanwhile, this reply is dropped and that query is sent
            // once no request is outstanding.
            if (hasPendingQuery()) {
                if (activeRequests == 0) {
                    flushPendingQuery();
                }
            } else {
                Entry e = new Entry();
                // A translation equal to the query, ignoring case, adds nothing; otherwise the
                // entry's type records the reply's language index.
                if (!TextUtils.isEmpty(translation) && !translation.equalsIgnoreCase(lastQuery)) {
                    e.setStem(lastQuery.toLowerCase());
                    e.getExamples().add(translation.toLowerCase());
                    e.setType(languageIndex);
                    e.setSource(value == TranslateTask.Provider.GoogleTranslate ? Entry.Source.SourceGoogleTranslate : Entry.Source.SourceBingTanslate);
                    results.add(e);
                }
                if (activeRequests == 0) {
                    SourceRegistry.sourceChanged.notifyObservers(this);
                    SourceRegistry.resultsChanged.notifyObservers();
                }
            }
        }
    }

    @Override
    protected long getDelayMillis() {
        return 1000;
    }

    @Override
    public void onError(Exception e) {
        onError(e, createErrorItem(e));
    }

    @Override
    protected String getCategory() {
        return value.name();
    }

    @Override
    protected int getSourceIndex() {
        return value.ordinal();
    }

    private class FetchTask extends DelayedSearchAdapter<TranslateTask.Provider>.SearchTask {
        @Override
        public void run() {
            super.run();
            // Translations start only when super.run() has left requests counted in
            // activeRequests.
            if (activeRequests != 0) {
                SourceRegistry.resultsChanged.notifyObservers();
                TranslateTask.start(value, 0, query, TranslateSource.this);
                TranslateTask.start(value, 1, query, TranslateSource.this);
                SourceRegistry.resultsChanged.notifyObservers();
            }
        }
    }

}
