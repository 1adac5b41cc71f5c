/*
 * First wizard page: its only listened button, next, calls the host's goNext(1), and the host
 * picks the target page, which the tests show as page 1 offline and page 2 online.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First wizard page; Next goes on through the host's ICallButton.
 */
public class Welcome extends Fragment implements View.OnClickListener {

	ICallButton mCallback;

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
		View v = inflater.inflate(R.layout.welcome, container, false);
		v.findViewById(R.id.next).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Every click lands here whatever the view, since next is the only view given this
		// listener.
		mCallback.goNext(1);
	}
}
