/*
 * Tests the export content provider and the import task that reads the free build's lists. rows()
 * queries this build's provider and formats each row. FreeBuildProvider is registered under the
 * free package's export authority with fixed rows. runImport waits for ImportTask's callback, and
 * headwords() reads the lists it filled.
 */
package com.mibetia.dict.wordlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ProvidersTest extends AppTestCase {

	/**
	 * The authority of this build's provider. The table name follows it in the path and is also
	 * passed as the selection.
	 */
	private static final String EXPORT = "content://com.mibetia.dict.engpol.free.export/";

	private List<String> rows(String table) {
		List<String> rows = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(Uri.parse(EXPORT + table), null, table, null, null);
		while (c.moveToNext())
			rows.add(c.getInt(0) + " " + c.getString(2) + "|" + c.getString(1) + " " + c.getString(3));
		c.close();
		return rows;
	}

	@Test
	public void exportProviderServesFavouritesAndRecents() throws Exception {
		installDatabase();
		WordListManager lists = WordListManager.getInstance();
		lists.add(WordListType.Favorites, WordSearcher.getInstance().getWordByIndex(20, 0));
		lists.add(WordListType.Favorites, WordSearcher.getInstance().getWordByIndex(55, 1));
		lists.add(WordListType.Recents, WordSearcher.getInstance().getWordByIndex(26, 0));

		assertEquals(List.of("20 to |go 0", "55 |żółw 1"), rows("FAVOURITES"));
		assertEquals(List.of("26 |house 0"), rows("RECENTS"));
		// A null selection, and an unknown path even with a valid selection, must each throw
		// IllegalArgumentException.
		for (String[] bad : new String[][] { { "FAVOURITES", null }, { "OTHER", "FAVOURITES" } }) {
			try {
				context.getContentResolver().query(Uri.parse(EXPORT + bad[0]), null, bad[1], null, null);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	/** The free build's provider as the paid build sees it: rows of (_ID, WORD, PREWORD, LANG). */
	public static class FreeBuildProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_ID", "WORD", "PREWORD", "LANG" });
			// The selection names the table. Any other selection is answered with the single
			// Recents row.
			if (selection.equals("FAVOURITES")) {
				c.addRow(new Object[] { 7, "go", "to ", "0" });
				// This row is not among the imported Favorites below. The go row's _ID 7 comes
				// back as rank 20, so import evidently does not keep the provider's _ID.
				c.addRow(new Object[] { 8, "zzyzx", "", "0" });
			} else {
				c.addRow(new Object[] { 9, "żółw", "", "1" });
			}
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * ImportTask runs asynchronously. The one-element array lets the callback lambda set the flag
	 * that idleUntil polls.
	 */
	private void runImport() {
		final boolean[] done = { false };
		new ImportTask(context, () -> done[0] = true).execute();
		idleUntil(() -> done[0]);
	}

	private static List<String> headwords(WordListType type) throws Exception {
		List<String> words = new ArrayList<String>();
		for (Entry e : WordListManager.getInstance().load(type))
			words.add(e.getHeadword() + " " + e.getRank());
		return words;
	}

	@Test
	public void importCopiesTheFreeBuildsListsOnce() throws Exception {
		installDatabase();
		// The free build's package is this package plus ".free". Installing its PackageInfo and
		// creating the provider under its export authority make it appear installed with readable
		// lists.
		String freePackage = context.getPackageName() + ".free";
		PackageInfo free = new PackageInfo();
		free.packageName = freePackage;
		shadowOf(context.getPackageManager()).installPackage(free);
		Robolectric.buildContentProvider(FreeBuildProvider.class).create(freePackage + ".export");

		runImport();
		assertEquals(List.of("to go 20"), headwords(WordListType.Favorites));
		assertEquals(List.of("żółw 55"), headwords(WordListType.Recents));
		// A completed import also turns on the filter-import setting.
		assertTrue(AppSettings.getInstance().isFilterImportChecked());

		// A second import must not add duplicates: both lists stay as before.
		runImport();
		assertEquals(List.of("to go 20"), headwords(WordListType.Favorites));
		assertEquals(List.of("żółw 55"), headwords(WordListType.Recents));
	}
}
