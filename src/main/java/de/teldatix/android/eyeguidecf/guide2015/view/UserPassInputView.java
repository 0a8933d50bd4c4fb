/*
 * Login form holding a message line, a user field, a password field and a save check box, looked
 * up once after the layout is inflated. Callers fill it with setCredentials, adjust the text with
 * setMessage or setErrorMessage, and read it back with getUser, getPass and isSaveChecked.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.favorites.ui.ViewFinders;

public final class UserPassInputView extends LinearLayout {

    TextView messageView;
    TextView userLabel;
    EditText userInput;
    TextView passLabel;
    EditText passInput;
    CheckBox saveCheck;

    public UserPassInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UserPassInputView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Both constructors run this. The layout is inflated into this view, so the lookups search the
     * views just added.
     */
    void initViews() {
        inflate(getContext(), R.layout.view_user_pass, this);

        messageView = ViewFinders.findTextView(this, R.id.view_user_pass_message);
        userLabel = ViewFinders.findTextView(this, R.id.view_user_pass_text_user);
        userInput = ViewFinders.findEditText(this, R.id.view_user_pass_input_user);
        passLabel = ViewFinders.findTextView(this, R.id.view_user_pass_text_pass);
        passInput = ViewFinders.findEditText(this, R.id.view_user_pass_input_pass);
        saveCheck = ViewFinders.findCheckBox(this, R.id.view_user_pass_save_check);
    }

    /**
     * Reduces the form to the user field alone. The password field and check box are only hidden,
     * so they keep their text and state, and getPass and isSaveChecked still return them.
     */
    public void showEmailLogin() {
        setMessage(R.string.auth_dialog_message_email);
        userLabel.setText(getContext().getString(R.string.auth_dialog_user_text_email));
        passLabel.setVisibility(GONE);
        passInput.setVisibility(GONE);
        saveCheck.setVisibility(GONE);
    }

    public void setCredentials(String user, String pass, boolean save) {
        userInput.setText(user);
        passInput.setText(pass);
        saveCheck.setChecked(save);
    }

    public void setMessage(int messageId) {
        messageView.setText(getContext().getString(messageId));
    }

    /**
     * setMessage never resets the colour, so messages set after this one stay red.
     */
    public void setErrorMessage(String message) {
        messageView.setText(message);
        messageView.setTextColor(Color.RED);
    }

    public boolean isSaveChecked() {
        return saveCheck.isChecked();
    }

    public String getPass() {
        return passInput.getText().toString();
    }

    public String getUser() {
        return userInput.getText().toString();
    }
}
