/*
 * Couples a Task to a cancelable ProgressDialog. setupTask attaches this manager as the task's
 * tracker and starts the task. The task's progress updates show the dialog and set its message,
 * and its onPostExecute calls onComplete, which closes the dialog and hands the task to the
 * listener. Cancelling the dialog cancels and detaches the task, so the listener is never told
 * about it.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Runs one Task at a time, shows its progress in a dialog and tells the listener when it ends.
 * Cancelling the dialog cancels the task.
 */
public class AsyncTaskManager implements DialogInterface.OnCancelListener {
	protected ProgressDialog mProgressDialog;
	private final OnTaskCompleteListener mTaskCompleteListener;
	private Task mAsyncTask;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mTaskCompleteListener = taskCompleteListener;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
	}

	public void setupTask(Task asyncTask) {
		mAsyncTask = asyncTask;
		mAsyncTask.setProgressTracker(this);
		mAsyncTask.execute();
	}

	/**
	 * Takes up a task handed back by getLastNonConfigurationInstance; anything else is ignored.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof Task) {
			mAsyncTask = (Task) instance;
			mAsyncTask.setProgressTracker(this);
			// A task that has already finished won't run onPostExecute again, so its completion is
			// reported here at once.
			if (mAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
				onComplete();
			}
		}
	}

	public void onProgress(String message, String progress, String icon) {
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mProgressDialog.setMessage(message);
	}

	void onComplete() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Task task = mAsyncTask;
		// mAsyncTask is cleared before the listener runs, so the listener may start the next task
		// with setupTask.
		mAsyncTask = null;
		mTaskCompleteListener.onTaskComplete(task);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
			mAsyncTask.setProgressTracker(null);
			mAsyncTask = null;
		}
	}
}
