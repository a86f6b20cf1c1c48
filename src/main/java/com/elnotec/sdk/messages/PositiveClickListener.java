/*
 * Forwards the dialog's positive-button click to the fragment's listener, which is looked up from
 * the fragment when the click happens.
 */
package com.elnotec.sdk.messages;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;

    PositiveClickListener(MessageDialogFragment dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        dialog.listener.onPositiveClick();
    }
}
