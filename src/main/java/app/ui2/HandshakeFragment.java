/*
 * Shows the user's contact details as a QR code and lets them edit those details by hand or fill
 * them from a Google, LinkedIn or Facebook sign-in. The contact values live in string fields that
 * are loaded from preferences in createContentView and copied into the editor inputs by
 * fillFields. Save, cancel and sign-in all end in updateQrView, which regenerates the code and
 * writes the inputs back to preferences. For LinkedIn, the callback URL is exchanged for profile
 * and email JSON in loadInBackground, then applied in onPreloadSuccess.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.util.fbwrapper.FBWrapperLoginButton;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.CallbackManager;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import app.settings.AppLogger;
import app.util.AnalyticsTracker;
import app.util.DetailItemView;
import app.util.PermissionHelper;
import app.util.UriUtils;

import app.util.StringUtils;


public class HandshakeFragment extends BaseWebFragment implements View.OnClickListener {

    /**
     * LinkedIn responses held between loadInBackground and onPreloadSuccess. They are applied only
     * when both are set, then cleared, so one login is applied once.
     */
    private JSONObject emailJson;
    private JSONObject profileJson;
    /**
     * Taken from the "url" query parameter of the fragment's uri. isReady and loadInBackground
     * both depend on it being non-null.
     */
    private String callbackUrl;

    protected final String linkedInProfileUrl = "https://api.linkedin.com/v2/me?projection=(id,localizedFirstName,localizedLastName)";
    /**
     * The handle~ projection is what applyLinkedInProfile walks: elements[0] → "handle~" →
     * "emailAddress".
     */
    protected final String linkedInEmailUrl = "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";

    private GoogleApiClient googleApiClient;
    private CallbackManager activityResultHandler;

    private FBWrapperLoginButton facebookLoginButton;
    private RelativeLayout qrCodeTable;

    private SignInButton googleSignInButton;

    private String qrTitle;

    /**
     * The contact fields below hold the values behind the editor. They are overwritten by
     * preferences, by sign-in or by Save, and only the non-blank ones reach the QR code.
     */
    private String firstName;

    private String lastName;

    private String company;

    private String phone;

    private String email;

    private String jobTitle;

    private String url;
    protected EditText titleInput;
    protected EditText firstNameInput;
    protected EditText lastNameInput;
    protected EditText companyInput;
    protected EditText positionInput;
    protected EditText urlInput;
    protected EditText phoneInput;
    protected EditText emailInput;
    protected EditText headlineInput;

    private Button qrCodeButton;
    private TextView qrCodeInfoView;
    protected View rootView;
    private TextView qrContentsView;

    /**
     * The new item's view reuses the holder's id, which is the id onClick matches to start the
     * camera permission request.
     */
    private void addScanButton(LayoutInflater inflater) {
        LinearLayout scanButtonHolder = (LinearLayout) rootView.findViewById(R.id.qr_scan_button_holder);
        DetailItemView scanButton = new DetailItemView(inflater, scanButtonHolder, getResources(), false);
        scanButton.setTexts(getString(R.string.qr_code_scan));

        scanButton.getView().setId(R.id.qr_scan_button_holder);
        scanButton.getView().setOnClickListener(this);
        scanButtonHolder.addView(scanButton.getView());
    }

    /**
     * Only non-blank values are put into the contact bundle, so empty fields are left out of the
     * code rather than encoded as blanks. qrTitle is not part of the encoded contact. The bitmap
     * replaces the button background, and its text is cleared so it does not draw over the code.
     */
    private void generateQrCode(boolean tracking, String source) throws WriterException {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.ENCODE");

        if (!StringUtils.isBlank(firstName)) {
            bundle.putString("FIRST_NAME_KEY", firstName);
        }
        if (!StringUtils.isBlank(lastName)) {
            bundle.putString("LAST_NAME_KEY", lastName);
        }
        if (!StringUtils.isBlank(company)) {
            bundle.putString("company", company);
        }
        if (!StringUtils.isBlank(phone)) {
            bundle.putString("phone", phone);
        }
        if (!StringUtils.isBlank(email)) {
            bundle.putString("email", email);
        }
        if (!StringUtils.isBlank(jobTitle)) {
            bundle.putString("job_title", jobTitle);
        }
        if (!StringUtils.isBlank(url)) {
            bundle.putString("URL_KEY", url);
        }
        intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
        intent.putExtra("ENCODE_DATA", bundle);
        // Without an attached activity no encoder is built, but tracking and saving below still
        // run.
        if (getActivity() != null) {
            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getActivity(), intent, 350, true);
            qrContentsView.setText(qrCodeEncoder.getDisplayContents());
            Bitmap qrCode = qrCodeEncoder.encodeAsBitmap();
            qrCodeButton.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), qrCode));
            qrCodeButton.setText("");
        }

        // The stored first name is read before saveFieldsToPrefs runs, so it reflects the previous
        // save. An empty stored name is tracked as a first share and anything else as an edit.
        // Saving first would make every share count as an edit.
        if (tracking) {
            String currQrName = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrFirstName", "");
            if (currQrName.equals("")) {
                AnalyticsTracker.getInstance().trackQrShare(0L, source);
            } else {
                AnalyticsTracker.getInstance().trackQrShareEdit(0L, source);
            }
        }

        // This reads the EditText inputs, not the fields, so callers must have called fillFields
        // or copied the inputs beforehand. It is skipped if encoding throws.
        saveFieldsToPrefs();
    }

    /**
     * On success this overwrites every contact field. Only the name and email come from the
     * account; job title, company, phone and URL are cleared. It then pushes the values into the
     * inputs before showQrEditor, so the save inside generateQrCode stores them.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        AppLogger.info("Google handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();

            firstName = acct.getGivenName();
            lastName = acct.getFamilyName();
            jobTitle = "";
            company = "";
            email = acct.getEmail();
            phone = "";
            url = "";

            fillFields();
            showQrEditor("Google");

            Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void fillFields() {
        titleInput.setText(qrTitle);
        firstNameInput.setText(firstName);
        lastNameInput.setText(lastName);
        companyInput.setText(company);
        phoneInput.setText(phone);
        emailInput.setText(email);
        positionInput.setText(jobTitle);
        urlInput.setText(url);
    }

    /**
     * Each input is stored under its own key, which matches the keys read back in
     * createContentView and on cancel. The title is stored too, although it is not encoded.
     */
    private void saveFieldsToPrefs() {
        savePref(titleInput, "prefQrTitle");
        savePref(firstNameInput, "prefQrFirstName");
        savePref(lastNameInput, "prefQrLastName");
        savePref(positionInput, "prefQrPosition");
        savePref(companyInput, "prefQrCompany");
        savePref(phoneInput, "prefQrPhone");
        savePref(urlInput, "prefQrUrl");
        savePref(emailInput, "prefQrEmail");
    }

    /**
     * hasName returns true only when both names are blank. So the code is regenerated, and the
     * inputs saved, only if at least one name is present; with both blank the previous bitmap
     * stays. Any encoding failure is turned into a toast instead of propagating. The editor table
     * is then hidden and the code view restored, the reverse of the qr_code click.
     */
    private void updateQrView(boolean tracking, String source) {
        if (!hasName()) {
            try {
                generateQrCode(tracking, source);
            } catch (Exception e) {
                Toast.makeText(SymeVexCFApp.getInstance().getApplicationContext(), R.string.qr_code_exception, Toast.LENGTH_LONG).show();
            }
        }
        qrCodeTable.setVisibility(View.GONE);
        qrCodeInfoView.setVisibility(View.VISIBLE);
        qrCodeButton.setVisibility(View.VISIBLE);

        if (facebookLoginButton != null) {
            facebookLoginButton.setVisibility(View.VISIBLE);
        }
        if (googleSignInButton != null) {
            googleSignInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPreloadSuccess() throws JSONException {
        // Both objects must be present. If the user cancelled, loadInBackground leaves them null
        // and nothing is applied.
        if (profileJson != null && emailJson != null) {
            applyLinkedInProfile(getActivity(), profileJson, emailJson);
            profileJson = null;
            emailJson = null;
        }
    }

    @Override
    protected void loadInBackground() throws IOException, JSONException, InterruptedException, ExecutionException {
        // Only the "code" parameter leads to a token exchange. Two signed GETs follow with the
        // same access token: first the profile, then the email. A missing code is accepted
        // silently only for the two user-cancel error values; any other callback throws.
        if (callbackUrl != null && callbackUrl.startsWith("")) {
            // LinkedIn logged in
            String code = Uri.parse(callbackUrl).getQueryParameter("code");
            if (code != null) {
                OAuth20Service linkedInService = createLinkedInService();
                OAuth2AccessToken accessToken = linkedInService.getAccessToken(code);

                OAuthRequest request = new OAuthRequest(Verb.GET, linkedInProfileUrl);
                linkedInService.signRequest(accessToken, request);
                String body = linkedInService.execute(request).getBody();
                profileJson = new JSONObject(body);

                //Also request the current user email
                request = new OAuthRequest(Verb.GET, linkedInEmailUrl);
                linkedInService.signRequest(accessToken, request);
                body = linkedInService.execute(request).getBody();
                emailJson = new JSONObject(body);
            } else {
                String error = Uri.parse(callbackUrl).getQueryParameter("error");
                if (error != null && (error.equals("user_cancelled_authorize") || error.equals("user_cancelled_login"))) {
                    // user canceld, do nothing
                } else {
                    throw new RuntimeException("No code given: " + callbackUrl);
                }
            }
        }
    }

    /**
     * Builds the LinkedIn OAuth 2 service with the profile and email scopes joined by a space, as
     * the two requests in loadInBackground need.
     */
    OAuth20Service createLinkedInService() {
        return new ServiceBuilder("").apiSecret(
                "").callback("")
                .defaultScope(TextUtils.join(" ", new String[] { "r_liteprofile", "r_emailaddress" })).build(LinkedInApi20.instance());
    }

    /**
     * rootView must already be inflated. The qr_code button itself is bound separately in
     * createContentView.
     */
    protected void bindViews() {
        qrCodeTable = (RelativeLayout) rootView.findViewById(R.id.qr_code_table);
        titleInput = (EditText) rootView.findViewById(R.id.qr_code_title);
        firstNameInput = (EditText) rootView.findViewById(R.id.qr_code_first_name);
        lastNameInput = (EditText) rootView.findViewById(R.id.qr_code_last_name);
        companyInput = (EditText) rootView.findViewById(R.id.qr_code_company);
        positionInput = (EditText) rootView.findViewById(R.id.qr_code_position);
        urlInput = (EditText) rootView.findViewById(R.id.qr_code_url);
        phoneInput = (EditText) rootView.findViewById(R.id.qr_code_phone);
        emailInput = (EditText) rootView.findViewById(R.id.qr_code_email);
        qrContentsView = (TextView) rootView.findViewById(R.id.qr_contents);
        qrCodeInfoView = (TextView) rootView.findViewById(R.id.qr_code_info);

        headlineInput = (EditText) rootView.findViewById(R.id.headline);

        Button qrCodeSaveButton = (Button) rootView.findViewById(R.id.qr_code_save);
        Button qrCodeCancelButton = (Button) rootView.findViewById(R.id.qr_code_cancel);
        qrCodeSaveButton.setOnClickListener(this);
        qrCodeCancelButton.setOnClickListener(this);
    }

    void applyLinkedInProfile(Context context, JSONObject profileJson, JSONObject emailJson) throws JSONException {
        firstName = profileJson.getString("localizedFirstName");
        lastName = profileJson.getString("localizedLastName");
        email = "";
        JSONArray elements = emailJson.optJSONArray("elements");
        if (elements!= null && elements.length() > 0) {
            JSONObject jsonObject = elements.optJSONObject(0);
            if (jsonObject!=null) {
                JSONObject handle = jsonObject.optJSONObject("handle~");
                if (handle != null) {
                    email = handle.optString("emailAddress", "");
                }
            }
        }
        phone = "";
        url = "";
        fillFields();
        showQrEditor("LinkedIn");
        Toast.makeText(context, R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is treated as the Google sign-in result, and the API client is
        // disconnected after handling. Every other code goes to the Facebook callback manager when
        // one is set.
        if (requestCode == 100) {
            handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
            googleApiClient.disconnect();
        } else {
            if (activityResultHandler != null) {
                activityResultHandler.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void buildMenu(Menu menu) {

    }

    @Override
    public void onClick(View v) {
        // The qr_code click opens the editor: it shows the input table and hides the code, the
        // info text and both sign-in buttons.
        if (v.getId() == R.id.qr_code) {
            qrCodeTable.setVisibility(View.VISIBLE);
            qrCodeButton.setVisibility(View.GONE);
            qrCodeInfoView.setVisibility(View.GONE);
            if (facebookLoginButton != null) {
                facebookLoginButton.setVisibility(View.GONE);
            }
            if (googleSignInButton != null) {
                googleSignInButton.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.qr_code_save) {
            // Save copies every input into the fields and regenerates with tracking on and a null
            // source.
            qrTitle = titleInput.getText().toString();
            firstName = firstNameInput.getText().toString();
            lastName = lastNameInput.getText().toString();
            jobTitle = positionInput.getText().toString();
            company = companyInput.getText().toString();
            email = emailInput.getText().toString();
            phone = phoneInput.getText().toString();
            url = urlInput.getText().toString();
            showQrEditor(null);
        } else if (v.getId() == R.id.qr_code_cancel) {
            // Cancel discards edits by reloading the last saved values into fields and inputs,
            // then regenerates without tracking.
            qrTitle = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrTitle", "");
            firstName = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrFirstName", "");
            lastName = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrLastName", "");
            jobTitle = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrPosition", "");
            company = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrCompany", "");
            email = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrEmail", "");
            phone = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrPhone", "");
            url = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrUrl", "");
            fillFields();
            hideQrEditor();
        } else if (v.getId() == R.id.qr_scan_button_holder) {
            // Only permission is requested here; the follow-up happens in onPermissionGranted.
            PermissionHelper.requestCameraPermission(this, -1);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws WriterException {
        // The order matters. addScanButton and bindViews need rootView. fillFields needs the
        // inputs bound. generateQrCode needs qrCodeButton and qrContentsView, so all binding
        // precedes the first encode.
        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        addScanButton(inflater);
        bindViews();
        qrCodeButton = (Button) rootView.findViewById(R.id.qr_code);
        qrCodeButton.setOnClickListener(this);

        qrTitle = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrTitle", "");
        firstName = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrFirstName", "");
        lastName = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrLastName", "");
        jobTitle = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrPosition", "");
        company = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrCompany", "");
        email = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrEmail", "");
        phone = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrPhone", "");
        url = SymeVexCFApp.getInstance().getStringPrefsDefault("prefQrUrl", "");

        fillFields();

        if (!hasName()) { // If user has set name from previous information
            // The first render is not tracked, but it still saves the inputs, which at this point
            // equal the stored preferences.
            generateQrCode(false, null);
        }

        callbackUrl = uri.getQueryParameter("url");
        return rootView;
    }

    private boolean hasName() {
        // True only when both first and last name are blank (for example "" and "  "). False as
        // soon as either has text.
        return StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName);
    }

    private void savePref(EditText inputView, String key) {
        String str = inputView.getText().toString();
        SymeVexCFApp.getInstance().putStringPref(key, str);
    }

    private void hideQrEditor() {
        updateQrView(false, null);
    }

    private void showQrEditor(String source) {
        updateQrView(true, source);
    }

    @Override
    public int getLayoutId() {
        return -1;
    }

    @Override
    protected boolean isReady() {
        // Background loading is considered ready only when the uri carried a url parameter.
        return callbackUrl != null;
    }

    @Override
    protected void onPreloadFailed(Exception e) {
        // Any failure in the LinkedIn exchange, including the "No code given" exception, surfaces
        // only as this toast.
        Toast.makeText(getActivity(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Once camera permission is granted, navigation goes to the favorites uri instead of
        // opening a scanner here.
        listener.openUri(UriUtils.favoritesUri());
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }
}
