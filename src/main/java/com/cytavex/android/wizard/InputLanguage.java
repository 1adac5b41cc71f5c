/*
 * Shows the wizard step for choosing input languages. Previous ends the step, Next hands off to
 * the wizard manager, and a Change button opens the system input method subtype settings.
 */
package com.cytavex.android.wizard;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class InputLanguage extends WizardActivity implements View.OnClickListener {
	private String TAG = "INPUTLANGUAGE";
	private Button bNext, bPrev, bChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputlanguage);
		bNext = (Button)findViewById(R.id.next);
		bPrev = (Button)findViewById(R.id.previous);
		bChange = (Button)findViewById(R.id.change_il);
		bPrev.setOnClickListener(this);
		bNext.setOnClickListener(this);
		bChange.setOnClickListener(this);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Shown for any key, and the key is still passed to the superclass handler afterwards.
		Toast t = Toast.makeText(this, R.string.toast_no_back, 4);
		t.show();
    	return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.previous:
			super.finishFromChild(this);
			finish();
			break;
		case R.id.next:
			mManager.goNextStep(this);
			break;
		case R.id.change_il:
			Intent intent = new Intent();
			// Setting an explicit component makes the system start that settings activity
			// directly, and the action string is carried along in the intent.
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.inputmethod.InputMethodAndSubtypeEnablerActivity"));
			intent.setAction("android.settings.INPUT_METHOD_SUBTYPE_SETTINGS");
		    startActivity(intent);
			break;
	    }
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

}
