package com.mibetia.dict.wordlists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mibetia.dict.DictionaryManager;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.ColumnType;
import com.mibetia.dict.search2.DictionaryDatabase;
import com.mibetia.dict.search2.WordSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the recents and favorites lists. Each list is stored as (language, rank) rows in the order
 * the words were added, so recents run from the oldest to the latest; entries are built from the
 * dictionary when a list is first loaded and kept in memory until release.
 */
public class WordListManager extends SQLiteOpenHelper {

	public enum WordListType {
		Recents,
		Favorites
	}

	private static final String TAG = WordListManager.class.getName();

	private static final String DB_NAME = "WordLists";

	private static final int DB_VERSION = 1;

	private static final String TABLE = "WORDLIST";

	private static final String ID = "ID";

	private static final String LIST = "LIST";

	private static final String LANG = "LANG";

	private static final String WORD_IDX = "WORD_IDX";

	private static final String STEM = "STEM";

	private static final String PRE = "PRE";

	/**
	 * Rows of one list; imported rows still without a rank (WORD_IDX -1) stay out until rebuild.
	 */
	private static final String LIST_ROWS = LIST + " = ? AND " + WORD_IDX + " >= 0";

	private static final String ENTRY_ROWS = LIST + " = ? AND " + LANG + " = ? AND " + WORD_IDX + " = ?";

	/**
	 * Built when the class is first loaded, with whatever getAppInstance returns then; later opens
	 * reuse that context.
	 */
	private static final WordListManager instance = new WordListManager();

	private final Map<WordListType, List<Entry>> lists = new EnumMap<WordListType, List<Entry>>(WordListType.class);

	/**
	 * Volatile because the loader thread writes it and getEntries reads it without holding the
	 * lock.
	 */
	private volatile boolean loading;

	public static WordListManager getInstance() {
		return instance;
	}

	private WordListManager() {
		super(StaticContextApplication.getAppInstance(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LIST + " TEXT NOT NULL, "
				+ LANG + " INTEGER, "
				+ WORD_IDX + " INTEGER, "
				+ STEM + " TEXT, "
				+ PRE + " TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Starts loading both lists in the background; getEntries(type, false) gives null until it ends.
	 */
	public void load() {
		// Set before the thread starts, so a getEntries call made right after load() already sees
		// a load in progress.
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Loads in enum order. An IOException on one list stops the rest, which are
					// then read on first request.
					for (WordListType type : WordListType.values())
						load(type);
				} catch (IOException e) {
					Log.e(TAG, "Error while loading word lists", e);
				} finally {
					loading = false;
				}
			}
		}).start();
	}

	/**
	 * Returns a copy of the list, oldest entry first, that the caller may reorder or change.
	 */
	public synchronized List<Entry> load(WordListType type) throws IOException {
		List<Entry> list = lists.get(type);
		if (list == null) {
			list = new ArrayList<Entry>();
			Cursor c;
			try {
				// Ordered by ID, so rows come back in the order they were added. Column 0 is the
				// language and column 1 the rank, hence the swapped getInt calls below.
				c = getWritableDatabase().query(TABLE, new String[] { LANG, WORD_IDX }, LIST_ROWS, new String[] { type.name() }, null, null, ID);
			} catch (SQLException e) {
				// SQLException is unchecked; wrapping it gives callers a single checked failure.
				throw new IOException(e);
			}
			try {
				while (c.moveToNext()) {
					Entry entry = WordSearcher.getInstance().getWordByIndex(c.getInt(1), c.getInt(0));
					// Rows the dictionary no longer resolves are left out of memory but stay in
					// the table, so getCount can exceed the list size.
					if (entry != null)
						list.add(entry);
				}
			} finally {
				c.close();
			}
			lists.put(type, list);
		}
		// Callers get a copy, so they cannot change the cached list; the Entry objects themselves
		// are shared.
		return new ArrayList<Entry>(list);
	}

	/**
	 * Without wait, gives null while the background load runs.
	 */
	public List<Entry> getEntries(WordListType type, boolean wait) throws IOException {
		// With wait, this blocks on the monitor until the background thread has finished the list
		// it is loading.
		return (wait || !loading) ? load(type) : null;
	}

	public List<Entry> getEntries(WordListType type) throws IOException {
		return load(type);
	}

	public List<Entry> getWords(WordListType type) throws IOException {
		return load(type);
	}

	public int getCount(WordListType type) {
		// Counts table rows, not resolved entries; unranked imported rows (-1) are excluded.
		return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE, LIST_ROWS, new String[] { type.name() });
	}

	public int count(WordListType type) {
		return getCount(type);
	}

	/**
	 * Appends the entry to the list; callers remove it first where it must not appear twice.
	 */
	public synchronized void add(WordListType type, Entry entry) {
		insert(type, entry.getRank(), entry);
		// The cache is updated only if the list is already loaded; otherwise the next load reads
		// the new row from the table.
		if (lists.containsKey(type))
			lists.get(type).add(entry);
	}

	/**
	 * Adds an imported entry that has a stem, prefix and language but no rank; rebuild finds its
	 * rank.
	 */
	public synchronized void addWord(WordListType type, Entry entry) {
		// Not cached; with rank -1 the row is also invisible to load, getCount and contains until
		// rebuild ranks it.
		insert(type, -1, entry);
	}

	private void insert(WordListType type, int rank, Entry entry) {
		ContentValues values = new ContentValues();
		values.put(LIST, type.name());
		values.put(LANG, entry.getType());
		values.put(WORD_IDX, rank);
		values.put(STEM, entry.getStem());
		values.put(PRE, entry.getPrefix());
		getWritableDatabase().insert(TABLE, null, values);
	}

	public synchronized void remove(WordListType type, Entry entry) {
		// Deletes every row with this language and rank, so duplicates added by add() all go, both
		// here and in memory.
		getWritableDatabase().delete(TABLE, ENTRY_ROWS, entryArgs(type, entry));
		if (lists.containsKey(type))
			lists.get(type).removeAll(Collections.singleton(entry));
	}

	public boolean contains(WordListType type, Entry entry) {
		return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE, ENTRY_ROWS, entryArgs(type, entry)) > 0;
	}

	private static String[] entryArgs(WordListType type, Entry entry) {
		return new String[] { type.name(), String.valueOf(entry.getType()), String.valueOf(entry.getRank()) };
	}

	/**
	 * Finds in the dictionary the ranks of the rows added by addWord: among the words sorting
	 * together with the stem, the one with the same stem and prefix. Rows not found are dropped.
	 */
	public synchronized void rebuild() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query(TABLE, new String[] { ID, LANG, STEM, PRE }, WORD_IDX + " < 0", null, null, null, null);
		try {
			DictionaryDatabase dictionary = DictionaryManager.getInstance().getDatabase();
			while (c.moveToNext()) {
				Entry imported = new Entry();
				imported.setStem(c.getString(2));
				imported.setPrefix(c.getString(3));
				String key = imported.getStem().toLowerCase();
				// Gives the first rank to try in the row's language; the loop below walks forward
				// from it.
				int rank = dictionary.search(key, ColumnType.WORD, false, c.getInt(1));
				Entry entry;
				// Stops at the first word with the same headword, the first that no longer
				// compares equal to the key, or the end (null).
				while ((entry = WordSearcher.getInstance().getWordByIndex(rank, c.getInt(1))) != null
						&& dictionary.compareBytes(entry.getStem().getBytes(), key.toCharArray(), false) == 0
						&& !entry.getHeadword().equals(imported.getHeadword()))
					rank++;
				String[] args = { c.getString(0) };
				// Only an exact headword match gets a rank; any other stop deletes the row. For
				// example, a stem with no dictionary word is dropped.
				if (entry != null && entry.getHeadword().equals(imported.getHeadword())) {
					ContentValues values = new ContentValues();
					values.put(WORD_IDX, rank);
					db.update(TABLE, values, ID + " = ?", args);
				} else
					db.delete(TABLE, ID + " = ?", args);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error while rebuilding word lists", e);
		} finally {
			c.close();
		}
		// Cached lists still hold the old ranks, so they are dropped and reloaded from the table.
		lists.clear();
	}

	/**
	 * Drops the loaded lists and closes the database; both are opened again on the next use.
	 */
	public synchronized void release() {
		lists.clear();
		close();
	}
}
