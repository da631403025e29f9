/*
 * Tests of exporting word lists in the premium build. startPremium goes through the purchase
 * restart, and exportAs works the name dialog. The first test follows an exported list from the
 * export button through FileManagerActivity and FileDetailsActivity, to an ACTION_SEND of its CSV
 * file and its deletion. The second test swaps DictionaryManager's private database, through
 * reflection, for a subclass that edits two records, then checks the CSV for a word with no
 * translations and one with a comma.
 */
package com.mibetia.dict.wordlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.DictionaryManager;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.search2.ColumnType;
import com.mibetia.dict.search2.DictionaryDatabase;
import com.mibetia.dict.search2.WordSearcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ExportTest extends AppTestCase {

	/** Starts the free build with a purchase in the store: billing turns it premium and restarts it. */
	private ReferenceActivity startPremium() {
		// After startBought, billing has queued a restart intent. It is taken before the free
		// activity is torn down.
		ActivityController<ReferenceActivity> free = startBought();
		Intent restart = shadowOf((Application) context).getNextStartedActivity();
		free.get().finish();
		// The free activity is driven to destroy, so only the restarted premium activity remains.
		free.pause().stop().destroy();
		assertTrue(AppSettings.getInstance().isPremium());
		return startMain(restart).get();
	}

	/**
	 * Returns the latest dialog after confirming the name. For a new name no new dialog is
	 * expected; for an existing name it is the overwrite prompt.
	 */
	private static AlertDialog exportAs(ReferenceActivity main, String name) {
		find(main, R.wordlist.export).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please enter a name for the word list.", shadowOf(ask).getMessage().toString());
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void exportedListIsListedShownMailedAsCsvAndDeleted() throws Exception {
		installDatabase();
		WordListsTest.addFavourites(26, 0);
		ReferenceActivity main = startPremium();
		// Recents (8) is empty here, so export only reports that there are no words. Favourites
		// (9) then holds apple and house.
		WordListsTest.showSource(main, 8);
		find(main, R.wordlist.export).performClick();
		assertEquals("There are no words to export.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		WordListsTest.showSource(main, 9);

		// The first export of a name saves the file and opens FileManagerActivity.
		exportAs(main, "My list?");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), started.getComponent().getClassName());
		// Exporting the same name again asks before overwriting, and confirming also opens the
		// file manager.
		AlertDialog overwrite = exportAs(main, "My list?");
		assertEquals("A word list with this name exists. Overwrite it?", shadowOf(overwrite).getMessage().toString());
		overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), started.getComponent().getClassName());

		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class, started).setup().get();
		final ListView files = find(manager, android.R.id.list);
		// The file list loads in the background, so the test idles until it has both an adapter
		// row and a child view.
		idleUntil(() -> files.getAdapter().getCount() > 0 && files.getChildCount() > 0);
		assertEquals(1, files.getAdapter().getCount());
		// The row shows the name as typed and the word count: two words, apple and house.
		assertEquals(java.util.List.of("My list?", "2 words"), texts(files.getChildAt(0)).subList(0, 2));

		files.getChildAt(0).findViewById(R.id.open).performClick();
		FileDetailsActivity details = Robolectric.buildActivity(FileDetailsActivity.class,
				shadowOf(manager).getNextStartedActivity()).setup().get();
		final TextView words = find(details, R.id.words);
		idleUntil(() -> words.getText().length() > 0);
		// The details show each headword, then its translations joined by " | ", with a blank line
		// between words.
		assertEquals("apple\njabłko\n\nhouse\nbudynek | dom", words.getText().toString().trim());

		files.getChildAt(0).findViewById(R.id.email).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent send = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file name replaces unsafe characters with underscores: "My list?" becomes
		// "My_list_.csv".
		assertEquals("My_list_.csv", csv.getName());
		// There is one line per word: the headword, a comma, then the translations joined by " |
		// ".
		assertEquals("apple,jabłko\nhouse,budynek | dom\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));

		files.getChildAt(0).findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message appends "?" to the name, giving the double question mark.
		assertEquals("Delete the word list My list??", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> files.getAdapter().getCount() == 0);
	}

	/** With "apple" left untranslated and a comma in a translation of "house", every word is exported and the CSV stays two columns. */
	@Test
	public void wordsWithoutTranslationsOrWithACommaExportWhole() throws Exception {
		// The replacement database opens the same file as the app's own database. Only two records
		// are changed.
		installDatabase();
		startMain(null);
		Field database = DictionaryManager.class.getDeclaredField("database");
		database.setAccessible(true);
		database.set(DictionaryManager.getInstance(), new DictionaryDatabase(Environment.getExternalStorageDirectory() + context.getString(R.string.db_path_end)) {
			@Override
			protected Object[] fetchRecord(int offset, int section, int related, ColumnType[][] types) throws IOException {
				Object[] record = super.fetchRecord(offset, section, related, types);
				// The record at offset 0 of section 0 (apple) gets an empty last column, so it has
				// no translations. The record at offset 26 (house) gets a first translation that
				// contains a comma.
				if (section == 0 && offset == 0)
					record[record.length - 1] = new Object[0][];
				else if (section == 0 && offset == 26)
					((Object[][]) record[record.length - 1])[0][0] = "budynek, gmach";
				return record;
			}
		});
		WordSearcher words = WordSearcher.getInstance();
		// The list is saved directly, without the export dialog, with apple, bad and house in that
		// order.
		ExportDatabase.getInstance().saveFile("List", List.of(words.getWordByIndex(0, 0), words.getWordByIndex(2, 0), words.getWordByIndex(26, 0)));

		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		final ListView files = find(manager, android.R.id.list);
		idleUntil(() -> files.getChildCount() > 0);
		files.getChildAt(0).findViewById(R.id.email).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		File csv = new File(((Uri) shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Apple keeps an empty second column. House's field is quoted because it contains a comma,
		// so every line stays two columns.
		assertEquals("apple,\nbad,zły\nhouse,\"budynek, gmach | dom\"\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
	}
}
