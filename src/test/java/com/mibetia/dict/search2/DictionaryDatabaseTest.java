/*
 * Tests for DictionaryDatabase and WordSearcher reading the installed dictionary files: search
 * positions, entries and one-based section starts, a field over 512 bytes, hyphen-blind
 * comparison, findMatchRange shared by two threads, cached lookups made off the main thread, and a
 * search thread that keeps serving after an interrupt. Each test installs the database first.
 * DictionaryDatabase instances are opened on the files' directory and closed at the end, while
 * WordSearcher is reached only through getInstance. dir and label are small lookups shared by the
 * tests.
 */
package com.mibetia.dict.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Label;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The reader (DictionaryDatabase, WordSearcher) over the files the stand-in dictionary is built into. */
public class DictionaryDatabaseTest extends AppTestCase {

	@Test
	public void theReaderFindsHeadwordsTheirTranslationsAndEachSectionsFirstPosition() throws Exception {
		installDatabase();
		DictionaryDatabase db = new DictionaryDatabase(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.db_path_end));
		// Section 0 searched in its WORD column puts "house" at index 26; getCachedWord(26, 0)
		// later in this class returns the same word.
		assertEquals(26, db.search("house", ColumnType.WORD, false, 0));
		// In section 1, "zolw" is searched by its WORDNORM column.
		assertEquals(55, db.search("zolw", ColumnType.WORDNORM, false, 1));
		db.close();

		WordSearcher searcher = WordSearcher.getInstance();
		Entry go = searcher.getWordByIndex(20, 0);
		assertEquals("to go", go.getHeadword());
		assertEquals("ɡəʊ", go.getGloss());
		assertEquals(Arrays.asList("chodzić", "iść", "jechać"), go.getExamples());

		Label h = label(searcher.getSection(0), "H");
		// getFirstPosition is one-based: the first H word is at index 23, so its first position is
		// 24, and index 23 reads "hand".
		assertEquals(23, h.getFirstPosition() - 1);
		assertEquals("hand", searcher.getWordByIndex(h.getFirstPosition() - 1, 0).getStem());
		Label last = label(searcher.getSection(1), "Ż");
		assertEquals(54, last.getFirstPosition() - 1);
		// The Ż section starts at index 54 and section 1 holds 56 words, so Ż covers indexes 54
		// and 55, and 55 is where "zolw" was found.
		assertEquals(56, searcher.getSectionWordCount(1));
	}

	@Test
	public void aFieldOver512BytesIsReadAndAHyphenIsSkippedOnEitherSide() throws Exception {
		installDatabase();
		File dir = dir();
		// The last English record's phonetic gets 600 more bytes: they go in before its last field
		// (WORDNORM), whose start in the record file moves on by as much.
		byte[] text = Files.readAllBytes(new File(dir, "l1").toPath());
		// The record file holds 16 bytes per record, and the int at offset 12 of a record is where
		// its WORDNORM field starts in l1.
		ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "l11").toPath()));
		// For example, a 1024-byte record file holds 64 records, so last is 63.
		int last = records.capacity() / 16 - 1, norm = records.getInt(last * 16 + 12);
		// The text up to norm stays where it is; 600 filler bytes go in at norm and the rest of
		// the text moves up by 600.
		byte[] longer = Arrays.copyOf(text, text.length + 600);
		Arrays.fill(longer, norm, norm + 600, (byte) ('x' ^ 0xDF));
		System.arraycopy(text, norm, longer, norm + 600, text.length - norm);
		Files.write(new File(dir, "l1").toPath(), longer);
		// The last record's WORDNORM start moves up by 600 as well, so it still points at the same
		// field.
		Files.write(new File(dir, "l11").toPath(), records.putInt(last * 16 + 12, norm + 600).array());

		Entry yellow = WordSearcher.getInstance().getWordByIndex(last, 0);
		assertEquals("yellow", yellow.getStem());
		// The added bytes are read as the end of the phonetic, so a field over 512 bytes is read
		// whole.
		assertTrue(yellow.getGloss().endsWith("x".repeat(600)));

		DictionaryDatabase db = new DictionaryDatabase(dir.getPath());
		// A hyphen on either side is skipped, so "dog-house" and "doghouse" compare equal both
		// ways.
		assertEquals(0, db.compareBytes("dog-house".getBytes(StandardCharsets.UTF_8), "doghouse".toCharArray(), false));
		assertEquals(0, db.compareBytes("doghouse".getBytes(StandardCharsets.UTF_8), "dog-house".toCharArray(), false));
		db.close();
	}

	@Test
	public void twoThreadsFindTheSameMatchesAtOnce() throws Exception {
		installDatabase();
		DictionaryDatabase db = new DictionaryDatabase(dir().getPath());
		// "hov" is "hou" with its last letter raised by one, so together they bound the words that
		// start with "hou"; the single-threaded answer becomes the reference.
		int[] expected = db.findMatchRange("hou", "hov", IndexKind.WORD_NORM, 0, -1);
		assertEquals(6, expected.length);
		// Each thread repeats the lookup 500 times and returns false as soon as any answer differs
		// from the reference.
		Callable<Boolean> search = () -> {
			for (int i = 0; i < 500; i++) {
				if (!Arrays.equals(expected, db.findMatchRange("hou", "hov", IndexKind.WORD_NORM, 0, -1))) {
					return false;
				}
			}
			return true;
		};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (Future<Boolean> result : pool.invokeAll(Arrays.asList(search, search))) {
			// get also rethrows any exception a thread hit, so such an error fails the test too.
			assertTrue(result.get());
		}
		pool.shutdown();
		db.close();
	}

	@Test
	public void aCachedWordPastTheEndIsNull() throws Exception {
		installDatabase();
		WordSearcher searcher = WordSearcher.getInstance();
		// Called off the main thread, with a 30-second limit so a blocked lookup fails instead of
		// hanging.
		assertEquals("house", CompletableFuture.supplyAsync(() -> searcher.getCachedWord(26, 0)).get(30, TimeUnit.SECONDS).getStem());
		// Index 1000 is past the end of section 0, and the answer there is null.
		assertNull(CompletableFuture.supplyAsync(() -> searcher.getCachedWord(1000, 0)).get(30, TimeUnit.SECONDS));
	}

	@Test
	public void anInterruptedSearchThreadServesTheNextSearch() throws Exception {
		installDatabase();
		WordSearcher searcher = WordSearcher.getInstance();
		// The search thread is a private field, so reflection is used to reach it.
		Field field = WordSearcher.class.getDeclaredField("searchThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(searcher);
		// The test waits until the thread is parked in WAITING, so the interrupt reaches it while
		// it waits for work.
		idleUntil(() -> thread.getState() == Thread.State.WAITING);
		thread.interrupt();

		List<Object> replies = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.obj);
			}
		};
		// Queued from a daemon thread, so a call that never returns cannot keep the JVM alive.
		Thread queue = new Thread(() -> searcher.queueSearch("house", 0, handler, WordSearcher.SearchType.Simple));
		queue.setDaemon(true);
		queue.start();
		idleUntil(() -> !replies.isEmpty());
		// The reply posted to the handler is a list of 6 matches for "house".
		assertEquals(6, ((List<?>) replies.get(0)).size());
	}

	private File dir() {
		// The same directory that installDatabase fills, built from external storage and the app's
		// path string.
		return new File(Environment.getExternalStorageDirectory() + context.getString(R.string.db_path_end));
	}

	private static Label label(List<Label> sections, String name) {
		for (Label label : sections) {
			if (label.getName().equals(name)) {
				return label;
			}
		}
		// The message lists the sections that were available.
		throw new AssertionError("no section " + name + " in " + sections);
	}
}
