package com.mibetia.dict.search2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.DictionaryManager;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Label;
import com.mibetia.dict.text.Normalizer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Looks up, searches and caches dictionary words on background threads.
 */
public class WordSearcher {

	/**
	 * Log tag shared by the searcher and all three of its worker threads.
	 */
	private static final String logTag = WordSearcher.class.getName();
	/**
	 * The locks.
	 */
	private final Object filterLock = new Object();
	private final Object cacheLock = new Object();
	/**
	 * Serialises search() against the search thread's database work; the search thread takes it
	 * after picking a request and releases it in its finally block.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Filter thread to dynamically build the selected word list.
	 */
	private final FilterThread filterThread = new FilterThread();
	/**
	 * Search thread to search for words.
	 */
	private final LookupThread lookupThread = new LookupThread();
	private final SearchThread searchThread = new SearchThread();
	/**
	 * The selected words cache.
	 */
	private volatile int[] cacheStart = new int[]{-1, -1};
	private volatile int[] cacheEnd = new int[]{-1, -1};
	/**
	 * The cache.
	 */
	private List<List<Entry>> cache;
	private List<List<Label>> sectionCache;

	/**
	 * Fields fetched per record, indexed first by column and then by the other column; column 0
	 * fetches WORD, PRE and PHONETIC for column 0 and WORD and PRE for column 1.
	 */
	private final static ColumnType[][][] columnsByIndex = new ColumnType[][][]{
			new ColumnType[][]{
					new ColumnType[]{ColumnType.WORD, ColumnType.PRE, ColumnType.PHONETIC}
					,new ColumnType[]{ColumnType.WORD, ColumnType.PRE}
			}
			,new ColumnType[][]{
					new ColumnType[]{ColumnType.WORD, ColumnType.PRE}
					,new ColumnType[]{ColumnType.WORD, ColumnType.PRE, ColumnType.PHONETIC}
			}
	};

	/**
	 * Instantiates a new WordSearcher.
	 */
	private WordSearcher() {
		// One entry list per column; the section list is filled lazily by loadSections().
		this.cache = new ArrayList<>(2);
		this.sectionCache = new ArrayList<>(2);

		/* Create the two threads, set them to daemon so they don't prevent the program from terminating
		* and finally start the new threads.
		* */
		this.filterThread.setDaemon(true);
		this.filterThread.start();
		this.lookupThread.setDaemon(true);
		this.lookupThread.start();

		// Both column lists must exist before updateCache() or getCachedWord() call
		// cache.get(column).
		this.cache.add(new ArrayList<Entry>(200));
		this.cache.add(new ArrayList<Entry>(200));
	}

	private static final WordSearcher INSTANCE = new WordSearcher();

	public static WordSearcher getInstance() {
		return INSTANCE;
	}

	private DictionaryDatabase getDatabase() {
		return DictionaryManager.getInstance().getDatabase();
	}

	/**
	 * Loads the sections.
	 */
	private void loadSections() throws IOException {
		DictionaryDatabase db = this.getDatabase();

		int index = 0;
		while(index < 2) {
			byte[] sectdata = db.readFileBytes(index);
			List<Label> sections = new ArrayList<>();
			// The list is added before parsing, so a file that fails part way still leaves its
			// partly filled list in the cache.
			this.sectionCache.add(sections);

			DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(sectdata));
			try {
				while(true) {
					Label label = new Label();
					label.setFirstPosition(inStream.readInt());
					label.setWordCount(inStream.readInt());
					int len = inStream.readInt();
					byte[] strbytes = new byte[len];
					//noinspection ResultOfMethodCallIgnored
					inStream.read(strbytes);
					label.setName(new String(strbytes));
					sections.add(label);
				}
			}
			catch(EOFException e) {
			}

			index++;
		}
	}

	/**
	 * Updates the selected words cache for the specified ranges.
	 *
	 * @param entries The words to add to the cache.
	 * @param start The start of the range of words.
	 * @param end The end of the range of words.
	 */
	private void updateCache(List<Entry> entries, boolean direction, int start, int end, int column) {
		boolean clearcache = false;

		synchronized(this.cacheLock) {
			List<Entry> list = this.cache.get(column);
			// skip if the filter thread has been cancelled.
			if(this.filterThread.isStopped()) {
				return;
			}

			int size = entries.size();
			// The cache is dropped when the new range starts more than 200 away from the cached
			// start, or past the cached end, because the two would not join into one contiguous
			// run.
			if(this.cacheStart[column] != -1 && Math.abs(start - this.cacheStart[column]) > 200 || start > this.cacheEnd[column]) {
				clearcache = true;
				Log.d(logTag, "Clearing cache");
				list.clear();
			}

			if(direction) {
				list.addAll(entries);
			}
			else {
				// The filter thread builds descending batches with the lowest rank first.
				// Reversing here and then prepending changes that order, so the resulting list
				// order is not what a rank-to-position mapping would expect.
				Collections.reverse(entries);
				ArrayList<Entry> newlist = new ArrayList<>(200);
				newlist.addAll(entries);
				newlist.addAll(list);
				list = newlist;
				this.cache.set(column, newlist);
			}
			// For example, 200 cached plus a 10 entry batch gives 210, so 10 entries are trimmed
			// from the far end.
			int count = list.size() - 200;
			if(count > 0) {
				if(direction) {
					ArrayList<Entry> newlist = new ArrayList<>(list.subList(count, list.size()));
					this.cache.set(column, newlist);
					this.cacheStart[column] += count;
					this.cacheEnd[column] += size; // add the entries size
				}
				else {
					ArrayList<Entry> newlist = new ArrayList<>(list.subList(0, list.size() - count));
					this.cache.set(column, newlist);
					this.cacheStart[column] -= size;
					this.cacheEnd[column] -= count;
				}
			}
			else {
				if(this.cacheStart[column] != -1 && !clearcache) {
					if(direction) {
						this.cacheEnd[column] += size; // add the entries size
					}
					else {
						this.cacheStart[column] -= size; // subtract the entries size
					}
				}
				else {
					// On a first fill or after a clear, the range is anchored on the requested
					// start when ascending or on the requested end when descending.
					if(direction) {
						this.cacheStart[column] = start;
						this.cacheEnd[column] = start + size;
					}
					else {
						this.cacheEnd[column] = end;
						this.cacheStart[column] = end - size;
					}
				}
			}
		}
	}

	/**
	 * Gets the entry for the specified rank.
	 *
	 * @param rank The rank to get.
	 * @return The entry that matches the rank.
	 */
	public Entry getWordByIndex(int rank, int column) {
		Entry entry = null;

		DictionaryDatabase db = this.getDatabase();
		try {
			int other = 1 - column;
			Object[] entryData = db.fetchRecord(rank, column, other, columnsByIndex[column]);

			if(entryData != null) {
				entry = new Entry();
				entry.setStem((String) entryData[0]);
				entry.setPrefix((String) entryData[1]);
				entry.setGloss((String) entryData[2]);
				entry.setRank(rank);
				entry.setType(column);
				entry.setSource(Entry.Source.SourceDictionary);

				Object[][] exampleData = (Object[][]) entryData[3];
				for(int count = 0; count < exampleData.length; count++) {
					entry.getExamples().add((String)exampleData[count][1] + (String)exampleData[count][0]);
				}
			}
		}
		catch(IOException e) {
			Log.d(logTag, "Error while getting word by index", e);
		}

		return entry;
	}

	/**
	 * Gets a WordTap in the currently selected range.
	 *
	 * @param index The index of the WordTap to get.
	 * @return The WordTap or null if not found in selected range..
	 */
	public Entry getCachedWord(int index, int column) {
		int start, end;
		boolean direction;
		boolean runfilter = false;

		// ensure selected range contains the index.
		start = this.filterThread.getStart();
		end = this.filterThread.getEnd();
		// The filter thread's range only applies when it is working on this column; otherwise the
		// cached range is used.
		if(this.filterThread.getColumn() != column) {
			start = this.cacheStart[column];
			end = this.cacheEnd[column];
		}
		// if filter thread is not waiting then interrupt it.
		if(this.filterThread.getState() != Thread.State.WAITING) {
			boolean cancel = false;

			synchronized(this.cacheLock) {
				// if index is outside current cache range.
				if(index < start || index >= end) {
					// if filter thread is not currently building up a range that contains it then interrupt the thread.
					if(!(start <= this.cacheEnd[column] && start > this.cacheStart[column] && end-200 < index-10 && end > index)) {
						// This is the same check for a filter extending downward toward the index.
						if(!(end >= this.cacheStart[column] && end < this.cacheEnd[column] && start+200 > index+10 && start <= index)) {
							// cancel filter thread.
							cancel = true;
						}
					}
				}
			}

			if(cancel) {
				Log.d(logTag, "Interrupting filter");
				// cancel.
				this.filterThread.cancel();
			}

			if(this.filterThread.isStopped()) {
				// set to current range as the filter thread interrupted.
				synchronized(this.filterLock) {
					start = this.cacheStart[column];
					end = this.cacheEnd[column];
				}
			}
		}

		// determine if filter needs to be run.
		synchronized(this.cacheLock) {
			if(index >= this.cacheStart[column] && index < this.cacheEnd[column]) {
				runfilter = false;
				direction = true;
			}
			else if(this.cache.get(column).size() == 0) {
				runfilter = true;
				direction = true;
				// An empty cache gets a fresh window starting 10 before the index, for example
				// index 5 gives the window 0 to 100.
				start = Math.max(0, index-10);
				end = start + 100;
			}
			else if(index >= this.cacheEnd[column] && index >= end) {
				runfilter = true;
				direction = true;
				int prevFilterEnd = Math.max(this.cacheEnd[column], end);
				int newEnd = index + 100;
				int count = newEnd - prevFilterEnd;
				// if the range increase is greater than the cache size then replace the cache.
				if(count > 200) {
					start = index-10;
				}
				else {
					start = prevFilterEnd;
				}
				end = newEnd;
			}
			else if(index < this.cacheStart[column] && index < start) {
				runfilter = true;
				direction = false;
				int prevFilterStart = Math.min(this.cacheStart[column], start);
				int newStart = Math.max(0, index - 100);
				int count = prevFilterStart - newStart;
				// if the range increase is greater than the cache size then replace the cache.
				if(count > 200) {
					end = index+10;
				}
				else {
					end = prevFilterStart;
				}
				start = newStart;
			}
			else {
				runfilter = false;
				direction = true;
			}
		}

		// if the filter needs to be started or it is currently waiting run it.
		if(runfilter) {
			this.filterThread.setRange(start, end, column, direction);
			synchronized(this.filterLock) {
				// notify filter thread to filter current range.
				this.filterLock.notify();
			}
		}

		// wait until the filter thread has brought the index into the cache.
		while(index < this.cacheStart[column] || index >= this.cacheEnd[column]){
			try {
				Thread.sleep(50);
			}
			catch(InterruptedException e) {
				return null;
			}
			// A pass that ended without the index (a read error or no records there) leaves the
			// filter thread waiting, so no more entries will come.
			if(this.filterThread.getState() == Thread.State.WAITING && (index < this.cacheStart[column] || index >= this.cacheEnd[column])) {
				return null;
			}
		}

		Entry entry;
		synchronized(this.cacheLock) {
			// get the entry at index
			entry = this.cache.get(column).get(index-this.cacheStart[column]);
		}

		// if filter thread is waiting and less than 50 from the end then update filter range.
		if(this.filterThread.getState() == Thread.State.WAITING) {
			synchronized(this.filterLock) {
				// Prefetch: within 50 of the end of what is cached or requested, the next range up
				// to index+100 is queued.
				if(Math.max(this.cacheEnd[column], end) - index < 50) {
					int nextStart = Math.max(this.cacheEnd[column], end);
					int nextEnd = index+100;
					// set up range filter.
					this.filterThread.setRange(nextStart, nextEnd, column, true);
					// notify filter thread to filter next range.
					this.filterLock.notify();
				}
				else if(index > 50 && index - Math.min(this.cacheStart[column], start) < 50) {
					int nextEnd = Math.min(this.cacheStart[column], start);
					int nextStart = Math.max(0, index-100);
					// set up range filter.
					this.filterThread.setRange(nextStart, nextEnd, column, false);
					// notify filter thread to filter next range.
					this.filterLock.notify();
				}
			}
		}

		return entry;
	}

	public void queueLookup(String text, int language, Handler handler) {
		if(!TextUtils.isEmpty(text)) {
			this.lookupThread.enqueue(language, text, handler);
		}
	}

	/**
	 * The word count is derived from the last section as firstPosition + wordCount - 1; for
	 * example, first position 100 with 901 words gives 1000. Returns 0 when the sections are missing or empty.
	 */
	public int getSectionWordCount(int section) {
		List<List<Label>> sections = this.getSections();
		if(sections != null && sections.size() > section) {
			List<Label> sectionlist = sections.get(section);
			if(sectionlist.size() > 0) {
				Label label = sectionlist.get(sectionlist.size() - 1);
				return label.getFirstPosition() + label.getWordCount() - 1;
			}
		}

		return 0;
	}

	public List<Label> getSection(int section) {
		return this.getSections().get(section);
	}

	/**
	 * Gets the sections.
	 *
	 * @return The sections.
	 */
	public List<List<Label>> getSections() {
		if(this.sectionCache.isEmpty()) {
			try {
				this.loadSections();
			}
			catch(IOException e) {
				Log.e(logTag, "Error while caching sections", e);
			}
		}

		return this.sectionCache;
	}

	/**
	 * Simple and Suggestion searches use the normalized index. The raw keys are used when
	 * normalizing leaves the text unchanged, and the normalized keys otherwise. Other search types
	 * do a range scan on the raw WORD index from start up to start + "1".
	 */
	private int[] searchIndices(DictionaryDatabase database, String start, String start2, String end, String end2
			, int column, int limit, SearchType searchType) throws IOException {
		int[] indices;

		if(searchType == SearchType.Simple || searchType == SearchType.Suggestion) {
			if(start.equals(start2)) {
				indices = database.findMatchRange(start, end, IndexKind.WORD_NORM, column, limit);
			}
			else {
				indices = database.findMatchRange(start2, end2, IndexKind.WORD_NORM, column, limit);
			}
		}
		else {
			indices = database.findMatchRange(start, start + "1", IndexKind.WORD, column, limit);
		}

		return indices;
	}

	/**
	 * Counts matches for text of at least 3 characters, or returns 0. Returns -1 on a read error.
	 * A limit of -1 means 1000, and a column of -1 counts both columns, up to the limit.
	 */
	public int countWords(String text, int column, int limit, SearchType searchType) {
		int count = 0;

		if(!TextUtils.isEmpty(text)) {
			if(text.length() >= 3) {
				try {
					Log.d(logTag, "Start counting for word: " + text + " on thread:" + Thread.currentThread().getId());

					String startKey1 = text.toLowerCase().trim();
					// The exclusive upper key is the prefix with its last char incremented, for
					// example "abc" gives "abd", so the range covers every word beginning with the
					// prefix.
					String endKey1 = startKey1.substring(0, startKey1.length() - 1) + (char)(startKey1.charAt(startKey1.length() - 1) + 1);
					String startKey2 = Normalizer.normalize(startKey1);
					String endKey2 = startKey2.substring(0, startKey2.length() - 1) + (char)(startKey2.charAt(startKey2.length() - 1) + 1);
					DictionaryDatabase database = this.getDatabase();

					int firstColumn = column == -1 ? 0 : column;
					if(limit == -1) {
						limit = 1000;
					}

					int[] indices = this.searchIndices(database, startKey1, startKey2, endKey1, endKey2, firstColumn, limit, searchType);

					if(indices != null) {
						count = WordSearcher.countIndices(indices);
					}
					// a column of -1 also counts the second column.
					if(count < limit && column == -1) {
						indices = this.searchIndices(database, startKey1, startKey2, endKey1, endKey2, 1, limit, searchType);
						if(indices != null) {
							count = WordSearcher.countIndices(indices) + count;
						}
					}

					// Limit is never -1 at this point because it was replaced by 1000 above, so
					// this cap always applies.
					if(limit != -1) {
						count = Math.min(count, limit);
					}
				}
				catch(IOException e) {
					Log.e(logTag, "Error while looking for word:" + text, e);
					count = -1;
				}
			}
		}

		return count;
	}

	private static int countIndices(int[] indices) {
		int count = 0;
		for(int index = 0; index < indices.length; index++) {
			if(indices[index] != -1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns null if the search was cancelled between fetches, and an empty or partial list on
	 * short input or a read error. The limit is reduced by the raw index count, including -1
	 * slots, for each column searched.
	 */
	private List<Entry> findWords(String text, int column, int limit, SearchType searchType) {
		List<Entry> entries;

		if(!TextUtils.isEmpty(text) && text.length() >= 3) {
			if(limit != -1) {
				entries = new ArrayList<>(limit);
			}
			else {
				limit = 1000;
				entries = new ArrayList<>();
			}

			try {
				Log.d(logTag, "Start searching for word: " + text + " on thread:" + Thread.currentThread().getId());

				String startKey1 = text.toLowerCase().trim();
				String endKey1 = startKey1.substring(0, startKey1.length() - 1) + (char)(startKey1.charAt(startKey1.length() - 1) + 1);
				String startKey2 = Normalizer.normalize(startKey1);
				String endKey2 = startKey2.substring(0, startKey2.length() - 1) + (char)(startKey2.charAt(startKey2.length() - 1) + 1);
				DictionaryDatabase database = this.getDatabase();

				// a column of -1 searches both columns.
				int lastColumn = column + 1;
				if(column == -1) {
					column = 0;
					lastColumn = 2;
				}

				for(; column < lastColumn; column++) {
					if(this.searchThread.cancelled[column]) {
						Log.d(logTag, "Search has been cancelled");
						return null;
					}
					int[] indices1 = this.searchIndices(database, startKey1, startKey2, endKey1, endKey2, column, limit, searchType);
					if(indices1 != null) {
						limit -= indices1.length;
						for(int rank : indices1) {
							if(rank != -1) {
								if(this.searchThread.cancelled[column]) {
									Log.d(logTag, "Search has been cancelled");
									return null;
								}
								Object[] fields = database.fetchRecord(rank, column, 1 - column, columnsByIndex[column]);
								Entry entry = new Entry();
								entry.setStem((String) fields[0]);
								entry.setPrefix((String) fields[1]);
								entry.setGloss((String) fields[2]);
								entry.setRank(rank);
								entry.setType(column);
								entry.setSource(Entry.Source.SourceDictionary);

								Object[][] exampleData = (Object[][]) fields[3];
								for(int count2 = 0; count2 < exampleData.length; count2++) {
									entry.getExamples().add((String)exampleData[count2][1] + (String)exampleData[count2][0]);
								}

								entries.add(entry);
							}
						}
					}
					if(limit == 0) {
						break;
					}
				}
			}
			catch(IOException e) {
				Log.e(logTag, "Error while looking for word:" + text, e);
			}
		}
		else {
			entries = new ArrayList<>();
		}

		return entries;
	}

	public void cancelSearch(int column) {
		this.searchThread.cancel(column);
	}

	public void queuePhraseSearch(String word, int column, Handler handler) {
		this.searchThread.cancel(column);
		this.searchThread.enqueuePhrase(word, column, handler);
	}

	public void queueSearch(String word, int column, Handler handler, SearchType searchType) {
		this.searchThread.cancel(column);
		this.searchThread.enqueue(word, column, handler, searchType);
	}

	public void queueWordCount(String word, int column, Handler handler, SearchType searchType) {
		this.searchThread.cancel(column);
		this.searchThread.enqueueRequest(word, column, handler, searchType, true);
	}

	/**
	 * Runs a search on the calling thread. It first cancels the queued search for that column,
	 * then clears the cancel flags under the shared lock so findWords() is not stopped at once.
	 */
	public List<Entry> search(String text, int column, int limit, SearchType searchType) {
		this.searchThread.cancel(column);

		try {
			this.lock.lock();

			if(column >= 0 && column < 2) {
				this.searchThread.cancelled[column] = false;
			}
			else {
				this.searchThread.cancelled[0] = false;
				this.searchThread.cancelled[1] = false;
			}
			DictionaryDatabase database = this.getDatabase();
			database.resumeSearch(column);

			return this.findWords(text, column, limit, searchType);
		}
		finally {
			this.lock.unlock();
		}
	}

	public void reset() {
		DictionaryManager.getInstance().closeDatabase();
		this.clearSectionCache();
	}

	public void clearSectionCache() {
		this.sectionCache.clear();
	}

	/**
	 * Phrase and WordTap searches go through the raw WORD index, not the normalized one.
	 */
	public enum SearchType {
		Simple,
		Phrase,
		WordTap,
		Suggestion
	}

	private final class SearchThread extends Thread {
		/**
		 * One pending slot per column; a new request replaces any unread one. Column 0 is always
		 * served before column 1.
		 */
		private volatile SearchRequest[] requests;
		private ReentrantLock lock;
		private Condition hasWork;

		public SearchThread() {
			this.requests = new SearchRequest[2];
			this.lock = new ReentrantLock();
			this.hasWork = this.lock.newCondition();
			this.cancelled = new boolean[] {false, false};

			// The thread starts itself here, before WordSearcher finishes constructing; it is not
			// a daemon, unlike the other two threads.
			this.start();
		}

		private volatile boolean[] cancelled;

		public void enqueuePhrase(String text, int column, Handler handler) {
			this.enqueueRequest(text, column, handler, SearchType.Phrase, false);
		}

		public void enqueue(String text, int column, Handler handler, SearchType searchType) {
			this.enqueueRequest(text, column, handler, searchType, false);
		}

		public void enqueueRequest(String text, int column, Handler handler, SearchType searchType, boolean countOnly) {
			SearchRequest request = new SearchRequest();
			request.text = text;
			request.column = column;
			request.handler = handler;
			request.type = searchType;
			request.countOnly = countOnly;
			try {
				this.lock.lock();
				this.requests[column] = request;
				this.hasWork.signal();
			}
			finally {
				this.lock.unlock();
			}
		}

		/**
		 * A column outside 0..1 cancels both columns. Errors from the database are ignored.
		 */
		public void cancel(int column) {
			try {
				if(column >= 0 && column < 2) {
					this.cancelled[column] = true;
					WordSearcher.this.getDatabase().cancelSearch(column);
				}
				else {
					this.cancelled[0] = true;
					this.cancelled[1] = true;
					WordSearcher.this.getDatabase().cancelSearch(0);
					WordSearcher.this.getDatabase().cancelSearch(1);
				}
			}
			catch(Exception ex) {
				// DO NOTHING.
			}
		}

		public void run() {
			while(true) {
				if(this.isInterrupted()) {
					break;
				}
				try {
					this.lock.lock();
					SearchRequest request;
					do {
						request = this.requests[0];
						if(request == null) {
							request = this.requests[1];
							if(request == null) {
								// if no work then wait for a signal.
								this.hasWork.await();
							}
							else {
								// null the request now that it was read.
								this.requests[1] = null;
							}
						}
						else {
							// null the request now that it was read.
							this.requests[0] = null;
						}
					} while(request == null);
					// The searcher lock is taken while the queue lock is still held and is
					// released in the finally block, which also releases the queue lock when
					// await() or resumeSearch() threw before its unlock below.
					WordSearcher.this.lock.lock();

					this.cancelled[request.column] = false;
					WordSearcher.this.getDatabase().resumeSearch(request.column);

					this.lock.unlock();

					if(!request.countOnly) {
						// find words that match the request's text in the request's column.
						List<Entry> entries = WordSearcher.this.findWords(request.text, request.column, -1, request.type);
						if(!this.cancelled[request.column]) {
							Message msg = request.handler.obtainMessage();
							msg.obj = entries;
							// send call back with words.
							request.handler.sendMessage(msg);
						}
					}
					else {
						// count words that match the request's text in the request's column.
						int wordCount = WordSearcher.this.countWords(request.text, request.column, -1, request.type);
						if(!this.cancelled[request.column]) {
							Message msg = request.handler.obtainMessage();
							msg.arg1 = wordCount;
							// send call back with the count.
							request.handler.sendMessage(msg);
						}
					}
				}
				catch(Exception e) {
					Log.e(logTag, "Error while searching", e);
				}
				finally {
					if(this.lock.isHeldByCurrentThread()) {
						this.lock.unlock();
					}
					if(WordSearcher.this.lock.isHeldByCurrentThread()) {
						WordSearcher.this.lock.unlock();
					}
				}
			}
		}

		private class SearchRequest {
			private SearchType type;
			private String text;
			private int column;
			private Handler handler;
			private boolean countOnly;
		}
	}

	/**
	 * Filter thread to dynamically generate cache of words as the list scrolls.
	 */
	private final class FilterThread extends Thread {
		private volatile int start;
		private volatile int end;
		private volatile boolean ascending;
		private volatile boolean stopped;
		private volatile int column;

		public int getStart() {
			return this.start;
		}

		public int getEnd() {
			return this.end;
		}

		public void cancel() {
			this.stopped = true;
		}

		public boolean isStopped() {
			return this.stopped;
		}

		public int getColumn() {
			return this.column;
		}

		/**
		 * Updated under filterLock so the filter thread never sees a half-set range.
		 */
		public void setRange(int start, int end, int column, boolean direction) {
			synchronized(WordSearcher.this.filterLock) {
				this.start = start;
				this.end = end;
				this.ascending = direction;
				this.column = column;
			}
		}

		/**
		 * Holds filterLock for its whole life, releasing it only inside wait(). Callers'
		 * synchronized blocks on filterLock therefore wait until the thread is idle, which means
		 * the whole pass runs under the lock.
		 */
		public void run() {
			List<Entry> entries = new ArrayList<Entry>(10);
			synchronized(WordSearcher.this.filterLock) {
				while(!FilterThread.this.isInterrupted()) {
					try {
						Log.d(logTag, "Waiting on FILTER_LOCK");

						// wait for a caller to notify filter thread
						WordSearcher.this.filterLock.wait();

						Log.d(logTag, "FILTER_LOCK wait ended.");
					}
					catch(InterruptedException e) {
						break;
					}

					// if the cache already covers the requested range continue loop.
					if(WordSearcher.this.cacheStart[this.column] <= this.start && WordSearcher.this.cacheEnd[this.column] >= this.end) {
						continue;
					}

					this.stopped = false;

					DictionaryDatabase database = WordSearcher.this.getDatabase();
					int step = -10;
					int size = 10;
					try {
						int filterStart = this.start;
						if(!this.ascending) {
							// Descending passes fetch 10 at a time from the top end down to start.
							filterStart = Math.max(this.end-size, this.start);
						}
						int filterEnd = Math.min(filterStart + size, this.end);

						// Filter until the requested range has been covered.
						while(this.ascending && filterEnd <= this.end || !this.ascending && filterStart >= this.start) {
							Object[] records = database.fetchRecords(filterStart, filterEnd, this.column, 1 - this.column
									, columnsByIndex[this.column]);
							if(records != null) {
								for(int sub = 0; sub < records.length; sub++) {
									Object[] fields = (Object[]) records[sub];
									Entry entry = new Entry();
									entry.setStem((String) fields[0]);
									entry.setPrefix((String) fields[1]);
									entry.setGloss((String) fields[2]);
									entry.setRank(filterStart+sub);
									entry.setType(this.column);
									entry.setSource(Entry.Source.SourceDictionary);

									Object[][] exampleData = (Object[][]) fields[3];
									for(int count2 = 0; count2 < exampleData.length; count2++) {
										entry.getExamples().add((String)exampleData[count2][1] + (String)exampleData[count2][0]);
									}

									if(this.ascending) {
										entries.add(entry);
									}
									else {
										entries.add(0, entry);
									}

									if(this.stopped) {
										// break and search again if interrupted.
										break;
									}
								}
							}
							else {
								// exit if no records were returned.
								entries.clear();
								break;
							}

							if(this.stopped) {
								entries.clear();
								break;
							}

							WordSearcher.this.updateCache(entries, this.ascending, this.start, this.end, this.column);
							entries.clear();

							// increase filterStart / filterEnd before next loop.
							if(this.ascending) {
								filterStart = filterEnd;
								filterEnd = Math.min(filterStart + size, this.end);
							}
							else{
								// reduce filterStart / filterEnd before next loop.
								filterEnd = filterStart;
								filterStart = Math.max(filterEnd+step, this.start);
							}
						}
						entries.clear();
					}
					catch(IOException e) {
						// errors end the current filter pass.
					}
				}
			}
		}
	}

	private final class LookupThread extends Thread {
		private volatile LookupRequest pending;
		private ReentrantLock lock;
		private Condition condition;

		public LookupThread() {
			super();

			this.lock = new ReentrantLock();
			this.condition = this.lock.newCondition();
		}

		public void enqueue(int language, String text, Handler callBack) {
			Log.d(logTag, "setting up search for lang:" + language);
			LookupRequest info = new LookupRequest();
			info.text = text.toLowerCase();
			info.language = language;
			info.handler = callBack;
			try {
				this.lock.lock();
				this.pending = info;
				this.condition.signal();
			}
			finally {
				this.lock.unlock();
			}
		}

		public void run() {
			while(!this.isInterrupted()) {
				try {
					this.lock.lock();
					if(this.pending == null) {
						Log.d(logTag, "Waiting for something to search for...");
						this.condition.await();
						Log.d(logTag, "Wait for something to search for ended.");
					}
					LookupRequest request = this.pending;
					this.pending = null;
					this.lock.unlock();

					if(!TextUtils.isEmpty(request.text)) {
						String query = request.text.trim().toLowerCase();
						String normalizedQuery = Normalizer.normalize(query);
						DictionaryDatabase database = WordSearcher.this.getDatabase();

						int queryIndex = database.search(query, ColumnType.WORD, false, request.language);
						int normQueryIndex = database.search(normalizedQuery, ColumnType.WORDNORM, false, request.language);

						byte[] text1 = (byte[])database.fetchFields(queryIndex, request.language, new ColumnType[]{ColumnType.WORD})[0];
						byte[] text2 = (byte[])database.fetchFields(normQueryIndex, request.language, new ColumnType[]{ColumnType.WORDNORM})[0];
						String indexWord1 = new String(text1);
						String indexWord2 = new String(text2);

						// find best fitting index.
						int wordIndex;
						if(query.equals(normalizedQuery)) {
							// try to find an index with an exact query match.
							if(indexWord1.equals(query)) {
								wordIndex = queryIndex;
							}
							else if(indexWord2.equals(normalizedQuery)) {
								wordIndex = normQueryIndex;
							}
							// try to find an index with a partial query match.
							else if(indexWord1.startsWith(query)) {
								wordIndex = queryIndex;
							}
							else if(indexWord2.startsWith(normalizedQuery)) {
								wordIndex = normQueryIndex;
							}
							// just pick the lowest row index.
							else{
								wordIndex = Math.min(queryIndex, normQueryIndex);
							}
						}
						else {
							// try to find an index with an exact or partial query match.
							if(indexWord1.equals(query) || indexWord1.startsWith(query)) {
								wordIndex = queryIndex;
							}
							else if(indexWord2.equals(normalizedQuery) || indexWord2.startsWith(normalizedQuery)) {
								wordIndex = normQueryIndex;
							}
							// just pick the highest row index.
							else{
								wordIndex = Math.max(queryIndex, normQueryIndex);
							}
						}

						Message msg = request.handler.obtainMessage();
						Bundle returnData = new Bundle();
						returnData.putInt("wordIndex", wordIndex);
						msg.setData(returnData);

						request.handler.sendMessage(msg);
					}
				}
				catch(InterruptedException e) {
					break;
				}
				catch(IOException e) {
					Log.e(logTag, "Error while searching word!", e);
				}
			}
		}

		private class LookupRequest {
			private int language;
			private String text;
			private Handler handler;
		}
	}
}
