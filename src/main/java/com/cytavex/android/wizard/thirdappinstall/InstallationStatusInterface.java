/*
 * Callbacks for an install starting, succeeding or failing; the last two receive an int state.
 */
package com.cytavex.android.wizard.thirdappinstall;

/**
 * Receives the progress of an InstallationDialog.
 */
public interface InstallationStatusInterface {

	public void onStarting();
	public void onSuccess(int state);
	public void onError(int state);
}
