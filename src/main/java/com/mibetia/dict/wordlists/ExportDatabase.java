package com.mibetia.dict.wordlists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite helper for exported word lists: one FILES row per export name and one WORDS row per
 * exported entry, linked by FILE_ID. Every public method opens and closes its own database handle.
 */
public class ExportDatabase extends SQLiteOpenHelper {

	/**
	 * Export database name.
	 */
	public static final String EXPORT_DB_NAME = "Export";

	/**
	 * Export database version
	 */
	public static final int EXPORT_DB_VERSION = 1;

	/**
	 * Files table, stores mapping between file id and file name.
	 */
	public static final String FILES_TABLE = "FILES";

	/**
	 * File ID column name.
	 */
	public static final String FILES_TABLE_FILE_ID = "FILE_ID";

	/**
	 * File name column name.
	 */
	public static final String FILES_TABLE_FILE_NAME = "FILE_NAME";

	/**
	 * File word count column name.
	 */
	public static final String FILES_TABLE_WORD_COUNT = "WORD_COUNT";

	/**
	 * Words table, stores mapping between words and file id.
	 */
	public static final String WORDS_TABLE = "WORDS";

	/**
	 * File ID column name.
	 */
	public static final String WORDS_TABLE_FILE_ID = "FILE_ID";

	/**
	 * Language column name.
	 */
	public static final String WORDS_TABLE_LANG = "LANG";

	/**
	 * Word index column name.
	 */
	public static final String WORDS_TABLE_WORD_IDX = "WORD_IDX";

	/**
	 * Singleton instance.
	 */
	private static final ExportDatabase instance = new ExportDatabase();

	/**
	 * Gets singleton instance.
	 * @return singleton instance
	 */
	public static final ExportDatabase getInstance() {
		return instance;
	}

	/**
	 * Creates database handler.
	 */
	private ExportDatabase() {
		// Created once when the class loads, so the application context from
		// StaticContextApplication must already be available at that point.
		super(StaticContextApplication.getAppInstance(), EXPORT_DB_NAME, null, EXPORT_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// FILE_NAME is UNIQUE, so a second insert under the same name fails; saveFile deletes the
		// old file first to avoid that.
		db.execSQL("CREATE TABLE " + FILES_TABLE + " ("
				+ FILES_TABLE_FILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FILES_TABLE_FILE_NAME + " TEXT NOT NULL UNIQUE, "
				+ FILES_TABLE_WORD_COUNT + " INTEGER"
				+ ");");

		// The foreign key is declared, but deleteFile still removes WORDS rows itself before the
		// FILES row.
		db.execSQL("CREATE TABLE " + WORDS_TABLE + " ("
				+ WORDS_TABLE_FILE_ID + " INTEGER, "
				+ WORDS_TABLE_LANG + " INTEGER, "
				+ WORDS_TABLE_WORD_IDX + " INTEGER, "
				+ "FOREIGN KEY(" + WORDS_TABLE_FILE_ID + ") "
				+ "REFERENCES " + FILES_TABLE + "(" + FILES_TABLE_FILE_ID + ")"
				+ ");");

		// The index column order matches getWords, which filters by FILE_ID and sorts by LANG then
		// WORD_IDX.
		db.execSQL("CREATE INDEX WORDS_IDX1 ON " + WORDS_TABLE + " ("
				+ WORDS_TABLE_FILE_ID + ", "
				+ WORDS_TABLE_LANG + ", "
				+ WORDS_TABLE_WORD_IDX
				+ ");");
	}

	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Writes list of words associated with given file name. If
	 * file already exists, its content is replaced with currently
	 * exported data.
	 * @param fileName file name
	 * @param words list of words to export
	 */
	public void saveFile(String fileName, List<Entry> words) {
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			// getFileId opens and closes its own handle, and so does deleteFile, so both run
			// before this method takes its own writable handle.
			int fileId = getFileId(fileName);
			// getFileId returns -1 when the name is not found or the lookup fails.
			if (fileId > -1) {
				deleteFile(fileId);
			}
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(FILES_TABLE_FILE_NAME, fileName);
			// The stored count is the list size, duplicates included; an empty list still creates
			// a FILES row with count 0.
			values.put(FILES_TABLE_WORD_COUNT, words.size());
			// insert returns -1 on failure (for example when the old file could not be deleted),
			// and then no word rows are written.
			long rowId = db.insert(FILES_TABLE, null, values);
			if (rowId == -1) {
				return;
			}

			for (Entry e : words) {
				values.clear();
				values.put(WORDS_TABLE_FILE_ID, rowId);
				// LANG comes from the entry type and WORD_IDX from its rank; getWords passes the
				// pair back to WordSearcher to rebuild the entry.
				values.put(WORDS_TABLE_LANG, e.getType());
				values.put(WORDS_TABLE_WORD_IDX, e.getRank());
				db.insert(WORDS_TABLE, null, values);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			// There is no catch block here, so database errors reach the caller after the handle
			// is closed.
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Retrieves identifier assigned to given file name.
	 * If file not found this method returns <code>-1</code>.
	 * @param fileName file name
	 * @return file id
	 */
	public int getFileId(String fileName) {
		SQLiteDatabase db = null;
		Cursor c = null;
		int id = -1;

		try {
			db = getReadableDatabase();
            c = db.rawQuery("SELECT " + FILES_TABLE_FILE_ID +
                    " FROM " + FILES_TABLE +
                    " WHERE " + FILES_TABLE_FILE_NAME + " = ?",
                    new String[] {fileName});

            // A missing name leaves id at -1; because FILE_NAME is UNIQUE, at most one row
            // matches.
            if (c.moveToFirst()) {
            	id = c.getInt(0);
            }
		}
        catch (Exception e) {
        	// Errors are only logged and the method returns -1, the same result as "not found".
        	Log.e("ExportDatabaseHandler", "Error while getting database", e);
        }
        finally {
        	if (c != null) {
        		c.close();
        	}
        	if (db != null) {
        		db.close();
        	}
        }
		return id;
	}

	/**
	 * Retrieves list of exported files.
	 * @return list of exported files
	 */
	public List<ExportFile> getFiles() {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<ExportFile> result = new ArrayList<ExportFile>();

		try {
			db = getReadableDatabase();
            c = db.rawQuery("SELECT " +
            		FILES_TABLE_FILE_ID + ", " +
            		FILES_TABLE_FILE_NAME + ", " +
            		FILES_TABLE_WORD_COUNT +
                    " FROM " + FILES_TABLE +
                    " ORDER BY " + FILES_TABLE_FILE_NAME, null);
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // does not run and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
            	ExportFile file = new ExportFile();
            	file.fileId = c.getInt(0);
            	file.fileName = c.getString(1);
            	file.wordCount = c.getInt(2);
            	result.add(file);
            	c.moveToNext();
            }
		}
        catch (Exception e) {
        	// On error the rows read so far are returned, so the list may be partial.
        	Log.e("ExportDatabaseHandler", "Error while getting database", e);
        }
        finally {
        	if (c != null) {
        		c.close();
        	}
        	if (db != null) {
        		db.close();
        	}
        }
		return result;
	}

	/**
	 * Deletes export file.
	 * This method removes file entry from export database.
	 * @param fileId id of file to delete
	 */
	public void deleteFile(int fileId) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			String[] args = { String.valueOf(fileId) };
			// WORDS rows go first so that no word ever points at a missing FILES row.
			db.delete(WORDS_TABLE, WORDS_TABLE_FILE_ID + " = ?", args);
			db.delete(FILES_TABLE, FILES_TABLE_FILE_ID + " = ?", args);
		}
		catch (Exception e) {
        	Log.e("ExportDatabaseHandler", "Error while getting database", e);
		}
		finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Retrieves list of words associated with given export file.
	 * @param fileId export file id
	 * @return list of words that were used to create given file
	 */
	public List<WordRow> getWords(int fileId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<WordRow> result = new ArrayList<WordRow>();

		try {
			db = getReadableDatabase();

			// Table's index allows to fetch values fast (single data scan required)
			c = db.rawQuery("SELECT " +
					WORDS_TABLE_WORD_IDX +
					", " + WORDS_TABLE_LANG +
                    " FROM " + WORDS_TABLE +
                    " WHERE " + WORDS_TABLE_FILE_ID + " = ?" +
                    " ORDER BY " + WORDS_TABLE_LANG + ", " + WORDS_TABLE_WORD_IDX,
                    new String[] { String.valueOf(fileId) });
            c.moveToFirst();
            while (!c.isAfterLast()) {
            	WordRow row = new WordRow();
            	// The word is looked up again by index and type, so the text shown is whatever the
            	// current dictionary holds at that position.
            	Entry e = WordSearcher.getInstance().getWordByIndex(c.getInt(0), c.getInt(1));
            	row.word = e.getHeadword();
            	StringBuilder sbTrans = new StringBuilder();
            	for (String s : e.getExamples()) {
            		sbTrans.append(s).append(" | ");
            	}
            	// Cuts off the trailing " | " (3 characters): with "a" and "b" the builder holds
            	// "a | b | " and the result is "a | b". An entry with no examples gets "".
            	row.translations = sbTrans.substring(0, Math.max(0, sbTrans.length() - 3));
            	result.add(row);
            	c.moveToNext();
            }
		}
        catch (Exception e) {
        	// Any failure stops the loop and returns the rows collected so far.
        	Log.e("ExportDatabaseHandler", "Error while getting database", e);
        }
        finally {
        	if (c != null) {
        		c.close();
        	}
        	if (db != null) {
        		db.close();
        	}
        }
		return result;
	}

	/**
	 * Exported file wrapper.
	 */
	public class ExportFile {

		/**
		 * File ID.
		 */
		public int fileId;

		/**
		 * File name.
		 */
		public String fileName;

		/**
		 * Words count.
		 */
		public int wordCount;
	}

	/**
	 * Exported words row wrapper.
	 */
	public class WordRow {

		/**
		 * Exported word.
		 */
		public String word;

		/**
		 * Exported word translations.
		 */
		public String translations;
	}
}
