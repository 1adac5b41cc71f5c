package com.cytavex.android.wizard.apihelper;

/**
 * Told the result of one ApplicationManager.installPackage call.
 */
public interface OnInstalledPackaged {

	/**
	 * @param returnCode PackageManager.INSTALL_SUCCEEDED, or an INSTALL_FAILED_* code
	 */
	public void packageInstalled(String packageName, int returnCode);
}
