package com.mibetia.dict.wordlists;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.text.ComponentSwitcher;
import com.mibetia.dict.wordlists.WordListManager.WordListType;

/**
 * Class used to import favourites and recent entries from the free version of application.
 */
public class ImportTask extends AsyncTask<Object, Integer, Boolean> {

	/**
	 * Log tag.
	 */
	private static final String TAG = ImportTask.class.getName();

	/**
	 * Context reference.
	 */
	private Context context;

	/**
	 * Import listener.
	 */
	private ImportCallback listener;

	/**
	 * Creates import task.
	 * @param context context
	 */
	public ImportTask(Context context, ImportCallback listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		return runImport();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finish(result);
	}

	/**
	 * Runs import process, normally executed in background thread.
	 * @param params list of parameters, not used.
	 * @return true if execution completed
	 */
	protected Boolean runImport(String... params) {
		importLegacyLists();
		return true;
	}

	/**
	 * Terminates import process, normally executed in UI thread.
	 * @param result the import result
	 */
	protected void finish(Boolean result) {
		// onPostExecute is also called by the framework, so the listener runs once per completed
		// task, on the UI thread.
		super.onPostExecute(result);
		listener.onComplete();
	}

	/**
	 * Imports legacy lists data to internal database.
	 * Data is imported from the application whose package name is this application's
	 * package name with ".free" appended.
	 * This code will check if any rows exist in favourites or recents list - if yes method returns without
	 * importing anything. If no rows exist and the other application is installed, its rows are imported
	 * and the lists are rebuilt; errors are only logged. In every case the import is marked as checked.
	 */
	private void importLegacyLists() {
		// A failed count is treated as 0, so the import can still go ahead.
		int favCount = 0;
		try {
			favCount = WordListManager.getInstance().count(WordListType.Favorites);
		} catch (Exception e) {}
		// Existing favourites stop the import so that local data is never overwritten.
		if (favCount > 0) {
			AppSettings.getInstance().setFilterImportChecked();
			return;
		}

		int recCount = 0;
		try {
			recCount = WordListManager.getInstance().count(WordListType.Recents);
		} catch (Exception e) {}
		if (recCount > 0) {
			AppSettings.getInstance().setFilterImportChecked();
			return;
		}

		try {
			// The source app's package is this app's package name plus ".free".
			String packageName = context.getPackageName() + ".free";
			if (ComponentSwitcher.isPackageInstalled(context, packageName)) {
				copyRows(packageName, "FAVOURITES", WordListType.Favorites);
				copyRows(packageName, "RECENTS", WordListType.Recents);
				// rebuild runs only after both lists are copied; an exception from the first copy
				// skips the second copy and the rebuild.
				WordListManager.getInstance().rebuild();
			}
		}
		catch (Exception e) {
			Log.e(TAG, "checkImport", e);
		}
		finally {
			// The import is marked as checked even after an error, so it is not tried again.
			AppSettings.getInstance().setFilterImportChecked();
		}
	}

	/**
	 * Copies rows from installed application to words database.
	 * @param packageName package name of application with old database
	 * @param tableName internal table to select
	 * @param target list type to use for import
	 */
	private void copyRows(String packageName, String tableName, WordListType target) {
		// The content provider authority is the package name plus ".export", and the table name
		// forms the path.
		Uri uri = Uri.parse("content://" + packageName + ".export" + "/" +
				tableName);
        Cursor c = context.getContentResolver().query(uri, null, tableName, null, null);
        if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Entry e = new Entry();
				// Columns are read by position: 1 is the stem, 2 the prefix, 3 the type; column 0
				// is not used.
				e.setStem(c.getString(1));
				e.setPrefix(c.getString(2));
				e.setType(c.getInt(3));
				WordListManager.getInstance().addWord(target, e);
				c.moveToNext();
			}
			// The cursor is closed only when the loop finishes without an exception.
			c.close();
        }
	}

	/**
	 * Import callback, executed when import process finished.
	 */
	public interface ImportCallback {

		/**
		 * Notifies client when import completed.
		 */
		public void onComplete();
	}
}
