/*
 * Runs a first-boot setup flow as seven fragment pages in a pager that cannot be swiped. onCreate
 * builds the adapter and pager, then marks the device provisioned, writes the default input method
 * and takes a full wake lock. The page fragments drive navigation through the ICallButton methods
 * goNext, goPrev and wiz_finish. Going forward from the first page, or back from page 2, jumps
 * over the Wi-Fi page when a network is connected. Finishing disables this activity's component
 * and releases the wake lock, which is shared state between wizardPreTreatment,
 * wizardPostTreatment and onDestroy. goNextStep is a separate chain that starts activities by
 * class name instead of moving the pager.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cytavex.android.wizard.thirdappinstall.AppCategory;

/**
 * Single-activity wizard of seven fragment pages. Swiping is off, so pages change only through
 * goNext, goPrev and wiz_finish.
 */
public class CytavexWizard extends FragmentActivity implements ICallButton {
    private static String TAG = "CytavexWizard";
    WizardAdapter mAdapter;
    CustomViewPager mPager;
    private Context mContext;
    /**
     * Set by wizardPreTreatment, and released either by wizardPostTreatment when the wizard
     * finishes or by onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    private Handler mHandler = new Handler();
    public static final String ACCOUNT_TYPE = "com.cytavex.ereader";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the soft-left key shows a toast, and every key, including that one, returns false,
        // so none is reported as consumed here.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            Toast t = Toast.makeText(getApplicationContext(), R.string.toast_no_back, Toast.LENGTH_SHORT);
            t.show();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_pager);

        mAdapter = new WizardAdapter(getSupportFragmentManager());

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOffscreenPageLimit(1);
        // With swiping off, the page can change only through goNext and goPrev, which is what lets
        // them skip the Wi-Fi page.
        mPager.setPagingEnabled(false);

        // mark device provisioned, set the IME and keep the screen awake
        wizardPreTreatment(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releasing a wake lock that is no longer held throws, so this check covers the case where
        // wiz_finish already released it through wizardPostTreatment.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        super.onDestroy();
    }

    /**
     * Finds the caller's next step by its exact class name and starts that activity. Welcome goes
     * to DateTime when a network is connected and to WifiConnection otherwise, and TheEnd starts
     * nothing. The pager is not used here.
     */
    public void goNextStep(Activity activity) {
        String step1 = "com.cytavex.android.wizard.Welcome";
        String step2 = "com.cytavex.android.wizard.WifiConnection";
        String step3 = "com.cytavex.android.wizard.DateTime";
        String step4 = "com.cytavex.android.wizard.MyCytavex";
        String step5 = "com.cytavex.android.wizard.MyCytavexAdditional";
        String step6 = "com.cytavex.android.wizard.TheEnd";

        ComponentName cn = activity.getComponentName();
        String cln = cn.getClassName();
        boolean res;

        if (cln.equals(step1)) {
            // go wifi if need
            Intent it = new Intent();

            res = false;
            // A missing active network (null info) counts as offline, and so does a network that
            // is not both connected and available.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected() && info.isAvailable()) {
                    res = true;
                }
            }

            if (!res) {
                it.setClassName(activity, step2);
            } else {
                it.setClassName(activity, step3);
            }
            activity.startActivity(it);
        } else if (cln.equals(step2)) {
            // go next step
            Intent it = new Intent();
            it.setClassName(activity, step3);
            activity.startActivity(it);
        }

        // This chain is separate from the one above, but the two sets of class names do not
        // overlap, so each call starts at most one activity.
        if (cln.equals(step3)) {
            // go next step
            Intent it = new Intent();
            it.setClassName(activity, step4);
            activity.startActivity(it);
        } else if (cln.equals(step4)) {
            // go next step
            Intent it = new Intent();
            it.setClassName(activity, step5);
            activity.startActivity(it);
        } else if (cln.equals(step5)) {
            // go next step
            Intent it = new Intent();
            it.setClassName(activity, step6);
            activity.startActivity(it);
        } else if (cln.equals(step6)) {
        }

        // This runs for every caller, including TheEnd, so the caller's layout must have a
        // LinearLayout with the id root.
        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.root);
        ll.setBackgroundColor(0x28);
    }

    public void wizardPostTreatment(Context context) {
        // hide Wizard
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(
                "com.cytavex.android.wizard",
                "com.cytavex.android.wizard.CytavexWizard");

        // The flags value 0 leaves out DONT_KILL_APP, so the system may stop the app's process
        // when the component is disabled.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        if (mWakeLock != null)
            mWakeLock.release();
    }

    /**
     * The wake lock is acquired with no timeout and stays held until wizardPostTreatment or
     * onDestroy releases it.
     */
    public void wizardPreTreatment(Context context) {
        Log.d("WizardManager", "startupWizVeto set to yes");
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1);

        // hardcoded IME component
        String myIME = "com.cytavex.android.prestigiokeys/.SoftKeyboard";
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, myIME);

        PowerManager powerm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerm != null) {
            // FULL_WAKE_LOCK keeps the screen on at full brightness while the lock is held, and
            // the string is only the lock's tag.
            mWakeLock = powerm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.cytavex.android.wizard.CytavexWizard");
            if (mWakeLock != null)
                mWakeLock.acquire();
        }
    }

    /**
     * From page 0 with a connected network, the Wi-Fi page is skipped and step is ignored. For
     * example, page 0 offline with step 1 goes to page 1, and online it goes to page 2. ViewPager
     * clamps positions to 0..6.
     */
    @Override
    public void goNext(int step) {
        int pos = mPager.getCurrentItem();

        Log.d("TAG", "go next from p=" + pos);
        if (pos == 0) {
            boolean res = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected() && info.isAvailable()) {
                    res = true;
                }
            }

            Log.d("TAG", "check internet is " + res);
            if (!res) {
                pos += step;
            } else {
                pos = 2;
            }
        } else {
            pos += step;
        }
        // Passing false switches pages without the scroll animation.
        mPager.setCurrentItem(pos, false);
    }

    @Override
    public void goPrev() {
        int pos = mPager.getCurrentItem();

        if (pos == 2) {
            boolean res = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected() && info.isAvailable()) {
                    res = true;
                }
            }
            if (!res) {
                pos -= 1;
            } else {
                pos = 0;
            }
        } else {
            pos -= 1;
        }
        mPager.setCurrentItem(pos, false);
    }

    /**
     * Maps a page index to a background resource id. Pages 2 and 6, and any index outside the
     * cases, fall back to R.drawable.wizard.
     */
    private int getImgRes(int pos) {
        int imgRes = R.drawable.wizard;
        Log.d("TAG", "img resurce =" + pos);
        switch (pos) {
            case 0:
                imgRes = R.layout.background_welcome;
                break;
            case 1:
                imgRes = R.drawable.wifi;
                break;
            case 3:
                imgRes = R.drawable.my_cytavex_a;
                break;
            case 4:
                imgRes = R.drawable.my_prest_additional;
                break;
            case 5:
                imgRes = R.drawable.b_final_pict;
                break;
        }
        return imgRes;

    }

    @Override
    public void wiz_finish() {
        wizardPostTreatment(this);
        finish();
    }

    /**
     * Fragment adapter
     */
    public static class WizardAdapter extends FragmentPagerAdapter {
        public WizardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the seven cases in getItem; any position without a case gets a null
            // fragment.
            return 7;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new Welcome();
                    break;
                case 1:
                    fragment = new WifiConnection();
                    break;
                case 2:
                    fragment = new DateTime();
                    break;
                case 3:
                    fragment = new MyCytavex();
                    break;
                case 4:
                    fragment = new AppCategory();
                    break;
                case 5:
                    fragment = new MyCytavexAdditional();
                    break;
                case 6:
                    fragment = new TheEnd();
                    break;
            }
            return fragment;
        }
    }
}
