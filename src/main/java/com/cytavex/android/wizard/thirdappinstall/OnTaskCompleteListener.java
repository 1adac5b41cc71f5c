/*
 * Called by AsyncTaskManager.onComplete with the task that has just ended.
 */
package com.cytavex.android.wizard.thirdappinstall;

public interface OnTaskCompleteListener {

	public void onTaskComplete(Task task);
}
