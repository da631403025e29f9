/*
 * Owns the dictionary database file on external storage and handles its first download and later
 * updates. checkUpdate opens the file and compares its last-modified date with the build's db_last
 * resource. When the file is missing or older it asks the user, and acceptance runs a DownloadTask
 * and then an UnzipTask, whose completion comes back here through onFinished or onError. The
 * volatile updating flag makes getDatabase refuse access while an update is pending. The single
 * DictionaryListener is told onReady when a database can be used, or onDeclined when none is
 * available.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.search2.DictionaryDatabase;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.task.BackgroundTask;
import com.mibetia.dict.task.DownloadTask;
import com.mibetia.dict.task.ProgressTaskDialog;
import com.mibetia.dict.task.UnzipTask;

import java.io.File;
import java.io.IOException;

public class DictionaryManager implements BackgroundTask.TaskListener {

	private static final DictionaryManager INSTANCE = new DictionaryManager();

	private DictionaryDatabase database;

	private DictionaryListener listener;

	private volatile boolean updating = false;

	private String dbPath;

	private String downloadUrl;

	private String mirrorUrl;

	private String dbFileName;

	private enum DictionaryState {FIRST, UPDATE};

	public static DictionaryManager getInstance() {return INSTANCE;}

	private DictionaryManager() {
		final Context c = StaticContextApplication.getAppInstance();
		dbFileName = c.getResources().getString(R.string.db_zip_name);
		// Each base URL can be overridden by a system property and has the zip file name appended.
		downloadUrl = System.getProperty("dict.download.url", "http://203.0.113.10/")+dbFileName;
		mirrorUrl = System.getProperty("dict.mirror.url", "http://downloads.example/")+dbFileName;
		// An absolute path under external storage; the download and unzip targets are built from
		// its directory.
		dbPath = Environment.getExternalStorageDirectory() +
			c.getResources().getString(R.string.db_path_end);
	}

	/**
	 * The searcher's section cache is cleared together with the handle, so the next open starts
	 * without entries from the closed file; if close throws, database keeps its old value.
	 */
	public synchronized void closeDatabase() {
		Log.i("BKDict-DB", "Closing Database...");
		if (database != null) {
			try {
				database.close();
				database = null;
				WordSearcher.getInstance().clearSectionCache();
			} catch (Exception e) {
				Log.e("BKDict-DB", e.getMessage(), e);
			}
		}

	}

	public void openDatabase() throws IOException {
		database = new DictionaryDatabase(dbPath);
	}

	/**
	 * An IOException while opening is taken as a missing file and leads to the first-download
	 * prompt. A newer bundled date closes the file and asks to update; otherwise the open database
	 * is kept and the listener is told it is ready.
	 */
	public void checkUpdate() {
		try {
			database = new DictionaryDatabase(dbPath);
			if (AppSettings.getInstance().isDbNewerThan(database.getLastModified()))
			{
				synchronized (this) {
					updating = true;
				}
				closeDatabase();
				showPrompt(DictionaryState.UPDATE);
			}
			else if(listener!=null) {
				listener.onReady(this);
			}
		} catch (IOException e) {
			closeDatabase();
			showPrompt(DictionaryState.FIRST);
		}
	}

	public synchronized DictionaryDatabase getDatabase() {
		// Throws from the moment checkUpdate finds a newer bundled date until the user declines,
		// the unzip finishes, or onError runs.
		if (updating)
			throw new IllegalStateException("The database is being updated!");

		if (database == null) {
			// Up to 20 attempts, 100 ms apart: the 20th failure raises a RuntimeException after 19
			// sleeps, about 1.9 s in total. Interrupts during the sleep are ignored.
			int retry = 0;
			while (true) {
				try {
					database = new DictionaryDatabase(dbPath);
					break;
				} catch (IOException e) {
					Log.e("DBOpen","Error while opening database, attempt "+retry,e);
					if (++retry >= 20)
						throw new RuntimeException(e);
					try {
						Thread.sleep(100);
					} catch (Exception e1) {
					}
				}
			}
		}

		return database;
	}

	private void showPrompt(final DictionaryState state) {
		String message;
		if (state == DictionaryState.FIRST)
			message = "The dictionary database has not been downloaded yet! Would you like to start the download now?";
		else
			message = "The dictionary database needs update! Would you like to start the download now?";

		((Activity) StaticContextApplication.getCurrentContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The portrait lock set just above is released only in onFinished after unzip or in
		// onError. The dialog is not cancelable, so one of its two buttons must be chosen.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
			StaticContextApplication.getCurrentContext());
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Yes, let's start!",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
					final int id) {
					startDownload();
				}
			})
		.setNegativeButton("No, later!",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
					final int id) {
					// Declining an update clears updating and reports ready, so the old file is
					// used again and reopened lazily by getDatabase, since checkUpdate closed it.
					// Declining the first download reports onDeclined.
					if (state == DictionaryState.UPDATE) {
						synchronized (this) {
							updating = false;
						}
						if (listener != null)
							listener.onReady(DictionaryManager.this);
					}
					else {
						if (listener != null)
							listener.onDeclined(DictionaryManager.this);
					}
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onFinished(final BackgroundTask task) {
		if (task instanceof DownloadTask) {
			task.getDialog().dismiss();
			final ProgressDialog dialog = ProgressDialog.show(StaticContextApplication
				.getCurrentContext(), "",
				"Installing, please wait...", true);
			dialog.setCancelable(false);

			// Matches the path startDownload saved to; for example, dbPath "/mnt/sd/data/dict.db"
			// gives "/mnt/sd/data/" followed by dbFileName.
			final String unzipPath = dbPath.substring(0, dbPath.lastIndexOf("/")) +
				File.separator + dbFileName;
			final UnzipTask unzipTask = new UnzipTask();
			unzipTask.setListener(this);
			unzipTask.setDialog(dialog);
			unzipTask.setZipPath(unzipPath);
			unzipTask.execute();
		} else if (task instanceof UnzipTask) {
			task.getDialog().dismiss();
			((Activity) StaticContextApplication.getCurrentContext()).
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			synchronized (this) {
				updating = false;
			}
			// Any handle opened before the update is closed, so the next getDatabase opens the
			// freshly unpacked file.
			if (database != null)
				closeDatabase();
			if (listener != null)
				listener.onReady(this);
		}
	}

	@Override
	public void onError(final BackgroundTask task) {
		((Activity) StaticContextApplication.getCurrentContext()).
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// updating is set only when an older file existed, so a failed update reopens that file
		// and reports ready, falling back to onDeclined if it cannot be opened. A failed first
		// download reports onDeclined directly.
		if (updating) {
			synchronized (this) {
				updating = false;
			}
			try {
				database = new DictionaryDatabase(dbPath);
				if (listener != null)
					listener.onReady(this);
			} catch (IOException e) {
				closeDatabase();
				if (listener != null)
					listener.onDeclined(this);
			}
		} else if (listener != null)
			listener.onDeclined(this);
	}

	private void startDownload() {
		final ProgressTaskDialog progressDialog = new ProgressTaskDialog(
			StaticContextApplication.getCurrentContext());
		final String filePath = dbPath.substring(0, dbPath.lastIndexOf("/")) + File.separator + dbFileName;
		final DownloadTask task = new DownloadTask();
		task.setFilePath(filePath);
		task.setDialog(progressDialog);
		task.setUrl(downloadUrl);
		// mirrorUrl is handed to the task as its fallback source.
		task.setFallbackUrl(mirrorUrl);
		task.setListener(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Downloading...");
		progressDialog.setCancelable(false);
		progressDialog.setTask(task);
		progressDialog.show();
	}

	/**
	 * onReady means a database file can be opened through getDatabase; onDeclined means none is
	 * available for now.
	 */
	public static interface DictionaryListener {
		void onReady(DictionaryManager mgr);

		void onDeclined(DictionaryManager mgr);
	}

	public void setListener(final DictionaryListener listener) {
		this.listener = listener;
	}

}
