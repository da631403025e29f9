/*
 * Base for sources keyed by one value, such as a language index or a translation provider. It also
 * builds the placeholder entries shown in place of results; each placeholder gets its own negative
 * type and takes its title and message from string resources.
 */
package com.mibetia.dict.search;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

public abstract class ResultSource<T> extends SearchProvider {


    /**
     * Set by the constructor; subclasses branch on it for languages, icons and preference keys.
     */
    protected T value;

    public ResultSource(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    protected Entry createNoResultEntry() {
        Entry e = new Entry();
        e.setType(-876);
        e.setStem(StaticContextApplication.getAppInstance().getString(R.string.title_noresult));
        e.getExamples().add(StaticContextApplication.getAppInstance().getString(R.string.message_noresult));
        return e;
    }

    protected Entry createNoDatabaseEntry() {
        Entry e;
        e = new Entry();
        e.setStem(StaticContextApplication.getAppInstance().getResources().getString(R.string.error_nodatabase));
        e.getExamples().add(StaticContextApplication.getAppInstance().getResources().getString(R.string.message_nodatabase));
        e.setType(-874);
        return e;
    }

    protected Entry createProcessingEntry() {
        Entry e = new Entry();
        e.setType(-1);
        e.setStem(StaticContextApplication.getAppInstance().getString(R.string.text_processing_title));
        e.getExamples().add(StaticContextApplication.getAppInstance().getString(R.string.text_processing_detail));
        return e;
    }
}
