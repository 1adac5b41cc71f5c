/*
 * Gives every wizard page activity group the shared WizardManager singleton in onCreate. It
 * reports every key press as unhandled, and it closes itself with a slide animation when a child
 * activity finishes.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public abstract class WizardActivity extends ActivityGroup {

	/**
	 * Common sources of information for the pages
	 */
	protected WizardManager mManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManager = WizardManager.instance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so the group's default key handling is not run.
		return false;
	}
	
	@Override
	public void finishFromChild(Activity child) {
				Log.d("WIZARD", "finish in child");
		super.finishFromChild(child);
		// A finishing child ends the whole group, and the animation then applies to that exit.
		finish();
		overridePendingTransition( R.anim.right_in, R.anim.right_out);
	}
}
