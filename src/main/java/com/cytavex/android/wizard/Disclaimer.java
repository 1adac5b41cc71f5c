/*
 * Shows a disclaimer step of the setup wizard with an end-user agreement dialog over it, built
 * from a raw text resource. The dialog opens on each resume. In its non-cancelable form it sends
 * agree to the next wizard step and decline to finishing the activity, through the
 * DisclaimerStatusInterface methods. Separately, the Next button stays hidden until the on-screen
 * OK button is pressed, which also reveals a thank-you view.
 */
package com.cytavex.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.InputStreamReader;

public class Disclaimer extends WizardActivity implements View.OnClickListener, DisclaimerStatusInterface {
	private String TAG = "DISCLAIMER";
	private final static int DISCLAIM_MESSAGE = 1;

	private Button bNext, bPrev, bChange;
	private AlertDialog mEulaDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);
		bNext = (Button)findViewById(R.id.next);
		bPrev = (Button)findViewById(R.id.previous);
		bChange = (Button)findViewById(R.id.ok);
		bPrev.setOnClickListener(this);
		bNext.setOnClickListener(this);
		// Next starts hidden, and only the OK branch of onClick reveals it, so the user must press
		// OK before moving on.
		bNext.setVisibility(View.INVISIBLE);
		bChange.setOnClickListener(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {
        case DISCLAIM_MESSAGE:
        	// showDialog here is the two-argument overload below, which already shows the dialog
        	// it returns. Passing false makes the dialog non-cancelable, with agree and decline
        	// buttons.
        	dialog = showDialog(this, false);
            break;
        default:
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
	}
	   
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The toast appears for any key, not only Back, and the key still goes on to the
		// superclass handler.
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
		case R.id.ok:
			// OK swaps itself for Next and shows the thank-you text. It does not record agreement,
			// which only the dialog reports.
			bNext.setVisibility(View.VISIBLE);
			bChange.setVisibility(View.INVISIBLE);
			findViewById(R.id.thankyou).setVisibility(View.VISIBLE);
			break;
	    }
	}

	@Override
	public void onAgree() {
		mManager.goNextStep(this);
	}

	@Override
	public void onDisAgree() {
		super.finishFromChild(this);
		finish();
	}

	@Override
	protected void onResume() {
		// The dialog is rebuilt and shown on every resume where it is not already showing,
		// including on return from other activities. It cannot be cancelled, so the user must
		// agree or decline each time.
		if (mEulaDialog == null || !mEulaDialog.isShowing())
			mEulaDialog = showDialog(this, false);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity that owns it.
		if (mEulaDialog != null)
			mEulaDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Reads the whole EULA resource in 1024-character chunks, using the platform default charset.
	 * Any read error is swallowed and the text read so far is returned, which may be empty. The
	 * try-with-resources closes the reader either way.
	 */
	private static String readEula(Context pContext) {
        InputStream input = pContext.getResources().openRawResource(R.raw.eula);
        InputStreamReader reader = new InputStreamReader(input);
        char[] buf = new char[1024];
        int res;
        StringBuffer sb = new StringBuffer();
        try (reader) {
            while ((res = reader.read(buf)) > 0) sb.append(buf, 0, res);
        } catch (Exception e) {}
        return sb.toString();
    }

    /**
     * With pB true, the dialog can be cancelled and has one button that only dismisses it. With pB
     * false, it cannot be cancelled, and its two buttons call onAgree or onDisAgree before
     * dismissing. The dialog is shown before it is returned, so callers need not show it.
     */
    public AlertDialog showDialog(Activity pActivity, boolean pB) {
    	String eulaText = readEula(pActivity);
        View lView = View.inflate(pActivity, R.layout.disclaimer_dialog, null);
        ((TextView)lView.findViewById(R.id.da_disclaimer_text)).setText(eulaText);
        final AlertDialog.Builder lBuild = new AlertDialog.Builder(pActivity)
        .setTitle(R.string.end_user_dialog_title)
        .setIcon(R.drawable.cytavex)
        .setView(lView)
        .setCancelable(pB);
        
        if (pB) lBuild.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }); else {
        	lBuild.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	onAgree();
                	dialog.dismiss();
                }
            });
        	lBuild.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	onDisAgree();
                	dialog.dismiss();
                }
            });
        }
        AlertDialog lAlertDialog = lBuild.create();
        lAlertDialog.show();
        return lAlertDialog;
    }
}
