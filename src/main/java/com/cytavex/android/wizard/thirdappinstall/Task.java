/*
 * Base for background work tracked by an AsyncTaskManager. Progress and completion go to whichever
 * manager setProgressTracker last attached, and are dropped while none is attached.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Background work run by an AsyncTaskManager. publishProgress(message, percent, icon) reaches the
 * manager's onProgress, and the end of the work reaches its listener.
 */
public abstract class Task extends AsyncTask<Void, String, Boolean> {
	private AsyncTaskManager mProgressTracker;

	public Task(Resources resources) {
	}

	/**
	 * The apps the task found; none unless a task says otherwise.
	 */
	public List<App> getApps() {
		// Returns a fresh empty list on each call, for tasks that don't override it.
		return new ArrayList<App>();
	}

	void setProgressTracker(AsyncTaskManager progressTracker) {
		mProgressTracker = progressTracker;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (mProgressTracker != null) {
			// publishProgress must pass at least three strings (message, percent and icon), or
			// this indexing throws.
			mProgressTracker.onProgress(values[0], values[1], values[2]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressTracker != null) {
			mProgressTracker.onComplete();
		}
	}
}
