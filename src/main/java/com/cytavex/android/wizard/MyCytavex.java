/*
 * Shows the account step of the wizard as a fragment whose host must implement ICallButton for
 * Previous and Next. Sign in and Create account first check for a connected network. If there is
 * one, they ask AccountManager to add an account of ACCOUNT_TYPE; if not, they show a
 * no-connection dialog. Once such an account exists, the first account's name fills the greeting
 * text and both account buttons are hidden. Activity results for request codes 0, 1 and 2 decide
 * whether to advance the wizard or to launch an app category screen.
 */
package com.cytavex.android.wizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MyCytavex extends Fragment implements View.OnClickListener {
	
	/**
	 * Key of the option that Create account passes to the add-account flow. Sign in passes no
	 * options.
	 */
	public final static String START_POSITION_FOR_OUTREG = "start_position_for_out_reg";
    public static final String ACCOUNT_TYPE = "com.cytavex.ereader";
    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;
    
	ICallButton mCallback;
    private Button bNext, bPrev, bSignIn, bRegister;
	TextView tv_best_exp;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes a host that lacks ICallButton fail at attach time rather than on
			// the first button press.
			mCallback = (ICallButton) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement ICallButton");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.myprestigio, container, false);
		bNext = (Button)v.findViewById(R.id.next);
		bPrev = (Button)v.findViewById(R.id.previous);
		bPrev.setOnClickListener(this);
		bNext.setOnClickListener(this);
		
		bSignIn = (Button)v.findViewById(R.id.signIn);
		bRegister = (Button)v.findViewById(R.id.createNew);
		bSignIn.setOnClickListener(this);
		bRegister.setOnClickListener(this);
		tv_best_exp = (TextView) v.findViewById(R.id.textView1);
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void showWifiDialog(){
    	DialogFragment dial = new DialogNoConnect();
    	dial.show(getFragmentManager(), "no_connect");
    }
    
	@Override
	public void onClick(View v) {
	    boolean res = false;
		// Connectivity is checked on every click, including Previous and Next, though only the two
		// account buttons use the result. A null active network counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    if (info != null)
	        if (info.isConnected() && info.isAvailable()) {
	        	res = true;
	        }
		int id = v.getId();
		switch(id) {
		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			mCallback.goNext(1);
			break;
		case R.id.createNew:
			AccountManager acm = AccountManager.get(getActivity());
			if (res) {
				Bundle bundle = new Bundle(1);
				// The value 1 is the only difference from Sign in, which starts the same flow with
				// no options.
				bundle.putInt(START_POSITION_FOR_OUTREG, 1);
				// The callback ignores the future's result and re-queries the accounts instead.
				// With a null handler it runs on the main thread, and the getActivity check skips
				// the UI update if the fragment was detached in the meantime.
				acm.addAccount(ACCOUNT_TYPE, null, null, bundle, getActivity(), new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> arg0) {
						if (getActivity() != null) {
							AccountManager acm = AccountManager.get(getActivity());
							Account[] acs = acm.getAccountsByType(ACCOUNT_TYPE);
							if (acs.length > 0) {
								String name = acs[0].name;
								tv_best_exp.setText(String.format(getActivity().getResources().getString(R.string.best_experience_txt), name));
								bSignIn.setVisibility(View.GONE);
								bRegister.setVisibility(View.GONE);
							}
						}
					}
				}, 
				null);
			} else {
				showWifiDialog();
			}
			break;
		case R.id.signIn:
			if (res) {
				AccountManager acm2 = AccountManager.get(getActivity());
				acm2.addAccount(ACCOUNT_TYPE, null, null, null, getActivity(), new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> arg0) {
						if (getActivity() != null) {
							AccountManager acm = AccountManager.get(getActivity());
							Account[] acs = acm.getAccountsByType(ACCOUNT_TYPE);
							if (acs.length > 0) {
								String name = acs[0].name;
								tv_best_exp.setText(String.format(getActivity().getResources().getString(R.string.best_experience_txt), name));
								bSignIn.setVisibility(View.GONE);
								bRegister.setVisibility(View.GONE);
							}
						}
					}
				}, 
				null);
			} else {
				showWifiDialog();
			}
			break;
	    }
	}

    @Override
    public void onResume() {
		// Repeats the callback's check so the signed-in state shows on return to this fragment,
		// even when the account was added elsewhere.
		AccountManager acm2 = AccountManager.get(getActivity());
		Account[] acs = acm2.getAccountsByType(ACCOUNT_TYPE);
		if (acs.length > 0) {
			String name = acs[0].name;
			tv_best_exp.setText(String.format(getActivity().getResources().getString(R.string.best_experience_txt), name));
			bSignIn.setVisibility(View.GONE);
			bRegister.setVisibility(View.GONE);
		}		
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
   
    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("TAG", "Activity result " + requestCode + " resultCode =" + (resultCode == Activity.RESULT_OK) + " result code is " + resultCode);
	    // Request 0 is the code used for the app category screen started below, so its success
	    // advances one step.
	    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
	      bNext.setVisibility(View.VISIBLE);
	      mCallback.goNext(1);
	    }
	    if (requestCode == 1) {
	        if (resultCode == Activity.RESULT_OK) {
	            this.bNext.setVisibility(View.VISIBLE);
	            mCallback.goNext(1);
	        } else {
	            bNext.setVisibility(View.VISIBLE);
	            Intent app_intent = new Intent();
	            app_intent.setComponent(new ComponentName("com.cytavex.android.wizard.thirdappinstall","com.cytavex.android.wizard.thirdappinstall.AppCategory"));
	            app_intent.putExtra("mode", 1);
	            app_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            // Any result other than OK for request 1 still reveals Next and opens the app
	            // category screen in mode 1. That screen's outcome comes back as request 0.
	            startActivityForResult(app_intent, 0);
	        }
	    }
	    else if (requestCode == 2) {
	        if (resultCode == Activity.RESULT_OK) {
	            this.bNext.setVisibility(View.VISIBLE);
	            // Same as request 1, except that success passes 2 to goNext.
	            mCallback.goNext(2);
	        } else {
	            bNext.setVisibility(View.VISIBLE);
	            Intent app_intent = new Intent();
	            app_intent.setComponent(new ComponentName("com.cytavex.android.wizard.thirdappinstall","com.cytavex.android.wizard.thirdappinstall.AppCategory"));
	            app_intent.putExtra("mode", 1);
	            app_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            startActivityForResult(app_intent, 0);
	        }
	    }
    }

}
