/*
 * Final wizard page whose two buttons forward to the host activity through ICallButton: previous
 * calls goPrev and next calls wiz_finish, which the tests show disabling the wizard and finishing
 * it.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Last wizard page; its finish button ends the wizard.
 */
public class TheEnd extends Fragment implements View.OnClickListener {

	ICallButton mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so mCallback is set before any button can be clicked;
		// a host without ICallButton fails here, at attach time.
		try {
			mCallback = (ICallButton) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement ICallButton");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.theend, container, false);
		v.findViewById(R.id.previous).setOnClickListener(this);
		v.findViewById(R.id.next).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			mCallback.goPrev();
			break;
		case R.id.next:
			mCallback.wiz_finish();
			break;
		}
	}
}
