/*
 * Builds a plain alert with a title, a message and an OK button; the null listener means OK only
 * dismisses the dialog and does nothing else.
 */
package com.cytavex.android.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user that the device is offline; OK closes it.
 */
public class DialogNoConnect extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.no_connection)
				.setMessage(R.string.no_connection_msg)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
