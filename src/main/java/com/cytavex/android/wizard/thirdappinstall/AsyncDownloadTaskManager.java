/*
 * Download task manager that gives the base AsyncTaskManager a horizontal, non-cancelable progress
 * dialog with a 0 to 100 scale and updates it from progress reports.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.ProgressDialog;
import android.content.Context;

import com.cytavex.android.wizard.R;

public class AsyncDownloadTaskManager extends AsyncTaskManager {
	
	public AsyncDownloadTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		super(context, taskCompleteListener);
		
		mProgressDialog = new ProgressDialog(context);			
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(R.string.download);
		mProgressDialog.setMessage(context.getResources().getString(R.string.down_files));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		mProgressDialog.setOnCancelListener(this);
        
        
	}	

	@Override
	public void onProgress(String message, String progress, String icon) {		
		// The dialog is shown on the first report. progress is parsed as an integer on that 0 to
		// 100 scale, and a non-numeric string throws NumberFormatException; the icon argument is
		// not used.
		if (!mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.setProgress(new Integer(progress));			
	}

	

}
