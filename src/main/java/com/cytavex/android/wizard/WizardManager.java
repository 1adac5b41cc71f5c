/*
 * Holds the wizard's shared state in one process-wide instance and moves the user between page
 * activities. goNextStep maps the current activity's class name to the next page; from the welcome
 * page it skips the Wi-Fi page when a network is already connected. wizardPreTreatment takes a
 * full wake lock. finishWizard stores a context and posts this Runnable, whose run calls
 * wizardPostTreatment to disable the welcome component and release that lock. The wake lock and
 * the stored context are the state these calls share.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.LinearLayout;

public class WizardManager implements Runnable{

	/**
	 * the unique instance of the wizard
	 */
	private static WizardManager sManager;
	
	private static String TAG = "WizardManager";

	private Context mContext;
	private PowerManager.WakeLock mWakeLock; 
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that builds the
	 * singleton, and posted runs execute on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * to get the singleton
	 * 
	 * @return the unique instance of the wizard manager
	 */
	public synchronized static WizardManager instance() {
		try{
			// Creation is lazy and happens under the class lock, so concurrent callers get one
			// instance.
			if (sManager == null) {
				sManager = new WizardManager();
			}
		}
		catch(Exception e){
			Log.d(TAG, "not instance");
			// Any failure while constructing ends the whole process instead of returning null.
			System.exit(0);
			}
		return sManager;
	}
	
	
	
	@Override
	public void run() {
		// Uses the context saved by the most recent finishWizard call.
		Context context = mContext;
		wizardPostTreatment(context);
	}
	
	/**
	 * Finish the wizard by posting its post treatment to the handler
	 */
	public void finishWizard(Context context) {
		mContext = context;
		// Removing pending runs before posting leaves at most one queued post-treatment, and it
		// uses the latest context.
		mHandler.removeCallbacks(this);
		mHandler.post(this);
	}
	
	
	public void goNextStep(Activity activity) {

        final String step1 = "com.cytavex.android.wizard.Welcome";
        final String step2 = "com.cytavex.android.wizard.WifiConnection";
        final String step3 = "com.cytavex.android.wizard.DateTime";
        final String step4 = "com.cytavex.android.wizard.MyCytavex";
        final String step5 = "com.cytavex.android.wizard.MyCytavexAdditional";
        final String step6 = "com.cytavex.android.wizard.TheEnd";
        
        ComponentName cn = activity.getComponentName();
        String cln = cn.getClassName();
        // From the welcome page, an active network that is both connected and available skips
        // straight to the date and time page; no active network or a disconnected one leads to the
        // Wi-Fi page.
        if (cln.equals(step1)) {
            Intent it = new Intent();
            boolean res = false;
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected() && info.isAvailable()) res = true;
            }

            if (!res) {
                it.setClassName(activity, step2);
            }
            else {
                it.setClassName(activity, step3);
            }
            activity.startActivity(it);
        }
        else if (cln.equals(step2)) {
            Intent it = new Intent();
            it.setClassName(activity, step3);
            activity.startActivity(it);
        }

        // This starts a second if-chain, but a class name equals at most one step, so each call
        // starts at most one activity.
        if (cln.equals(step3)) {
            Intent it = new Intent();
            it.setClassName(activity, step4);
            activity.startActivity(it);
        }
        else if (cln.equals(step4)) {
            Intent it = new Intent();
            it.setClassName(activity, step5);
            activity.startActivity(it);
        }
        else if (cln.equals(step5)) {
            Intent it = new Intent();
            it.setClassName(activity, step6);
            activity.startActivity(it);
            
        }
        else if (cln.equals(step6)) {
            
            // The last page starts nothing and schedules the post-treatment instead.
            finishWizard(activity);
        }
        
        // Runs after every step, including unknown class names, and expects the activity's layout
        // to contain a LinearLayout with the id root.
        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.root);
        ll.setBackgroundColor(0x28);
	}
	
	/**
	 * disables the welcome component so the wizard does not start again,
	 * and releases the wake lock
	 */
	public void wizardPostTreatment(Context context) {

		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName("com.cytavex.android.wizard",
				"com.cytavex.android.wizard.Welcome");
		// Disabling the welcome component stops it being launched again. A flags value of 0 omits
		// DONT_KILL_APP, so the system may stop the app.
		pm.setComponentEnabledSetting(cn,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

		// The lock is non-null only if wizardPreTreatment obtained one.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}
	
	/**
	 * acquires a full wake lock while the wizard runs
	 */
	public void wizardPreTreatment(Context context) {
		
		android.util.Log.d(TAG, "startupWizVeto set to yes");
		PowerManager powerm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerm != null) {
		    // FULL_WAKE_LOCK keeps the screen on at full brightness until wizardPostTreatment
		    // releases it.
		    mWakeLock = powerm.newWakeLock(
		    		PowerManager.FULL_WAKE_LOCK,
			                "com.cytavex.android.wizard.Welcome");
			if (mWakeLock != null) mWakeLock.acquire();
		}
	}
}
