/*
 * Shows the network step of the setup wizard as a fragment whose host activity must implement
 * ICallButton, which onAttach stores for later clicks. Previous and next clicks go straight to
 * that callback. The Wi-Fi button first turns Wi-Fi on if it is disabled and then opens the system
 * Wi-Fi picker. The 3G button opens the phone settings screen and is shown only while a ready SIM
 * is detected. That check runs both when the view is built and on every resume.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WifiConnection extends Fragment implements View.OnClickListener {

	ICallButton mCallback;
	private Button bNext;
	private Button bPrev;
	private Button btn_3g;
	private String TAG = "WifiConnection";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a host that lacks
			// ICallButton fails at attach time and not at its first click.
			mCallback = (ICallButton) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement ICallButton");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		android.view.View v = inflater.inflate(R.layout.wificonnection,
				container, false);

		Button bWiFi = (Button) v.findViewById(R.id.wifi_setup);
		bWiFi.setOnClickListener(this);
		bNext = (Button) v.findViewById(R.id.next);
		bPrev = (Button) v.findViewById(R.id.previous);
		bNext.setOnClickListener(this);
		bPrev.setOnClickListener(this);
		btn_3g = (Button) v.findViewById(R.id.btn_3g);
		// Hidden buttons get no listener here; onResume repeats this check, so a SIM that becomes
		// ready while the user is away shows the button on return.
		if (isMobily()) {
			btn_3g.setVisibility(View.VISIBLE);
			btn_3g.setOnClickListener(this);
		} else
			btn_3g.setVisibility(View.GONE);

		return v;

	}

	@Override
	public void onResume() {		
		super.onResume();
		if (isMobily()) {
			btn_3g.setVisibility(View.VISIBLE);
			btn_3g.setOnClickListener(this);
		} else
			btn_3g.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			mCallback.goNext(1);
			break;
		case R.id.wifi_setup:			
			// The picker opens whether or not enabling succeeded.
			tryEnablingWifi();		
			Intent intent = new Intent();
			// Targets the settings app's picker screen explicitly, with the Wi-Fi settings action
			// also set on the same intent.
			intent.setComponent(new ComponentName("com.android.settings",
					"com.android.settings.wifi.WifiPickerActivity"));
			intent.setAction(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		case R.id.btn_3g:
			Intent intent2 = new Intent();
			intent2.setComponent(new ComponentName("com.android.phone",
					"com.android.phone.Settings"));
			intent2.setAction("android.intent.action.MAIN");
			startActivity(intent2);
			break;
		}
	}

	/**
	 * Returns true when there is no WifiManager or the state is anything other than
	 * WIFI_STATE_DISABLED (for example already enabling), and otherwise returns the result of
	 * setWifiEnabled(true).
	 */
	private boolean tryEnablingWifi() {
		WifiManager localWifiManager = (WifiManager) getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		boolean bool = true;
		if (localWifiManager != null
				&& localWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			bool = localWifiManager.setWifiEnabled(true);
		}
		return bool;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * True only for SIM_STATE_READY; absent, locked or unknown SIMs give false. Any exception,
	 * such as a null activity after detach, is logged and also gives false.
	 */
	public boolean isMobily(){
		try{
			TelephonyManager mTelephonyMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
			if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY)  
				return true;
			}
		catch(Exception e){
			Log.d(TAG,"no sim");
			}
		return  false;
		
		}

}
