/*
 * Declares a dialog that cannot be cancelled and shows the disclaimer layout. It reports the
 * user's choice to a DisclaimerStatusInterface listener through messages handled on the thread
 * that constructed it.
 */
package com.cytavex.android.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

public class DisclaimerDialog extends Dialog{
	static private String TAG = "DisclaimerDialog";

	private static final int DISCLAIMER_START = 1;
	private static final int AGREE = 12;
	private static final int NOT_AGREE = -12;

	private StringBuilder mListOfInstalledPackages;

	private DisclaimerStatusInterface mDisclaimerInterface;
	private int mOnGoingInstall;
	private int mNumberOfAppInstalled;
	private boolean mThreadFinishedInstall;
	private Handler mHandler;
	private TextView mInstallationName;
	private Context mC;

	protected DisclaimerDialog(Context context, DisclaimerStatusInterface listener) {
		super(context);
		mDisclaimerInterface = listener;
		mOnGoingInstall = 0;

		mNumberOfAppInstalled = 0;
		mThreadFinishedInstall = false;
		// Message codes 1111 and 2222 report agreement and disagreement to the listener and then
		// close the dialog. Any code without a case only closes the dialog and logs the value.
		mHandler =  new Handler() {
			String TAG = "InstallationDialog";
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "handle message " + msg.what);
				switch(msg.what)
				{
				case DISCLAIMER_START:
					mInstallationName.setText(R.string.install_loading);
				case 1111:
					Log.d(TAG, "button press b");
					mDisclaimerInterface.onAgree();
					dismiss();
					break;
				case 2222:
					Log.d(TAG, "button press b1");
					mDisclaimerInterface.onDisAgree();
					dismiss();
					break;

				default:
					dismiss();
					Log.d(TAG, "Unexpected message state is" + msg.what);
					break;
				
				}
			}
		};
		mC = context;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer_dialog);
		// Set after the content is in place, so Back and touches outside the dialog cannot dismiss
		// it.
		setCancelable(false);
	}
}
