/*
 * Handles a broadcast by keeping its intent and context in fields; when the action is
 * boot-completed it logs this and builds a MAIN intent with the HOME category that names the
 * wizard's Welcome activity.
 */
package com.cytavex.android.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedChecker extends BroadcastReceiver {
	Intent mIntent;
	Context mContext;
	private String TAG = "BootCompleteChecker";
	@Override
	public void onReceive(Context context, Intent intent) {
		mIntent = intent;
		mContext = context;
        // The action string is compared literally, so every other broadcast falls through and does
        // nothing.
        String sCheck = "android.intent.action.BOOT_COMPLETED";
        String act    = mIntent.getAction();
        if(sCheck.equals(act)){
        	Log.d(TAG, "BOOT_COMPLETED received ________"); 
        	Intent localIntent1 = new Intent("android.intent.action.MAIN");
        	localIntent1.addCategory("android.intent.category.HOME");
        	// setClassName fixes both package and class, so the intent targets that single
        	// component explicitly.
        	localIntent1.setClassName("com.cytavex.android.wizard", "com.cytavex.android.wizard.Welcome");
        }

	}

}
