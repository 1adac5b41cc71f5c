/*
 * Navigation callbacks that wizard fragments require of their host activity.
 */
package com.cytavex.android.wizard;

public interface ICallButton {

	public void goPrev();
	public void goNext(int count);
	public void wiz_finish();
	
}
