/*
 * Callbacks a disclaimer screen uses to report acceptance or refusal.
 */
package com.cytavex.android.wizard;

public interface DisclaimerStatusInterface {

	public void onAgree();	
	public void onDisAgree();
}
