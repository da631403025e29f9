package com.mibetia.dict.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A job run off the UI thread with a progress dialog. Progress and the listener's callbacks are
 * delivered on the UI thread. On failure the task dismisses its dialog before telling the
 * listener; on success the listener does it.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = BackgroundTask.class.getName();

	/**
	 * Both the listener and the dialog must be set before the task runs; the callbacks below use
	 * them without null checks.
	 */
	private TaskListener listener;

	private ProgressDialog dialog;

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * The work itself, run on a background thread; a thrown exception makes the task fail.
	 */
	protected abstract void run() throws Exception;

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			run();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Task failed", e);
			// The exception is only logged; the listener learns of the failure through onError,
			// not its cause.
			return false;
		}
	}

	/**
	 * Values are (done, total); a total below 1 (unknown) leaves the maximum as it is.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		// DownloadTask passes -1 when the length is unknown, and the maximum then stays as it is.
		if (values[1] > 0)
			dialog.setMax(values[1]);
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			listener.onFinished(this);
		} else {
			// Dismissed here only on failure; on success the listener decides when to close it.
			dialog.dismiss();
			listener.onError(this);
		}
	}

	public static interface TaskListener {
		void onFinished(BackgroundTask task);

		void onError(BackgroundTask task);
	}
}
