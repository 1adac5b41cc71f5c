/*
 * Installs one APK file described by a ThirdPartyAppInfo and reports the outcome to an
 * APKInstallerObserver; all of the work starts in the constructor. It first reads the archive's
 * package info, then registers a callback with ApplicationManager and asks it to install the file.
 * On success the installed package's name, label and icon are copied into the same info object
 * before the observer gets it. An already-installed package is also reported as success, carrying
 * only the name the callback passed. Any other code, or an exception while starting, goes to
 * onInstallationError.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cytavex.android.wizard.apihelper.ApplicationManager;
import com.cytavex.android.wizard.apihelper.OnInstalledPackaged;

public class APKInstaller {

	
	private final String TAG = "Install" ;

	// 安装程序的context
	private final Context mContext;

	// 监听当安装完成时主程序（调用者）的回调函数，比如显示安装提示对话框等。
	private final APKInstallerObserver mObserver;

	// 调用者代安装的AppInfo，AppInfo里包含了本推送所有相关的信息。
	private final ThirdPartyUtils.ThirdPartyAppInfo mAppInfo;

	// 系统提供的PackageManager，进行PackageManager的实例。
	private final PackageManager mPackageManager;
	
	
	private final PackageInfo mPack;

	/**
	 * 构造函数，创建一个静默安装程序，执行安装逻辑。
	 * 
	 * @param context
	 *            Android系统提供的上下文信息
	 * @param observer
	 *            监听当安装完成时主程序（调用者）的回调函数
	 * @param app_info
	 *            调用者代安装的AppInfo
	 */
	public APKInstaller(Context context, APKInstallerObserver observer,
			ThirdPartyUtils.ThirdPartyAppInfo app_info) {
		mContext = context;
		mObserver = observer;
		mAppInfo = app_info;
		mPackageManager = mContext.getPackageManager();
		String path = mAppInfo.mApkFile.getPath();
		Log.d(TAG, "File for instal is " + "file://" +path);
		// Parsed from the archive before installing, because the success path later looks up the
		// installed package by this name.
		mPack = mPackageManager.getPackageArchiveInfo(
				mAppInfo.mApkFile.getPath(),
				PackageManager.GET_ACTIVITIES);
        try {
        	ApplicationManager am = new ApplicationManager(mContext);
        	am.setOnInstalledPackaged(new OnInstalledPackaged() {
				public void packageInstalled(String packageName, int returnCode) {	
					// The return code is tested twice: once for the log line, then again to choose
					// between success, already-exists and error.
					if (returnCode == PackageManager.INSTALL_SUCCEEDED) {						
						Log.d(TAG, "Install succeeded");
					} else {						
						Log.d(TAG, "Install failed: " + returnCode);
					}
					if (returnCode == PackageManager.INSTALL_SUCCEEDED) {		
						
						try {
							PackageInfo pInfo = mPackageManager.getPackageInfo(
									mPack.packageName,
									PackageManager.GET_ACTIVITIES);
							
							// The info object is updated in place, so the observer and the
							// constructor's caller share the same filled-in instance.
							mAppInfo.mPackageName = pInfo.packageName;
							mAppInfo.mApplicationName = pInfo.applicationInfo
									.loadLabel(mPackageManager).toString();
							mAppInfo.mApplicationIcon = pInfo.applicationInfo
									.loadIcon(mPackageManager);
							mObserver.onInstallationSuccess(mAppInfo);
						} catch (PackageManager.NameNotFoundException e) {
 
							// When the lookup fails, the observer receives neither a success nor
							// an error call.
							Log.d(TAG, "Error getting application name and  icon");
						}						
					} else if (returnCode == PackageManager.INSTALL_FAILED_ALREADY_EXISTS){
						// No lookup is done here, so the label and icon fields keep their earlier
						// values.
						mAppInfo.mPackageName = packageName;
						mObserver.onInstallationSuccess(mAppInfo);	
						Log.d(TAG, "package already installed");
					}
					else {
						Log.d(TAG, "Install error "+returnCode);
						mObserver.onInstallationError(returnCode);		
					}
				}
			});
        	try {
        		Log.d(TAG, "Start install "+mAppInfo.mApkFile);
        		// A throw from installPackage is reported as error -12, the same code the outer
        		// catch uses.
        		am.installPackage(mAppInfo.mApkFile);
        	} catch (Exception e) {
        		mObserver.onInstallationError(-12);
        		Log.d("INSTALL", "permission error "+ e.getMessage());
        	}
        } catch (Exception e) {
        	// If the manager cannot be created or registered, the observer is told as for a failed
        	// start.
        	mObserver.onInstallationError(-12);
        	Log.d("INSTALL", "Cannot install"+ e.getMessage());
        }

		Log.d(TAG, "name is=+" + mAppInfo.mApplicationName);
		Log.d(TAG, "package is=+" + mAppInfo.mPackageName);
	}

	/**
	 * Implements the platform install callback interface directly; it writes the reported package
	 * name into mAppInfo before choosing a branch.
	 */
	private class PackageInstallObserver implements IPackageInstallObserver {
		public int returnCode;
		private boolean doneFlag = false;

		

		public void packageInstalled(String packageName, int returnCode)
				throws RemoteException {
			Log.d("IPACKAGEOBSERVER", "code is" + returnCode);
			Log.d("IPACKAGEOBSERVER", "code is" + returnCode);
			mAppInfo.mPackageName = packageName;
			Log.d("IPACKAGEOBSERVER", "code is" + returnCode);
			if (returnCode != PackageManager.INSTALL_FAILED_ALREADY_EXISTS) {
				Log.d(TAG, "package already installed");
				try {
					PackageInfo pInfo = mPackageManager.getPackageInfo(
							mPack.packageName,
							PackageManager.GET_ACTIVITIES);
					
					mAppInfo.mPackageName = pInfo.packageName;
					mAppInfo.mApplicationName = pInfo.applicationInfo
							.loadLabel(mPackageManager).toString();
					mAppInfo.mApplicationIcon = pInfo.applicationInfo
							.loadIcon(mPackageManager);
					mObserver.onInstallationSuccess(mAppInfo);
				} catch (PackageManager.NameNotFoundException e) {

					Log.d(TAG, "Error getting application name and  icon");
				}						
			}
			if (returnCode ==  PackageManager.INSTALL_SUCCEEDED) {
				Log.d(TAG, "package installed");
				mObserver.onInstallationSuccess(mAppInfo);		
			}
			else {
				mObserver.onInstallationError(returnCode);		
			}
		}

		public boolean isDone() {
			return doneFlag;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	
}
