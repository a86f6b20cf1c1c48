/*
 * Alert dialog whose texts and listener the caller sets in the public fields before showing it.
 * Button clicks pass through PositiveClickListener and NegativeClickListener. A dismissal goes
 * straight to listener.onDismiss, so listener must be non-null by then.
 */
package com.elnotec.sdk.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class MessageDialogFragment extends DialogFragment {
    public DialogActionListener listener;
    public String message;
    public String negativeLabel;
    public String positiveLabel;
    private String title;

    public MessageDialogFragment() {
    }

    public final Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message);
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        // A positive button always appears, labelled "OK" when none was set. A negative button
        // appears only when a label was set, which MessageParcel.show does when the action has a
        // url.
        if (positiveLabel == null) {
            positiveLabel = "OK";
        }
        alertDialogBuilder.setPositiveButton(positiveLabel, new PositiveClickListener(this));
        if (negativeLabel != null) {
            alertDialogBuilder.setNegativeButton(negativeLabel, new NegativeClickListener(this));
        }

        return alertDialogBuilder.create();
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        listener.onDismiss();
    }
}
