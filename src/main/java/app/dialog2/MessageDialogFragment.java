/*
 * Shows a non-cancelable message chosen by resource id, with a single OK button that calls an
 * optional ConfirmListener. The resource id is set before showing and written to the saved state,
 * so a recreated fragment shows the same text. The listener is not saved, so after recreation OK
 * only closes the dialog until setListener is called again.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Bundle key under which the message resource id survives recreation.
     */
    private static final String STATE_MESSAGE_RES_ID = "messageResId";

    private int messageResId;
    private ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current field value is the fallback when the key is missing.
            messageResId = savedInstanceState.getInt(STATE_MESSAGE_RES_ID, messageResId);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With cancelling disabled here and outside touches disabled below, OK is the only way to
        // close the dialog.
        builder.setCancelable(false).setMessage(messageResId).setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirmed();
                }
            }
        });
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MESSAGE_RES_ID, messageResId);
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        void onConfirmed();
    }
}
