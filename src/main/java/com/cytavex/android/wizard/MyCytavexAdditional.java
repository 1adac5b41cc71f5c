/*
 * Shows a wizard step that asks for a Google account. It shows the first such account's name when
 * one exists, and otherwise turns the name text into a button that starts the system add-account
 * flow. The host activity must implement ICallButton, which handles Previous, Next and the move on
 * after an account is added.
 */
package com.cytavex.android.wizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MyCytavexAdditional extends Fragment implements View.OnClickListener {
	
	ICallButton mCallback;
    private Button bNext, bPrev, bChange;
	TextView tv;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (ICallButton) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement ICallButton");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.myprestigioadditional, container, false);
		bNext = (Button)v.findViewById(R.id.next);
		bPrev = (Button)v.findViewById(R.id.previous);
		bPrev.setOnClickListener(this);
		bNext.setOnClickListener(this);
		tv = (TextView)v.findViewById(R.id.account_create);
		
		return v;
	}

    @Override
    public void onResume() {
		AccountManager acm = AccountManager.get(getActivity());
		Account[] acs = acm.getAccountsByType("com.google");
		if (acs.length > 0) {
			tv.setText(acs[0].name);
		} else {
			// The text becomes clickable only when no account exists, and the account_create case
			// in onClick handles the tap.
			tv.setOnClickListener(this);
		}
        super.onResume();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			mCallback.goNext(1);
			break;
		case R.id.ok:
			bNext.setVisibility(View.VISIBLE);
			bChange.setVisibility(View.INVISIBLE);
			break;
		case R.id.account_create:
			AccountManager acm = AccountManager.get(getActivity());
			acm.addAccount("com.google", null, null, null, getActivity(), new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> arg0) {
					// Runs after the add-account flow ends, whether or not it succeeded. If the
					// fragment is still attached, a new account advances the wizard; otherwise the
					// text is made clickable again for another try.
					if (getActivity() != null) {
						AccountManager acm = AccountManager.get(getActivity());
						Account[] acs = acm.getAccountsByType("com.google");
						if (acs.length > 0) {
							tv.setText(acs[0].name);
							mCallback.goNext(1);
						} else {
							tv.setOnClickListener(MyCytavexAdditional.this);
						}
					}
				}
			}, 
			null);
			break;
	    }
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result moves back one step, whatever the request code.
        if (resultCode == Activity.RESULT_CANCELED) {
        	mCallback.goPrev();
        }
    }
	
}
