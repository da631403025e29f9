package com.mibetia.dict.task;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog bound to a task: showing the dialog starts the task.
 */
public class ProgressTaskDialog extends ProgressDialog {

	private BackgroundTask task;

	public ProgressTaskDialog(Context context) {
		super(context);
	}

	public void setTask(BackgroundTask task) {
		this.task = task;
	}

	@Override
	public void show() {
		super.show();
		// setTask must be called first; an AsyncTask runs only once, so showing the dialog a
		// second time throws.
		task.execute();
	}
}
