/*
 * Callback pair for one install: the installed app's info on success, an error code otherwise.
 */
package com.cytavex.android.wizard.thirdappinstall;

/**
 * Receives the result of one APKInstaller.
 */
public interface APKInstallerObserver {

	public void onInstallationSuccess(ThirdPartyUtils.ThirdPartyAppInfo app);
	public void onInstallationError(int errorCode);
}
