package com.mibetia.dict.search2;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.entry.Label;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The reader (DictionaryDatabase, WordSearcher) over the files the stand-in dictionary is built into. */
public class DictionaryDatabaseTest extends AppTestCase {

	@Test
	public void theReaderFindsHeadwordsTheirTranslationsAndEachSectionsFirstPosition() throws Exception {
		installDatabase();
		DictionaryDatabase db = new DictionaryDatabase(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.db_path_end));
		assertEquals(26, db.search("house", ColumnType.WORD, false, 0));
		assertEquals(55, db.search("zolw", ColumnType.WORDNORM, false, 1));
		db.close2();

		WordSearcher searcher = WordSearcher.getInstance();
		Entry go = searcher.getWordByIndex(20, 0);
		assertEquals("to go", go.getHeadword());
		assertEquals("ɡəʊ", go.getGloss());
		assertEquals(Arrays.asList("chodzić", "iść", "jechać"), go.getExamples());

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
