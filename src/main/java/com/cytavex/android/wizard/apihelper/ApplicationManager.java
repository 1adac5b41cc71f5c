/*
 * Installs an APK file through a PackageInstaller session and reports the outcome asynchronously.
 * installPackage copies the file into a new full-install session, registers a StatusReceiver, then
 * commits with a PendingIntent aimed at that receiver. The platform later broadcasts the status,
 * and the receiver turns it into a PackageManager INSTALL_* code for the OnInstalledPackaged set
 * through setOnInstalledPackaged. The listener is read when the status arrives, not when the
 * install starts.
 */
package com.cytavex.android.wizard.apihelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs APK files through the platform's PackageInstaller and reports each result with a
 * PackageManager INSTALL_* code.
 */
public class ApplicationManager {
	public static final String ACTION_INSTALL_STATUS = "com.cytavex.android.wizard.INSTALL_STATUS";
	static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

	private final Context mContext;
	private OnInstalledPackaged onInstalledPackaged;

	public ApplicationManager(Context context) {
		mContext = context;
	}

	public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
		this.onInstalledPackaged = onInstalledPackaged;
	}

	/**
	 * Writes the APK into a new install session and commits it; the installer's status broadcast
	 * reaches the OnInstalledPackaged.
	 */
	public void installPackage(File apkFile) throws IOException {
		PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
		int sessionId = installer.createSession(new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL));
		PackageInstaller.Session session = installer.openSession(sessionId);
		try {
			InputStream in = new FileInputStream(apkFile);
			OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length());
			try {
				byte[] buffer = new byte[8 * 1024];
				int size;
				while ((size = in.read(buffer)) > 0) {
					out.write(buffer, 0, size);
				}
				// fsync flushes the written bytes into the session before the stream is closed and
				// the session committed.
				session.fsync(out);
			} finally {
				out.close();
				in.close();
			}
			// The receiver is registered before commit, so the status broadcast can't arrive while
			// nothing listens; RECEIVER_NOT_EXPORTED together with setPackage keeps the broadcast
			// within this app.
			mContext.registerReceiver(new StatusReceiver(), new IntentFilter(ACTION_INSTALL_STATUS),
					Context.RECEIVER_NOT_EXPORTED);
			Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(mContext.getPackageName());
			// Using sessionId as the request code gives each session its own PendingIntent, and
			// FLAG_MUTABLE lets the installer add EXTRA_STATUS and the other extras the receiver
			// reads.
			PendingIntent pending = PendingIntent.getBroadcast(mContext, sessionId, status,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			session.commit(pending.getIntentSender());
		} finally {
			session.close();
		}
	}

	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// a broadcast without a status is not the installer's answer
			if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
				return;
			}
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			// Each receiver unregisters itself on the first broadcast that carries a status, so it
			// handles exactly one result. Success maps to INSTALL_SUCCEEDED; any other status maps
			// to the legacy code, or to INSTALL_FAILED_INTERNAL_ERROR when that extra is missing.
			mContext.unregisterReceiver(this);
			int returnCode = status == PackageInstaller.STATUS_SUCCESS
					? PackageManager.INSTALL_SUCCEEDED
					: intent.getIntExtra(EXTRA_LEGACY_STATUS, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
			if (onInstalledPackaged != null) {
				onInstalledPackaged.packageInstalled(
						intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), returnCode);
			}
		}
	}
}
