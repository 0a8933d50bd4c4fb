/*
 * Shows a non-cancelable login dialog with user and password fields prefilled from shared
 * preferences, and offers load, save and clear helpers for those two stored values. onCreateDialog
 * calls loadCredentials first, so prefs, user and password are set before the input view is filled
 * and before saveCredentials or clearCredentials can be used. The OK and Cancel buttons are wired
 * in onShow to this class's onClick, which does nothing here, so all button behaviour comes from
 * an overriding subclass.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.fragment.app.DialogFragment;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;

import app.settings.AppSettings;

public class FavSyncCredentialsDialog extends DialogFragment implements OnClickListener {

    /**
     * Shown in place of the input view while a request runs; subclasses switch between the two.
     */
    protected View progressLayout;
    protected AlertDialog alertDialog;
    protected UserPassInputView userPassInput;
    String user;
    String password;
    SharedPreferences prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadCredentials();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_fav_sync_password, null);
        progressLayout = dialogLayout.findViewById(R.id.dialog_password_progress_layout);
        userPassInput = (UserPassInputView)dialogLayout.findViewById(R.id.dialog_fav_sync_password_user_input);
        userPassInput.setCredentials(user, password, true);
        // In the no-password placeholder mode the input view switches to its email login form.
        if(AppSettings.hasNoPasswordPlaceholder()){
            userPassInput.showEmailLogin();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons get null listeners here; their real click handlers are attached in onShow.
        alertDialog = builder.setCancelable(false)
                .setTitle(R.string.login_credentials_text)
                .setView(dialogLayout)
                .setPositiveButton(R.string.ok_text, null)
                .setNegativeButton(R.string.cancel_text, null)
                .create();
        alertDialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown. Setting the button View's own
                // OnClickListener replaces AlertDialog's default handling, which would dismiss the
                // dialog on every press, so the dialog stays open for validation and while a
                // request runs.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(FavSyncCredentialsDialog.this);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(FavSyncCredentialsDialog.this);
            }
        });

        return alertDialog;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Must run before save or clear, because both use the prefs field set here. Missing keys yield
     * empty strings rather than null.
     */
    protected void loadCredentials() {
        this.prefs = SymeVexCFApp.getInstance().getPrefs();
        String user = this.prefs.getString("favsynchuser", "");
        String password = this.prefs.getString("favsynchpass", "");
        this.user = user;
        this.password = password;
    }

    protected void clearCredentials() {
        // Both keys are removed in one editor, so user and password are cleared together in a
        // single apply.
        SharedPreferences.Editor prefEd = this.prefs.edit();
        prefEd.remove("favsynchuser");
        prefEd.remove("favsynchpass");
        prefEd.apply();
    }

    protected void saveCredentials(String user, String password) {
        SharedPreferences.Editor prefEd = this.prefs.edit();
        prefEd.putString("favsynchuser", user);
        prefEd.putString("favsynchpass", password);
        prefEd.apply();
    }
}
