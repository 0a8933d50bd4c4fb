/*
 * Shows the inherited password dialog with an appointment-request message and forwards load
 * results to a presenter that must be set through setPresenter before any result arrives. Success
 * and any failure code other than 401 notify the presenter and close the dialog; a failure toast
 * is shown as well. A 401 failure is handed to the superclass handling, and the presenter is not
 * told.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import app.api.LoadListener;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class AppointmentRequestDialog extends FavSyncPasswordDialog {

    LoadListener presenter;

    @Override
    public void onComplete() {
        presenter.onComplete();
        alertDialog.dismiss();
    }

    @Override
    public void onFailed(Exception e, int what) {
        // Only a code of 401 goes to the superclass. All other codes, including zero or negative
        // ones, take the presenter-and-toast path.
        if (what != 401) {
            presenter.onFailed(e, what);
            Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.exhibitor_details_appointment_request_failed, Toast.LENGTH_SHORT).show();
            alertDialog.dismiss();
        } else {
            super.onFailed(e, what);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        alertDialog.setMessage(getString(R.string.exhibitor_details_appointment_request_msg));
        return dialog;
    }

    public void setPresenter(LoadListener presenter) {
        this.presenter = presenter;
    }
}
