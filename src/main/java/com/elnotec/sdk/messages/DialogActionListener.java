/*
 * Callback contract through which a message dialog reports its button clicks and its dismissal.
 */
package com.elnotec.sdk.messages;

public interface DialogActionListener {

	public void onPositiveClick();

	public void onNegativeClick();

	public void onDismiss();

}
