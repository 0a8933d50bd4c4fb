/*
 * Adds the sync behaviour to the credentials dialog. OK validates the input, saves or clears the
 * stored credentials, switches the dialog to its progress view and starts an exhibitor sync with
 * this dialog as the callback. The sync then reports to onComplete, which toasts and dismisses, or
 * to onFailed, which shows a message and restores the input view and buttons. In the no-password
 * placeholder mode the user field is treated as an email address and the password is not checked.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.ExhibitorSync;
import app.api.LoadListener;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.StringUtils;
import app.util.AppUtils;

public class FavSyncPasswordDialog extends FavSyncCredentialsDialog implements LoadListener {

    @Override
    public void onComplete() {
        Toast.makeText(this.alertDialog.getOwnerActivity(), R.string.fav_sync_ok, Toast.LENGTH_SHORT).show();
        this.alertDialog.dismiss();
    }

    @Override
    public void onFailed(Exception ex, int code) {
        // Maps the HTTP code to a message and to where it is shown. Example: a 401 outside
        // placeholder mode gives a toast about incorrect credentials, while a 401 in placeholder
        // mode shows the locked message inline in the input view.
        int returnCode;
        boolean showToast = false;
        boolean registrationMode = AppSettings.hasNoPasswordPlaceholder();

        switch (code) {
            case 401://Unauthorized
                if (registrationMode) {
                    returnCode = R.string.auth_dialog_message_error_locked;
                } else {
                    showToast = true;
                    returnCode = R.string.http_incorrect_credentials;
                }
                break;
            // 204 always shows its message inline, whatever the mode.
            case 204: // no content
                returnCode = R.string.auth_dialog_message_error_email_sent;
                break;
            case 404: // not found
                if (registrationMode) {
                    returnCode = R.string.auth_dialog_message_error_unknown;
                } else {
                    showToast = true;
                    returnCode = R.string.http_not_available;
                }
                break;
            // Any other code logs the exception, or the code when it is nonzero, and toasts the
            // connection error. Only 409 in placeholder mode is replaced by the conflict message.
            default:
                if (ex != null) {
                    AppLogger.logNetworkError(FavSyncPasswordDialog.class, ex);
                } else if (code != 0) {
                    AppLogger.error("received HTTP code " + code + " during sync (user '" + this.userPassInput.getUser() + "').");
                }
                returnCode = R.string.http_connection_exception;
                if (registrationMode && code == 409) {
                    returnCode = R.string.auth_dialog_message_error_conflict;
                }
                showToast = true;
                break;
        }

        if (showToast) {
            Toast.makeText(this.alertDialog.getOwnerActivity(), returnCode, Toast.LENGTH_SHORT).show();
        } else {
            this.userPassInput.setMessage(returnCode);
        }

        // Undoes the state set in onClick before the sync, so the user can retry or cancel.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        this.progressLayout.setVisibility(View.INVISIBLE);
        this.userPassInput.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Cancel has to be handled here because onShow replaced the button's default dismissing
        // behaviour.
        if (v.equals(this.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE))) {
            this.alertDialog.cancel();
        } else if (v.equals(this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE))) {
            String user = this.userPassInput.getUser();
            String password = this.userPassInput.getPass();
            boolean noPasswordPlaceholder = AppSettings.hasNoPasswordPlaceholder();
            // Placeholder mode always stores the credentials, whatever the checkbox says.
            boolean toSave = this.userPassInput.isSaveChecked() || noPasswordPlaceholder;
            //validate user/password
            if (noPasswordPlaceholder) {
                // Only the email form is trimmed; in password mode the user is passed on exactly
                // as typed.
                if(user != null){
                    user = user.trim();
                }
                if (StringUtils.isEmpty(user)) {
                    Toast.makeText(this.getActivity(), R.string.auth_dialog_message_error_email, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!AppUtils.isValidEmail(user)) {
                    Toast.makeText(this.getActivity(), R.string.auth_dialog_message_error_email_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
                Toast.makeText(this.getActivity(), R.string.auth_dialog_message, Toast.LENGTH_SHORT).show();
                return;
            }

            // The credentials are stored or cleared before the request is sent, so that choice
            // stands even if the sync fails.
            if (toSave) {
                this.saveCredentials(user, password);
            } else {
                this.clearCredentials();
            }

            // Disabled so that no second sync can start and the dialog cannot be cancelled while
            // one is pending; onFailed re-enables them.
            this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            this.alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            this.userPassInput.setVisibility(View.INVISIBLE);
            this.progressLayout.setVisibility(View.VISIBLE);

            ExhibitorSync.getInstance().syncWithCallback(user, password, this);
        }
    }

    public static FavSyncPasswordDialog newInstance() {
        return new FavSyncPasswordDialog();
    }
}
