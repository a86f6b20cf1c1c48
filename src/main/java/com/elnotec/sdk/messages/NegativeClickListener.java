/*
 * Forwards the dialog's negative-button click to the fragment's listener, which is read at click
 * time rather than at construction.
 */
package com.elnotec.sdk.messages;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;

    NegativeClickListener(MessageDialogFragment dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        dialog.listener.onNegativeClick();
    }
}
