package com.mibetia.dict.search2;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Label;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reader (DictionaryDatabase, WordSearcher) over the files the stand-in dictionary is built into. */
public class DictionaryDatabaseTest extends AppTestCase {

	@Test
	public void searchFindsHeadwordsByTheirExactAndFoldedForms() throws Exception {
		installDatabase();
		DictionaryDatabase db = new DictionaryDatabase(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.db_path_end));

		assertEquals(26, db.search("house", ColumnType.WORD, false, 0));
		assertEquals(55, db.search("zolw", ColumnType.WORDNORM, false, 1));
		assertEquals(28, db.search("lodz", ColumnType.WORDNORM, false, 1));
		List<String> stems = new ArrayList<String>();
		for (Entry entry : WordSearcher.getInstance().search("hou", 0, -1, WordSearcher.SearchType.Simple)) {
			stems.add(entry.getStem());
		}
		assertEquals(Arrays.asList("house", "dog house", "in the house", "household", "houses", "housewife"), stems);
		db.close2();
	}

	@Test
	public void aRecordCarriesItsTranslationsThroughTheFanoutBothWays() throws Exception {
		installDatabase();
		Entry go = WordSearcher.getInstance().getWordByIndex(20, 0);
		assertEquals("to go", go.getHeadword());
		assertEquals("ɡəʊ", go.getGloss());
		assertEquals(Arrays.asList("chodzić", "iść", "jechać"), go.getExamples());

		Entry tortoise = WordSearcher.getInstance().getWordByIndex(55, 1);
		assertEquals("żółw", tortoise.getStem());
		assertEquals(Arrays.asList("tortoise", "turtle"), tortoise.getExamples());
	}

	@Test
	public void sectionsGiveEachLettersFirstPositionAndTheWordCount() throws Exception {
		installDatabase();
		WordSearcher searcher = WordSearcher.getInstance();
		Label h = label(searcher.getSection(0), "H");
		assertEquals(23, h.getCount() - 1);
		assertEquals("hand", searcher.getWordByIndex(h.getCount() - 1, 0).getStem());
		Label last = label(searcher.getSection(1), "Ż");
		assertEquals(54, last.getCount() - 1);
		assertEquals(56, searcher.getSectionWordCount(1));
	}

	private static Label label(List<Label> sections, String name) {
		for (Label label : sections) {
			if (label.getName().equals(name)) {
				return label;
			}
		}
		throw new AssertionError("no section " + name + " in " + sections);
	}
}
