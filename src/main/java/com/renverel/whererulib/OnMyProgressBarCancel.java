/*
 * Callback that MyProgressDialog calls when its cancel button is pressed, before it dismisses.
 */
package com.renverel.whererulib;

public interface OnMyProgressBarCancel {
	public void onCancel();
}
