/*
 * Shows a non-cancelable dialog that installs a list of App entries one at a time. A worker thread
 * started in onCreate resolves each entry's apk file, queues the ones that exist in mList, lowers
 * mNumberOfApp for the rest, then posts message 99. The handler calls next(), which reads the
 * archive's package info, shows its name and icon, and hands it to APKInstaller with this dialog
 * as observer. Each observer callback advances mOnGoingInstall and posts a message that triggers
 * next(). When mOnGoingInstall reaches mNumberOfApp the status interface receives onSuccess with
 * the installed count and the dialog closes.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavex.android.wizard.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstallationDialog extends Dialog implements APKInstallerObserver, Runnable {
	/**
	 * Install queue filled by run; next() reads it by the index mOnGoingInstall.
	 */
	ArrayList<ThirdPartyUtils.ThirdPartyAppInfo> mList = new ArrayList<ThirdPartyUtils.ThirdPartyAppInfo>();
	private TextView mInstallationName;
	private Context mC;
	private static final int MESSAGE_ERROR = -12;
	private static final int MESSAGE_SUCCESS = 12;

	private static final int MESSAGE_PERMISSION_ERROR = 666;
	private static final int MESSAGE_NOT_FOUND = -666;

	private static final int MESSAGE_START = 1;

	private InstallationStatusInterface mStatusInterface;
	/**
	 * Starts at the list size and drops by one per missing file, so it matches the queue length.
	 */
	private int mNumberOfApp;
	/**
	 * Both the index of the next apk to install and the count of apps already handled; both
	 * callbacks increment it.
	 */
	private int mOnGoingInstall;

	// should count installed APKs
	private int mNumberOfAppInstalled;
	/**
	 * Set once run has built the queue; onInstallationError resets it, after which completion is
	 * seen only through the count checks in the message cases.
	 */
	private boolean mThreadFinishedInstall;
	private Handler mHandler;
	private static String TAG = "Install";
	// Path list
	private List<App> l_install;
	
	/**
	 * Collects "package&screen&x&y;" records, one per successful install.
	 */
	private StringBuilder mListOfInstalledPackages;

	protected InstallationDialog(Context context,
			InstallationStatusInterface in, List<App> l) {
		super(context);
		l_install = l;
		Log.d(TAG, "Installation dialog");
		mOnGoingInstall = 0;
		mNumberOfAppInstalled = 0;
		mThreadFinishedInstall = false;
		// Created in the constructor, so messages are handled on the thread that built the dialog,
		// the one allowed to touch its views.
		mHandler = new Handler() {
			String TAG = "InstallationDialogHandler";

			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "handle message " + msg.what);
				// Finish once the queue is built and every install has been handled, also when no
				// apk file was there
				if (mThreadFinishedInstall
						&& mNumberOfApp <= mOnGoingInstall) {
					InstallationStatusInterface inter = mStatusInterface;
					inter.onSuccess(mNumberOfAppInstalled);
					dismiss();
					return;
				}
				switch (msg.what) {
				case MESSAGE_START:
					break;

				case MESSAGE_SUCCESS:
					// After finishing here next() is still called, but its count guard makes it do
					// nothing.
					if (mNumberOfApp <= mOnGoingInstall) {
						InstallationStatusInterface inter = mStatusInterface;
						inter.onSuccess(mNumberOfAppInstalled);
						dismiss();
					}
					next();
					break;

				case MESSAGE_ERROR:
					Log.d(TAG, "installation error");
					next();
					break;

				// Posted by run once the queue is built; with 3 entries of which 1 is missing,
				// mNumberOfApp is 2 and this starts mList.get(0).
				case 99:
					Log.d(TAG, "Preload finish");
					next();
					break;

				// Sent when the list is null or empty: the status interface receives onError(99)
				// instead of onSuccess.
				case MESSAGE_NOT_FOUND:
					try {
						mStatusInterface.onError(99);
					} catch (Exception ex) {
						Log.d(TAG, "on error start");
					}
					dismiss();
					break;

				case MESSAGE_PERMISSION_ERROR:
					try {
						if (mNumberOfApp <= mOnGoingInstall) {
							// Finish
							InstallationStatusInterface inter = mStatusInterface;
							inter.onSuccess(mNumberOfAppInstalled);
							dismiss();
						}
						// Next install
						next();
					} catch (Exception ex) {
						Log.d(TAG, "on permission error");
					}
					break;
				}
			}
		};
		mC = context;
		mStatusInterface = in;
		mListOfInstalledPackages = new StringBuilder(512);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.installation_progress);
		setTitle(R.string.installing_title);
		setCancelable(false);
		mInstallationName = (TextView) findViewById(R.id.installation_name);
		mStatusInterface.onStarting();
		Thread thr = new Thread(this);
		thr.start();
	}
	
	
	@Override
	public void onInstallationError(int errorCode) {
		mThreadFinishedInstall = false;
		mOnGoingInstall++;
		Log.d(TAG, "onInstallationError " + errorCode);
		mHandler.sendEmptyMessage(MESSAGE_PERMISSION_ERROR);
	}
	
	
	@Override
	public void onInstallationSuccess(ThirdPartyUtils.ThirdPartyAppInfo app) {
		String s = "onInstallationSuccess " 
						+ app.mPackageName 
						+ "/" 
						+ app.mApplicationName
						+ " / Shortcut " 
						+ app.mShortcutScreen;
		Log.d(TAG, s);
		mOnGoingInstall++;
		mNumberOfAppInstalled++;
		Message msg = Message.obtain(mHandler);

		Bundle bund = new Bundle();
		// The app label travels with the message in a Bundle under "app_name".
		bund.putString("app_name", app.mApplicationName);

		Log.d(TAG, "app=" + app);
		msg.setData(bund);

		msg.what = MESSAGE_SUCCESS;
		mHandler.sendMessage(msg);
		mListOfInstalledPackages.append(app.mPackageName)
								.append("&")
								.append(app.mShortcutScreen)
								.append("&")
								.append(app.mShortcutX)
								.append("&")
								.append(app.mShortcutY)
								.append(";");
	}
	
	
	@Override
	public void run()
	{
		Log.d(TAG, " run");
		// Counters are reset here because the dialog's state is shared with the handler and
		// callbacks.
		mThreadFinishedInstall = false;
		mNumberOfAppInstalled = 0;
		mOnGoingInstall = 0;
		mHandler.sendEmptyMessage(MESSAGE_START);
	    try 
	    {
	      Locale locale = mC.getResources().getConfiguration().locale;
	      if ((l_install == null)|| l_install.isEmpty())
	      {
	        Log.d(TAG, "found 0 APKS to install");
	        mHandler.sendEmptyMessage(MESSAGE_NOT_FOUND);
	      }
	      else
	      {
	        mNumberOfApp = l_install.size();
	        Log.d(TAG, "apk count is " + mNumberOfApp);
	        for (App mApp : l_install) 
	        {
	          try
	          {
	        	File apkDir = new File(mApp.getInstallURI()+ AppCategory.APK_FOLDER);
	        	File apkFile = new File(mApp.getInstallURI()+ AppCategory.APK_FOLDER
	        			+ mApp.getFileName());
	        	
	        	// Entries whose top is "download" are looked up in the download folder instead of
	        	// their install URI.
	        	if (mApp.getTop().equals("download")) {
	        		apkDir = new File(AppCategory.DOWNLOAD_PATH
	                        + AppCategory.APK_FOLDER);
	        		apkFile = new File(AppCategory.DOWNLOAD_PATH
	                        + AppCategory.APK_FOLDER + mApp.getFileName());
	            }
	        	
	        	// A file is queued only if it exists and resolves inside its apk folder; otherwise
	        	// the expected count is lowered instead.
	        	if (apkFile.exists() && isInside(apkDir, apkFile))
	        	{
	        		// Queued with no home shortcut, at screen 0 and position 0,0.
	        		ThirdPartyUtils.ThirdPartyAppInfo app = new ThirdPartyUtils.ThirdPartyAppInfo(apkFile, false, 0, 0, 0);
	        		Log.d(TAG, apkFile.getPath());
	        		this.mList.add(app);
	        		Log.d(TAG, "start install");
	        		
	        	}
	        	else
	        	{
	        		mNumberOfApp--;
	        	}	            
	          }
	          catch (Exception e)
	          {        	  
	        	Log.d(TAG, "install error " + e.getMessage());
	            mHandler.sendEmptyMessage(MESSAGE_PERMISSION_ERROR);
	          }
	        }
	        mThreadFinishedInstall = true;        
	        Log.d(TAG, "process finish");
	        mHandler.sendEmptyMessage(99);
	      }
	    }
	    catch (Exception ex) 
	    {
	      Log.d(TAG, "can't get device locale????" + ex.getMessage());
	      mHandler.sendEmptyMessage(MESSAGE_ERROR);
	    }
	}
	
	    
	    private static boolean isInside(File dir, File file) throws IOException
	    {
	    	String base = dir.getCanonicalPath();
	    	if (!base.endsWith(File.separator)) {
	    		base += File.separator;
	    	}
	    	return file.getCanonicalPath().startsWith(base);
	    }

	    /**
	     * Does nothing once every queued apk has been handled; otherwise installs
	     * mList[mOnGoingInstall].
	     */
	    public void next()
	    {
	    	if (mOnGoingInstall < mNumberOfApp) {
	    		try
	    		{
	    			ThirdPartyUtils.ThirdPartyAppInfo app = mList.get(this.mOnGoingInstall);
	    			
	    			PackageManager mPackageManager = getContext().getPackageManager();
	    			// Reads the manifest from the apk without installing it; the source paths are
	    			// set so loadIcon and loadLabel can read the archive's resources.
	    			PackageInfo mPack = mPackageManager.getPackageArchiveInfo(app.mApkFile.getAbsolutePath(), 0);
	    			mPack.applicationInfo.sourceDir = app.mApkFile.getAbsolutePath();
	    			mPack.applicationInfo.publicSourceDir = app.mApkFile.getAbsolutePath();
	    			app.mPackageName = mPack.applicationInfo.packageName;
	    			app.mApplicationIcon = mPack.applicationInfo.loadIcon(mPackageManager);
	    			app.mApplicationName = mPack.applicationInfo.loadLabel(mPackageManager).toString();

	    			String app_name = app.mApplicationName;
	    			mInstallationName.setText(app_name);
	    			Drawable draw = app.mApplicationIcon;
	    			ImageView iv = ((ImageView) findViewById(R.id.installation_icon));
	                iv.setImageDrawable(draw);
	    			new APKInstaller(mC, this, app);
	    		}
	    		catch (Exception ex)
	    		{
	    			Log.d(TAG, "some error "+ex.getMessage());
	    			// A null package info or any other failure here is counted as one handled app.
	    			onInstallationError(MESSAGE_ERROR);
	    		}
	    	}
	    }
}
