/*
 * Presents one language's full word list as a sectioned list and moves it to the position a typed
 * query resolves to. Typing queues a lookup on WordSearcher with handler, and the reply's word
 * index becomes position and is broadcast through positionChanged. Until databaseReady calls
 * update, getCount and getItem serve a single no-database placeholder and queries are only kept in
 * lastQuery. update then loads sections and replays a stored query if the tab is active. The
 * constructor restores position from AppSettings, and deactivate writes it back.
 */
package com.mibetia.dict.search;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Label;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.text.IconResources;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Browses the word list of one language (value 0 or 1), jumping to the position a typed query
 * resolves to. Data becomes usable only after databaseReady fires.
 */
public class LiveSearchSource extends ResultSource<Integer> implements Observer {

    private static final String TAG = LiveSearchSource.class.getName();
    /**
     * Built without an explicit Looper, so it runs on the thread that created this source. It
     * reads the looked-up index from the "wordIndex" bundle key, broadcasts it and stores it as
     * the scroll position. It logs the triggering query once and clears pendingQuery, so a later
     * reply does not log it again.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index = msg.getData().getInt("wordIndex");
            SourceRegistry.positionChanged.notifyObservers(index);
            position = index;
            if (pendingQuery != null) {
                logSearch("live", pendingQuery, getValue());
                pendingQuery = null;
            }
        }
    };
    /**
     * Set by update on databaseReady; sections stays null while this is false, so it gates every
     * section lookup and WordSearcher read.
     */
    private boolean dataReady;
    private List<Label> sections;
    /**
     * Section of the last position passed to getItem; getTitle shows this section's name.
     */
    private int sectionIndex;
    private int position;
    /**
     * Query whose lookup is queued and not yet answered; kept only to log it when the reply
     * arrives.
     */
    private String pendingQuery;

    public LiveSearchSource(Integer wordCodeIndex) {
        super(wordCodeIndex);
        // Resumes at the position that deactivate saved for this language.
        this.position = AppSettings.getInstance().getFirstVisiblePos(wordCodeIndex);
        SourceRegistry.databaseReady.addObserver(this);
        // sections is read here only when dataReady is already set; otherwise update computes
        // sectionIndex once the data is loaded.
        if (dataReady) this.sectionIndex = getSectionForPosition(position);
        else this.sectionIndex = 0;
    }

    @Override
    public int getCount() {
        // One row while the database is missing, so the placeholder entry from getItem has a slot.
        return dataReady ? WordSearcher.getInstance().getSectionWordCount(value) : 1;
    }

    @Override
    public Object getItem(int position) {
        Entry result;
        if (dataReady) {
            // Each row read also tracks which section is in view; a change fires sourceChanged so
            // the section-name title is refreshed.
            int newSectionIndex = getSectionForPosition(position);
            if (newSectionIndex != sectionIndex) {
                sectionIndex = newSectionIndex;
                // Posted as a later message so observers run after getItem returns rather than
                // from inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SourceRegistry.sourceChanged.notifyObservers(LiveSearchSource.this);
                    }
                });
            }
            result = WordSearcher.getInstance().getWordByIndex(position, value);
        } else {
            result = createNoDatabaseEntry();
        }
        return result;
    }

    @Override
    public boolean isEnabledInPrefs() {
        return AppSettings.getInstance().getClassFlag(getClass(), value, true);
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
    public int getScrollPosition() {
        return position;
    }

    @Override
    public int getThemeAttr() {
        return R.attr.tabicon_livesearch;
    }

    @Override
    public void setScrollPosition(int pos) {
        this.position = pos;
    }

    /**
     * Section starts are stored 1-based in getFirstPosition(). Past the last section, the result is
     * that section's final position: start - 1 + wordCount - 1. For example, start 10 and 5 words
     * give 13.
     */
    @Override
    public int getPositionForSection(int section) {
        return sections.size() > section ?
                sections.get(section).getFirstPosition() - 1 :
                (sections.get(sections.size() - 1).getFirstPosition() + sections.get(sections.size() - 1).getWordCount() - 2);  // past the last section: its final position
    }

    /**
     * A section covers positions [firstPosition - 1, firstPosition - 1 + wordCount). For example,
     * first position 10 and 5 words cover 9 to 13. Any position outside every section maps to section 0. The loop throws if
     * sections is still null.
     */
    @Override
    public int getSectionForPosition(int position) {
        int index = 0;
        for (Label section : sections) {
            if ((position >= section.getFirstPosition() - 1) && ((position < (section.getFirstPosition()) + (section.getWordCount() - 1))))
                return index;
            ++index;
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return dataReady && sections != null ? sections.toArray() : null;
    }

    @Override
    public void onTextChanged(CharSequence query, int start, int before, int count) {
        // Guard agains enter in empty filter
        String text = query.toString();
        if (!TextUtils.isEmpty(text) && !text.equals(lastQuery)) {
            String previousQuery = lastQuery;
            // Without an active tab or data, the text is only stored for activate or update to
            // look up later. The title shows its first letter, so sourceChanged fires only when
            // that letter changes: "ca" after "c" stays silent, "da" after "ca" notifies.
            if (!isActive() || !dataReady) {
                this.lastQuery = text;
                if (TextUtils.isEmpty(previousQuery) || previousQuery.charAt(0) != text.charAt(0))
                    SourceRegistry.sourceChanged.notifyObservers(this);
            } else {
                // lastQuery is cleared once the lookup is queued, so the title falls back to the
                // section name and retyping the same text is looked up again.
                WordSearcher.getInstance().queueLookup(text, value, handler);
                pendingQuery = text;
                lastQuery = null;
            }
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Replays a query typed while the tab was inactive.
        if (!TextUtils.isEmpty(lastQuery) && dataReady) {
            WordSearcher.getInstance().queueLookup(lastQuery, value, handler);
            pendingQuery = lastQuery;
            lastQuery = null;
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        AppSettings.getInstance().setFirstVisiblePos(value, position);
    }

    @Override
    public int getDirectionIconResId() {
        return IconResources.icons[value];
    }

    @Override
    public String getTitle() {
        // The title is the query's first letter in upper case, else the current section's name cut
        // to three characters ("Abandon" becomes "Aba"), else empty before data is ready.
        String title = "";
        if (!TextUtils.isEmpty(lastQuery)) {
            title = String.valueOf(lastQuery.charAt(0)).toUpperCase();
        } else if (dataReady) {
            try {
                title = sections.get(sectionIndex).getName();
                if (title.length() > 3) title = title.substring(0, 3);
            } catch (Exception e) {
                Log.e(TAG, "Probably error with updating database", e);
                title = "";
            }
        }
        return title;
    }

    @Override
    public String getDescription() {
        Resources res = StaticContextApplication.getAppInstance().getResources();
        return res.getString(R.string.datasource_desc_livesearch, res.getString(value == 0 ? R.string.wcLang0 : R.string.wcLang1));
    }

    @Override
    public void update(Observable o, Object arg) {
        // Once the database is loaded, a query stored
        // earlier is looked up now, otherwise the list is refreshed at the saved position.
        if (o == SourceRegistry.databaseReady) {
            this.dataReady = true;
            // Loaded before any lookup or notification below, since getTitle and
            // getSectionForPosition read it.
            this.sections = WordSearcher.getInstance().getSection(value);
            if (isActive()) {
                if (!TextUtils.isEmpty(lastQuery)) {
                    WordSearcher.getInstance().queueLookup(lastQuery, value, handler);
                    pendingQuery = lastQuery;
                    lastQuery = null;
                } else {
                    SourceRegistry.positionChanged.notifyObservers(position);
                }
            } else {
                // An inactive tab does not scroll, but its section and title are brought in line
                // with the restored position.
                this.sectionIndex = getSectionForPosition(position);
                SourceRegistry.sourceChanged.notifyObservers(this);
            }
        }
    }
}
