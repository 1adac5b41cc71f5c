/*
 * Wizard screen that asks whether network location may be shared and used for services, then
 * writes those choices into system settings and closes. onCreate hides the system bars and wires
 * both buttons to onClick. On a fresh start only, it restores the checkbox states from the
 * activity's private preferences, and onPause saves them back. onResume shows the back button only
 * while no account of the queried type exists; pressing it launches an account setup screen whose
 * result code is passed on as this activity's result. The next button runs start, which applies
 * the choices and finishes.
 */
package com.cytavex.android.wizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Activity responsible to enable the Location Sharing agreement for the first
 * time and also enable the use of location for services.
 */
public class LocationActivity extends Activity
        implements View.OnClickListener {

    /**
     * System property that start sets to "1" through SystemPropertiesProxy before any location
     * setting is applied.
     */
    static final String PROP_KEY = "persist.sys.skip_changed";
    /**
     * Button Next
     */
    private Button mNextButton;
    private Button mBackButton;
    /**
     * TextView for description
     */
    private TextView mExplanationText;

    /** Checkbox referenced by agreeSharing variable */
    private CheckBox mAgreeSharing;

    /**
     * Checkbox referenced by agreeUseSearch variable
     */
    private CheckBox mAgreeUseSearch;

    /**
     * URI to Google Settings.
     */
    private Uri mGoogleSettingUri;
    /**
     * Created on the main thread, so the delayed finish that start posts also runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    ICallButton mCallback;

    /**
     * ORs the status-bar disable flags below with the immersive flag into one mask and applies it
     * to the window's decor view.
     */
    private void disablebar() {
        int INVISIBLE = STATUS_BAR_DISABLE_EXPAND | STATUS_BAR_DISABLE_HOME
                | STATUS_BAR_DISABLE_RECENT
                | STATUS_BAR_DISABLE_BACK | STATUS_BAR_DISABLE_SEARCH
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(INVISIBLE);
    }
    /**
     * Flags combined with bitwise OR in disablebar; each is a distinct bit, so no flag masks
     * another.
     */
    public static final int STATUS_BAR_DISABLE_EXPAND = 0x00010000;
    public static final int STATUS_BAR_DISABLE_HOME = 0x00200000;
    public static final int STATUS_BAR_DISABLE_RECENT = 0x01000000;
    public static final int STATUS_BAR_DISABLE_BACK = 0x00400000;
    public static final int STATUS_BAR_DISABLE_SEARCH = 0x02000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disablebar();
        setContentView(R.layout.location_sharing_activity);
        mNextButton = (Button) findViewById(R.id.next_button);
        mBackButton = (Button) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mExplanationText = (TextView) findViewById(R.id.location_sharing_msg);
        mAgreeSharing = (CheckBox) findViewById(R.id.agree_location_sharing);
        mAgreeUseSearch = (CheckBox) findViewById(R.id.agree_use_location);

        if (isWifiOnlyBuild()) {
            mExplanationText.setText(R.string.location_sharing_message_wifi_only);
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A non-null bundle means the activity is being recreated, and the checkboxes then keep
        // the state the framework restored instead of being reset from preferences.
        if (savedInstanceState == null) {
            loadPreferences();
        }
        // Target of both inserts in start; each insert carries a single key with the value "1".
        mGoogleSettingUri = Uri.parse("content://com.google.settings/partner");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, so returning from account setup with an account added hides
        // the back button.
        if (!hasAccounts()) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Reads the boolean values from shared preferences
     */
    private void loadPreferences() {
		// Both options default to checked when nothing has been saved yet, as on the very first
		// run.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		mAgreeSharing.setChecked(prefs.getBoolean("agreeSharing", true));
        mAgreeUseSearch.setChecked(prefs.getBoolean("agreeUseSearch", true));
    }

    /**
     * Store the values for Location Agreement and Location Use Search
     * preferences
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("agreeSharing", mAgreeSharing.isChecked());
        editor.putBoolean("agreeUseSearch", mAgreeUseSearch.isChecked());
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    /**
     * Tells whether the environment is WiFi only; this build always
     * reports that it is not.
     *
     * @return false
     */
    protected boolean isWifiOnlyBuild() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return false;
    }

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
            case R.id.back_button:
                try {
                    // Starts the account setup activity with first-run extras; onActivityResult
                    // does not check the request code 1000 and forwards any result.
                    Intent newIntent = new Intent();
                    newIntent.setComponent(new ComponentName("com.google.android.gsf.login",
                            "com.google.android.gsf.login.AccountIntroActivity"));

                    newIntent.putExtra("addAccount", true);
                    newIntent.putExtra("firstRun", true);
                    newIntent.putExtra("hasMultipleUsers", false);
                    newIntent.putExtra("confirmCredentials", false);
                    newIntent.putExtra("allowSkip", true);
                    startActivityForResult(newIntent, 1000);
                } catch (ActivityNotFoundException e) {
                    // If that activity cannot be found, this wizard step simply closes.
                    LocationActivity.this.finish();
                }
                break;
			case R.id.next_button:
				start();
				break;
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including the one after finish, so loadPreferences later sees the
        // final checkbox states.
        savePreferences();
    }

    /**
     * Configure Location Settings based on user choices.
     */
    protected void start() {
        boolean agreeSharing = mAgreeSharing.isChecked();
        boolean agreeUseSearch = mAgreeUseSearch.isChecked();
        try {
            // The property is set first; if it throws IllegalArgumentException, or any later step
            // throws, the catch finishes the activity and the remaining steps are skipped.
            SystemPropertiesProxy.set(this, PROP_KEY, "1");

			// The network provider is switched on or off to match the sharing box, so leaving the
			// box unchecked also turns the provider off.
			Settings.Secure.setLocationProviderEnabled(getContentResolver(), "network", agreeSharing);

			// Only checked options are written to the settings provider; an unchecked box writes
			// nothing there.
			if (agreeSharing) {
				ContentValues values = new ContentValues();
				values.put("network_location_opt_in", "1");
				getContentResolver().insert(mGoogleSettingUri, values);

			}

			if (agreeUseSearch) {
				ContentValues values = new ContentValues();
				values.put("use_location_for_services", "1");
				getContentResolver().insert(mGoogleSettingUri, values);
				// The broadcast is sent after the insert for the services option.
				Intent intent = new Intent("com.google.android.gsf.settings.GoogleLocationSettings.UPDATE_LOCATION_SETTINGS");
                LocationActivity.this.sendBroadcast(intent);
			}
				// With both boxes unchecked the activity finishes at once; otherwise finish is
				// posted on mHandler to run 700 ms later.
				if (!agreeSharing && !agreeUseSearch) {
					LocationActivity.this.finish();
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LocationActivity.this.finish();
						}
					}, 700);
				}
        } catch (Exception e) {
			LocationActivity.this.finish();
		}
    }

    /**
     * Returns true when at least one account of the single queried type exists; an empty array
     * gives false.
     */
    private boolean hasAccounts() {
        AccountManager am = AccountManager.get(this);
        Account accounts[] = am.getAccountsByType(
                "com.google");
        return accounts.length > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the child screen's result code on unchanged as this activity's result, with no
        // data; the request code and data are ignored.
        setResult(resultCode);
    }

    /**
     * Reaches the hidden SystemProperties.set(String, String) through reflection, because that
     * class is not part of the public SDK.
     */
    public static class SystemPropertiesProxy {

        private SystemPropertiesProxy() {
            // This class is non-instantiable
        }

        /**
         * Set the value for the given key.
         *
         * @throws IllegalArgumentException
         * if the underlying call rejects the arguments
         */

        @SuppressWarnings("rawtypes")
        public static void set(Context context, String key, String val)
                throws IllegalArgumentException {
            try {
                Class SystemProperties = Class
                        .forName("android.os.SystemProperties");
                //类型为Class的数组
                Class[] typeArgs = new Class[2];
                //因为set方法参数类型为（String ,String）, 故将Class组装到Class[]类型的数组中
                typeArgs[0] = java.lang.String.class;
                typeArgs[1] = java.lang.String.class;

                Method set = SystemProperties.getMethod("set", typeArgs);
                Object[] valueArgs = new Object[2];
                valueArgs[0] = new String(key);
                valueArgs[1] = new String(val);
                // For a static method, invoke ignores the receiver passed in. Only an
                // IllegalArgumentException from invoke is rethrown; lookup failures and anything
                // thrown inside set arrive wrapped or as other types and are swallowed, so the
                // caller cannot tell whether the property changed.
                set.invoke(SystemProperties, valueArgs);
            } catch (IllegalArgumentException iae) {
                throw iae;
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

}
