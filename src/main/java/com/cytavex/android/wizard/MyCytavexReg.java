/*
 * Shows the wizard step reached after account registration. The greeting names the first
 * com.cytavex.ereader account if one exists, Previous goes back through the host's ICallButton,
 * and Next opens an app category screen in another package. Only an OK result from that screen
 * advances the wizard.
 */
package com.cytavex.android.wizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MyCytavexReg extends Fragment implements View.OnClickListener  {
	
	ICallButton mCallback;
    private Button bNext, bPrev, bChange;
	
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
		View v = inflater.inflate(R.layout.myprestigio_reg, container, false);
		bNext = (Button)v.findViewById(R.id.next);
		bPrev = (Button)v.findViewById(R.id.previous);
		bPrev.setOnClickListener(this);
		bNext.setOnClickListener(this);
		
		AccountManager acm = AccountManager.get(getActivity());
		// The literal equals MyCytavex.ACCOUNT_TYPE. With no such account, the layout's own
		// greeting text stays.
		Account[] acs = acm.getAccountsByType("com.cytavex.ereader");
		if (acs.length > 0) {
			String name = acs[0].name;
			TextView tv_best_exp = (TextView) v.findViewById(R.id.textView1);
			tv_best_exp.setText(String.format(getActivity().getResources().getString(R.string.best_experience_txt), name));
		}
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			Intent app_intent = new Intent();
			app_intent.setComponent(new ComponentName("com.cytavex.android.wizard.thirdappinstall","com.cytavex.android.wizard.thirdappinstall.AppCategory"));
			app_intent.putExtra("mode", 1);
			// onActivityResult does not check request code 0 and acts only on the result code.
			int requestCode = 0;
	        startActivityForResult(app_intent, requestCode);
	        // Called right after starting the activity so the slide-in animation applies to that
	        // transition.
	        getActivity().overridePendingTransition(com.cytavex.android.wizard.R.anim.left_in, com.cytavex.android.wizard.R.anim.left_out);
			break;
	    }
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
		      this.bNext.setVisibility(View.VISIBLE);
		      mCallback.goNext(1);
    	} else {
	        // On cancel or any other non-OK result the user stays on this step, and the reverse
	        // animation is applied for the return.
	        getActivity().overridePendingTransition(com.cytavex.android.wizard.R.anim.right_in, com.cytavex.android.wizard.R.anim.right_out);
    	}
    }

}
