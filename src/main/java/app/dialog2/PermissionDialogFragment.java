/*
 * Asks for a permission, with proceed and cancel buttons, and reports the choice to an optional
 * DecisionListener as true or false. The no-argument constructor leaves the listener null, and the
 * buttons then only close the dialog. A back press closes the dialog without reporting any
 * decision.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class PermissionDialogFragment extends DialogFragment {

    public interface DecisionListener {
        void onDecision(boolean allowed);
    }

    /**
     * Given only at construction; it cannot be set later.
     */
    private final DecisionListener listener;

    public PermissionDialogFragment() {
        this(null);
    }

    public PermissionDialogFragment(DecisionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.permission_required);
        builder.setMessage(R.string.permission_desc_alarms);
        builder.setPositiveButton(R.string.permission_proceed, (di, i) -> onAllow(di, i));
        // Cancelling by back press reaches neither onAllow nor onDeny, so the listener hears
        // nothing.
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel_text, (di, i) -> onDeny(di, i));


        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The DialogInterface and button index are unused; only the decision reaches the listener.
     */
    private void onAllow(DialogInterface di, int i) {
        if (listener != null) {
            listener.onDecision(true);
        }
    }

    private void onDeny(DialogInterface di, int i) {
        if (listener != null) {
            listener.onDecision(false);
        }
    }
}
