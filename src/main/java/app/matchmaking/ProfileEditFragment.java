/*
 * Lets the user edit, save or delete their matchmaking profile. createContentView fills the form
 * from the cached current user and wires the handlers. Saving validates the fields, builds a VCard
 * from the form, merges the picture into the cached UserProfile, caches that profile and then
 * uploads the VCard through MatchmakingUtils.updateUserProfile, whose callback picks the dialog or
 * navigation that follows. The picture state lives in pictureUri (a newly picked image) and
 * pictureRemoved (the stored image was cleared); onPhotoClicked, buildVCard, saveProfile and
 * hasUnsavedChanges all read these two fields. Deleting goes through UserApi.deleteUser, whose
 * callback re-enters showDeleteDevicesDialog with each new result, and both the back key and the
 * save button consult hasUnsavedChanges before leaving.
 */
package app.matchmaking;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import app.settings.AppLogger;
import app.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.HandshakeFragment;
import app.ui2.KeyDownListener;

import app.model4.UserProfile;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.MatchmakingUtils;
import app.util.PermissionHelper;
import app.util.UriUtils;

import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;

import network.ResultCallback;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;

/**
 * The form views it reads (titleInput, firstNameInput, emailInput, headlineInput and others), plus
 * rootView, listener, title and uri, are not declared here and come from HandshakeFragment;
 * KeyDownListener routes key presses to onKeyDown so the back key can be intercepted.
 */
public class ProfileEditFragment extends HandshakeFragment implements KeyDownListener {

    public ProfileEditFragment() {
    }

    /**
     * Content URI of a picture picked but not yet saved; it is null when nothing was picked, after
     * a failed load, or after the user confirmed removal.
     */
    private Uri pictureUri;
    /**
     * Set once the user confirms removing the picture; saveProfile then clears the cached picture
     * and hasUnsavedChanges reports a change. Only onPermissionGranted resets it to false, after a
     * successful reload; a successful pick in onActivityResult leaves it as it is.
     */
    private boolean pictureRemoved;

    /**
     * Taken from the fragment uri's "loginType" query parameter, with "manual" when that is empty,
     * and reported to analytics after the first successful save of a new profile.
     */
    private String loginType;


    /**
     * OK calls UserApi.deleteUser with the flags false, true; the callback's device count and
     * deleteAll flag go to showDeleteDevicesDialog, which may start further deletes. Cancel does
     * nothing.
     */
    private void confirmDeleteProfile(final UserProfile data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(R.string.delete_matchmaking_profile_message);
        builder.setPositiveButton(R.string.ok_text, (dialog, which) -> UserApi.deleteUser(ProfileEditFragment.this.getContext(),
                data.getId(), false, true,
                (deletedDeviceCount, deleteAll) -> ProfileEditFragment.this.showDeleteDevicesDialog(deletedDeviceCount, deleteAll)));
        builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> {
            // nothing
        });
        builder.create().show();
    }

    /**
     * Every value is read through getEditTextText, so a missing view yields "" rather than null.
     * Optional fields are added only when non-empty, while given name, family name and email are
     * always set, even when empty, because validation happens earlier in saveProfile.
     */
    private VCard buildVCard() {
        VCard vcard = new VCard();

        // Set the user names;
        StructuredName structuredName = new StructuredName();
        structuredName.getParameters().setCharset("UTF-8");
        if (!TextUtils.isEmpty(getEditTextText(titleInput))) {
            structuredName.getPrefixes().add(getEditTextText(titleInput));
        }
        structuredName.setGiven(getEditTextText(firstNameInput));
        structuredName.setFamily(getEditTextText(lastNameInput));
        vcard.setStructuredName(structuredName);

        // this is the "Display name of the VCard:
        String strName = (getEditTextText(titleInput) + " " + getEditTextText(firstNameInput) + " " + getEditTextText(lastNameInput)).trim();
        // The display name joins title, first and last name with single spaces and trims only the
        // ends; for example "", "Ada", "Lovelace" gives " Ada Lovelace", trimmed to "Ada
        // Lovelace", while "Dr", "", "Smith" keeps an inner double space: "Dr  Smith".
        FormattedName formattedName = new FormattedName(strName);
        formattedName.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(formattedName);

        // Add company and position
        if (!TextUtils.isEmpty(getEditTextText(companyInput))) {
            vcard.setOrganization(getEditTextText(companyInput));
        }
        if (!TextUtils.isEmpty(getEditTextText(positionInput))) {
            vcard.addTitle(getEditTextText(positionInput));
        }

        // add website address
        if (!TextUtils.isEmpty(getEditTextText(urlInput))) {
            vcard.addUrl(getEditTextText(urlInput));
        }

        // add social profiles
        if (!TextUtils.isEmpty(getEditTextText(linkedInField))) {
            // Each network becomes its own X-SOCIALPROFILE extended property, told apart only by
            // its TYPE parameter, so a card can carry from zero to four of them.
            vcard.addExtendedProperty("X-SOCIALPROFILE", getEditTextText(linkedInField)).setParameter("TYPE", "linkedin");
        }
        if (!TextUtils.isEmpty(getEditTextText(twitterField))) {
            vcard.addExtendedProperty("X-SOCIALPROFILE", getEditTextText(twitterField)).setParameter("TYPE", "twitter");
        }
        if (!TextUtils.isEmpty(getEditTextText(instagramField))) {
            vcard.addExtendedProperty("X-SOCIALPROFILE", getEditTextText(instagramField)).setParameter("TYPE", "instagram");
        }
        if (!TextUtils.isEmpty(getEditTextText(facebookField))) {
            vcard.addExtendedProperty("X-SOCIALPROFILE", getEditTextText(facebookField)).setParameter("TYPE", "facebook");
        }

        // add phone number.
        if (!TextUtils.isEmpty(getEditTextText(phoneInput))) {
            vcard.addTelephoneNumber(getEditTextText(phoneInput));
        }

        // Add email address
        vcard.addEmail(getEditTextText(emailInput));

        // Add headline
        if (!TextUtils.isEmpty(getEditTextText(headlineInput))) {
            vcard.addNote(getEditTextText(headlineInput)).getParameters().setCharset("UTF-8");
        }

        // Only a newly picked image is added here, reloaded as a square bitmap and re-encoded as
        // JPEG at quality 100; saveProfile attaches the stored picture instead when this adds
        // none. On an IOException or a null bitmap the card simply has no photo.
        if (pictureUri != null) {
            try {
                final Bitmap bitmap = MatchmakingUtils.loadSquareBitmap(getContext(), pictureUri);
                if (bitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    byte[] pictureData = baos.toByteArray();
                    Photo photo = new Photo(pictureData, ImageType.JPEG);
                    vcard.addPhoto(photo);
                }
            } catch (IOException e) {
                AppLogger.error(e);
            }

        }
        return vcard;
    }

    /**
     * Returns "" for a missing view or missing text, so callers can call trim, equals and
     * TextUtils checks without null guards; each such case is logged.
     */
    private String getEditTextText(EditText pEditText) {
        if (pEditText == null || pEditText.getText() == null || pEditText.getText().toString() == null) {
            AppLogger.info("getEditTextText is null!");
            return "";
        }
        return pEditText.getText().toString();
    }

    private ImageView profileImage;

    /**
     * Works as a toggle. Because && binds tighter than ||, the removal dialog appears when there
     * is a profile whose stored picture is non-empty and not removed, or whenever a picked
     * pictureUri exists; in every other case the picker opens.
     */
    private void onPhotoClicked() {
        if ((profile != null && (!TextUtils.isEmpty(profile.getPicture()) && !pictureRemoved) || pictureUri != null)) {
            confirmRemovePicture();
        } else {
            pickPicture();
        }
    }

    /**
     * True when no cached user exists or it has no id; set only in createContentView. It selects
     * the confirmation dialog, the analytics call and the refresh in uploadVCard's success path.
     */
    private boolean isNewProfile;
    /**
     * Snapshot taken in createContentView; hasUnsavedChanges and saveProfile load the current user
     * again instead of reading this field.
     */
    private UserProfile profile;
    private ImageView videoCheckboxIcon;
    private CheckBox videoCheckbox;
    protected EditText linkedInField;
    protected EditText twitterField;
    protected EditText instagramField;
    protected EditText facebookField;

    /**
     * Checks run in a fixed order: first name, last name, company (only when mandatory), then
     * email. The first failure shows a dialog that focuses the field, and nothing is saved. The
     * data flag skips only the empty-headline warning: save() passes false, and the warning's
     * later button passes true.
     */
    private void saveProfile(boolean data) {
        final String email = getEditTextText(emailInput).trim();

        if (TextUtils.isEmpty(getEditTextText(firstNameInput))) {
            showFieldError(R.string.mm_name_invalid, firstNameInput);
            return;
        }

        if (TextUtils.isEmpty(getEditTextText(lastNameInput))) {
            showFieldError(R.string.mm_name_invalid, lastNameInput);
            return;
        }

        if (AppSettings.isMatchMakingCompanyMandatoryEnabled()
                && TextUtils.isEmpty(getEditTextText(companyInput))) {
            showFieldError(R.string.mm_company_invalid, companyInput);
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            showFieldError(R.string.mm_email_invalid, emailInput);
            return;
        }

        // Writes the trimmed email back to the field, because buildVCard reads emailInput again
        // and would otherwise upload the surrounding spaces.
        emailInput.setText(email);

        // An empty headline only warns rather than blocks; the warning dialog's later button calls
        // back here with true to continue.
        if (!data && TextUtils.isEmpty(getEditTextText(headlineInput))) {
            showFieldWarning(R.string.mm_headline_missing, headlineInput);
            return;
        }


        final VCard vcard = buildVCard();

        UserProfile savedProfile = ApiBase.getCurrentUser(getContext());

        // With no cached user a blank profile is created, which has no picture to clear; for an
        // existing one a confirmed removal drops the stored picture before it is merged below.
        if (savedProfile == null) {
            savedProfile = new UserProfile();
        } else {
            if (pictureRemoved) {
                savedProfile.setPicture(null);
            }
        }

        // A new photo from buildVCard replaces the cached picture as Base64 text. Without one, any
        // remaining cached picture is decoded and attached as JPEG, so an upload with no new pick
        // still carries the stored image, and after a removal neither branch adds a photo.
        if (vcard.getPhotos() != null && vcard.getPhotos().size() > 0) {
            savedProfile.setPicture(Base64.encodeToString(vcard.getPhotos().get(0).getData(), Base64.DEFAULT));
        } else {
            if (savedProfile.getPicture() != null && !savedProfile.getPicture().isEmpty()) {
                byte[] pictureData = Base64.decode(savedProfile.getPicture(), Base64.DEFAULT);
                Photo photo = new Photo(pictureData, ImageType.JPEG);
                vcard.addPhoto(photo);
            }

        }

        // Only headline, picture and (conditionally) the video flag are written to the cached
        // profile here; the other fields travel only in the uploaded VCard.
        savedProfile.setHeadline(getEditTextText(headlineInput));

        if (AppSettings.isNeverEnabled()) {
            savedProfile.videoChatEnabled = videoCheckbox.isChecked();
        }

        // The profile is cached before the upload starts, so the cache holds these edits whatever
        // the network result; a 403 in uploadVCard edits the cache again.
        UserApi.cacheUserProfile(savedProfile);

        uploadVCard(vcard);
    }

    /**
     * Request code 2 must match the check in onActivityResult, or the picked image is ignored.
     */
    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 2);
    }

    /**
     * Delete swaps in the placeholder drawable and updates only the local picture state; nothing
     * is persisted until a save.
     */
    private void confirmRemovePicture() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(R.string.delete_profile_picture);
        builder.setPositiveButton(R.string.delete_text, (dialog, which) -> {
            Glide.with(getContext())
                    .load(ContextCompat.getDrawable(getContext(), R.drawable.person_big))
                    .into(profileImage);

            pictureUri = null;
            pictureRemoved = true;
        });
        builder.setNeutralButton(R.string.cancel_text, (dialog, which) -> {
            // nothing
        });
        builder.create().show();
    }

    /**
     * When devices were deleted and deleteAll is set, the message counts deletedDeviceCount - 1,
     * so 3 shows the plural text for 2. The buttons call deleteUser with (false, false) or (true,
     * false), and each result comes back into this method. Any other result shows a logout or
     * delete message whose OK navigates back.
     */
    private void showDeleteDevicesDialog(int deletedDeviceCount, boolean deleteAll) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (deletedDeviceCount > 0 && deleteAll) {
            builder.setMessage(
                    getResources().getQuantityString(R.plurals.profile_bound_devices, deletedDeviceCount - 1, deletedDeviceCount - 1) + " " +
                            getResources().getString(R.string.profile_delete_completely)
            );
            builder.setPositiveButton(R.string.profile_delete_device, (dialog, which) -> {
                UserApi.deleteUser(ProfileEditFragment.this.getContext(), profile.getId(),
                        false, false,
                        (deletedDeviceCount1, deleteAll1) -> showDeleteDevicesDialog(deletedDeviceCount1, deleteAll1));
            });
            builder.setNegativeButton(R.string.profile_delete_all, (dialog, which) -> {
                UserApi.deleteUser(ProfileEditFragment.this.getContext(), profile.getId(),
                        true, false,
                        (deletedDeviceCount12, deleteAll12) -> showDeleteDevicesDialog(deletedDeviceCount12, deleteAll12));
            });
            builder.setNeutralButton(R.string.cancel_text, (dialog, which) -> {
                // nothing
            });
        } else {
            if (deletedDeviceCount > 0) {
                builder.setMessage(R.string.profile_logout_succesful);
            } else {
                builder.setMessage(R.string.profile_delete_succesful);
            }
            builder.setPositiveButton(R.string.ok_text, (dialog, which) -> {
                listener.navigateBack();
            });
        }
        Dialog dialog = builder.create();
        // The dialog cannot be dismissed by back or outside taps, so the user must choose one of
        // its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * OK moves focus to the offending field; a null field is tolerated and simply nothing gets
     * focus.
     */
    private void showFieldError(int msgId, final EditText field) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msgId);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setPositiveButton(R.string.ok_text, (dialog, which) -> {
            if (field != null) {
                field.requestFocus();
            }
        });
        builder.create().show();

    }

    /**
     * OK returns to the field so it can be filled. Later saves with the headline check skipped
     * when anything changed; otherwise it just navigates back.
     */
    private void showFieldWarning(int messageId, final EditText field) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(messageId);
        builder.setTitle(R.string.mm_matchmaking);
        builder.setPositiveButton(R.string.ok_text, (dialog, which) -> {
            if (field != null) {
                field.requestFocus();
            }
        });
        builder.setNeutralButton(R.string.later_text, (dialog, which) -> {
            if (hasUnsavedChanges()) {
                saveProfile(true);
            } else {
                listener.navigateBack();
            }
        });
        builder.create().show();
    }

    /**
     * Save runs save(), which passes false, so an empty headline brings the warning up again;
     * Cancel leaves and discards the edits.
     */
    private void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.mm_save_changes);

        builder.setPositiveButton(R.string.save_text, (dialog, which) -> onSaveConfirmed(dialog, which));
        builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> onCancelConfirmed(dialog, which));
        builder.create().show();
    }

    /**
     * Compares the form with a freshly loaded current user. No user, or a user without an id,
     * always counts as changed, so a new profile is always treated as unsaved. The chained ||
     * stops at the first difference.
     */
    private boolean hasUnsavedChanges() {

        final UserProfile profile = ApiBase.getCurrentUser(getContext());
        if (profile == null || TextUtils.isEmpty(profile.getId())) {
            return true;
        }

        boolean changed = isFieldChanged(headlineInput, profile.getHeadline());
        changed = changed || isFieldChanged(titleInput, profile.getAcademicTitle());
        changed = changed || isFieldChanged(firstNameInput, profile.getFirstName());
        changed = changed || isFieldChanged(lastNameInput, profile.getLastName());
        changed = changed || isFieldChanged(positionInput, profile.getPosition());
        changed = changed || isFieldChanged(companyInput, profile.getCompany());
        changed = changed || isFieldChanged(phoneInput, profile.getPhone());
        changed = changed || isFieldChanged(emailInput, profile.getEmail());
        changed = changed || isFieldChanged(urlInput, profile.getWeb());
        changed = changed || isFieldChanged(linkedInField, profile.getLinkedin());
        changed = changed || isFieldChanged(twitterField, profile.getTwitter());
        changed = changed || isFieldChanged(instagramField, profile.getInstagram());
        changed = changed || isFieldChanged(facebookField, profile.getFacebook());

        // A stored video flag of null counts as a change whatever the checkbox shows; otherwise
        // the checkbox is compared with the stored Boolean.
        if (AppSettings.isNeverEnabled()) {
            changed = changed || (profile.videoChatEnabled == null ||
                    profile.videoChatEnabled != videoCheckbox.isChecked());
        }

        // The stored picture is Base64 text while photoUri is a URI string, so when both exist
        // they never compare equal; any picked image, like a confirmed removal, therefore counts
        // as a change.
        String photoData = profile.getPicture();
        String photoUri = pictureUri != null ? pictureUri.toString() : null;
        changed = changed || (pictureRemoved ||
                (photoData != null && photoUri != null && !photoData.equals(photoUri)) ||
                (photoData == null && photoUri != null));

        return changed;
    }

    /**
     * A null view never counts as changed. A null stored value counts as changed even against an
     * empty field, since "".equals(null) is false; for example, a stored phone of null with an
     * empty phone field returns true.
     */
    private boolean isFieldChanged(EditText field, String currentData) {
        return field != null && !getEditTextText(field).equals(currentData);
    }

    /**
     * When AppSettings.isNeverEnabled() is true and the snapshot's video flag is null, the
     * question appears on every resume. Yes or No only sets the checkbox, which is saved later;
     * the neutral button opens the privacy URI through the listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppSettings.isNeverEnabled()) {

            if (profile != null && profile.videoChatEnabled == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.mm_enable_video_request);
                builder.setPositiveButton(R.string.yes_text, (dialog, which) -> videoCheckbox.setChecked(true));
                builder.setNegativeButton(R.string.no_text, (dialog, which) -> videoCheckbox.setChecked(false));
                builder.setNeutralButton(R.string.mm_enable_video_data_protection_notice, (dialogInterface, i) -> {
                    listener.openUri(UriUtils.privacyUri());
                });
                builder.create().show();
            }
        }
    }

    /**
     * Appends a superscript asterisk to the hint by parsing it as HTML; a missing layout is
     * skipped, and calling this twice on one layout adds two asterisks.
     */
    protected void markFieldRequired(int layoutId) {

        final TextInputLayout layout = rootView.findViewById(layoutId);


        if (layout != null) {
            layout.setHint(Html.fromHtml(layout.getHint() + "<sup>*</sup>"));
        }
    }

    /**
     * For permission id 8 the kept pictureUri is loaded again. Success shows it and clears
     * pictureRemoved; a null bitmap drops the URI and shows a toast. Other ids are ignored.
     */
    @Override
    public void onPermissionGranted(int permissionId) {
        switch (permissionId) {
            case 8:
                if (pictureUri != null) {
                    try {
                        final Bitmap bitmap = MatchmakingUtils.loadSquareBitmap(getContext(), pictureUri);
                        if (bitmap != null) {
                            profileImage.setImageBitmap(bitmap);
                            pictureRemoved = false;
                        } else {
                            AppLogger.info("Error loading image with URI: " + pictureUri);
                            pictureUri = null;
                            Toast.makeText(this.getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                        }
                        AppLogger.error("image read - delete this log after confirmation that work-around is working");
                    } catch (IOException e) {
                        AppLogger.error(e);
                    }
                }
                break;
        }
    }

    /**
     * Handles only RESULT_OK for request code 2. pictureUri is assigned before loading so every
     * catch path can log it.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {

                pictureUri = data.getData();

                try {
                    final Bitmap bitmap = MatchmakingUtils.loadSquareBitmap(getContext(), pictureUri);
                    if (bitmap != null) {
                        profileImage.setImageBitmap(bitmap);
                    } else {
                        AppLogger.info("Error loading image with URI: " + pictureUri);
                        pictureUri = null;
                        Toast.makeText(this.getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                    }
                } catch (SecurityException ex) {
                    AppLogger.info("could not open bitmap at " + pictureUri);
                    AppLogger.info("data: " + data.toString());
                    AppLogger.info("caught exception:");
                    AppLogger.error(ex);
                    if (this.getContext() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                        builder.setTitle(R.string.error_text);
                        builder.setMessage(R.string.mm_error_security_exception);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    }
                    pictureUri = null;
                } catch (FileNotFoundException iex) {
                    // A "Permission denied" message keeps pictureUri and asks for read storage
                    // permission, so the load can be retried later; every other read failure logs
                    // and drops the URI.
                    if (iex.getMessage() != null && iex.getMessage().contains("Permission denied")) {
                        PermissionHelper.requestReadStorage(this, R.string.permission_desc_read_image);
                    } else {
                        AppLogger.info("could not open bitmap at " + pictureUri);
                        AppLogger.info("catched excepction:");
                        AppLogger.error(iex);
                        pictureUri = null;
                    }
                } catch (IOException ex) {
                    AppLogger.info("could not open bitmap at " + pictureUri);
                    AppLogger.info("catched excepction:");
                    AppLogger.error(ex);
                    pictureUri = null;
                }
            }
        }
    }

    /**
     * Save proceeds when anything changed or the headline is empty, so an empty headline still
     * leads to the warning; otherwise it just navigates back. The keyboard is hidden in either
     * case. Cancel leaves without asking.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.qr_code_save) {
            if (hasUnsavedChanges() || TextUtils.isEmpty(getEditTextText(headlineInput))) {
                save();
            } else {
                listener.navigateBack();
            }

            hideKeyboard();

        } else if (v.getId() == R.id.qr_code_cancel) {
            hideKeyboard();
            listener.navigateBack();
        }
    }

    /**
     * bindViews must run right after inflating, because the inherited inputs it sets are used
     * throughout this method. The form is filled only after the views are found, and loginType is
     * read last from the inherited uri.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        bindViews();

        linkedInField = (EditText) rootView.findViewById(R.id.qr_code_linkedin);
        twitterField = (EditText) rootView.findViewById(R.id.qr_code_twitter);
        instagramField = (EditText) rootView.findViewById(R.id.qr_code_instagram);
        facebookField = (EditText) rootView.findViewById(R.id.qr_code_facebook);
        videoCheckboxIcon = (ImageView) rootView.findViewById(R.id.mm_video_checkbox_icon);
        videoCheckbox = (CheckBox) rootView.findViewById(R.id.mm_video_checkbox);

        // Both video views are shown only when AppSettings.isNeverEnabled() is true, the same flag
        // that guards saving and comparing the video choice.
        videoCheckboxIcon.setVisibility(AppSettings.isNeverEnabled() ? View.VISIBLE : View.GONE);
        videoCheckbox.setVisibility(AppSettings.isNeverEnabled() ? View.VISIBLE : View.GONE);

        this.title = this.getString(R.string.mm_edit_profile);

        rootView.findViewById(R.id.qr_code_table).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_info).setVisibility(View.GONE);
        rootView.findViewById(R.id.qr_code).setVisibility(View.GONE);

        rootView.findViewById(R.id.headline_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_linkedin_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_linkedin_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_twitter_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_twitter_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_instagram_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_instagram_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_facebook_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_facebook_icon).setVisibility(View.VISIBLE);

        // These markers mirror the checks in saveProfile: first name, last name and email always,
        // company only when it is mandatory.
        markFieldRequired(R.id.qr_code_first_name_layout);
        markFieldRequired(R.id.qr_code_last_name_layout);
        markFieldRequired(R.id.qr_code_email_layout);

        if (AppSettings.isMatchMakingCompanyMandatoryEnabled()) {
            markFieldRequired(R.id.qr_code_company_layout);
        }

        if (AppSettings.isAlwaysEnabled()) {
            // The title field is made visible only when AppSettings.isAlwaysEnabled() returns
            // true; buildVCard reads it either way.
            rootView.findViewById(R.id.qr_code_title_layout).setVisibility(View.VISIBLE);
        }

        profileImage = (ImageView) rootView.findViewById(R.id.profile_picture);
        profileImage.setVisibility(View.VISIBLE);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClicked();
            }
        });

        // the title picker stays inactive while no titles are configured
        final String fieldTitles = "";
        if (titleInput != null && !TextUtils.isEmpty(fieldTitles)) {
            titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.mm_mybookfair_title_select);

                        // Index 0 stands for no title and clears the field; the current text
                        // preselects the matching entry, or -1 when none matches.
                        final CharSequence items[] = new CharSequence[4];
                        items[0] = "-";
                        items[1] = getString(R.string.mm_mybookfair_title_dr);
                        items[2] = getString(R.string.mm_mybookfair_title_prof);
                        items[3] = getString(R.string.mm_mybookfair_title_prof_dr);

                        int title = 0;
                        if (!TextUtils.isEmpty(titleInput.getText())) {
                            title = -1;
                            for (int i = 1; i < items.length; i++) {
                                AppLogger.info("item: -" + items[i].toString() + "-");
                                AppLogger.info("text: -" + titleInput.getText() + "-");

                                if (items[i].toString().equals(titleInput.getText().toString())) {
                                    title = i;
                                    break;
                                }
                            }
                        }

                        builder.setSingleChoiceItems(items, title, (dialog, which) -> {
                            if (which >= 0) {
                                titleInput.setText(which == 0 ? "" : items[which]);
                                dialog.dismiss();
                            }
                        });

                        // Dismissing moves focus to the first name, so the title field does not
                        // regain focus and reopen this dialog.
                        builder.setOnDismissListener(dialog -> firstNameInput.requestFocus());

                        builder.setNegativeButton(R.string.cancel_text, null);
                        builder.create().show();
                    }
                }
            });
        }

        // Kept as the snapshot that onResume and the delete button use; a profile without an id
        // counts as new.
        this.profile = ApiBase.getCurrentUser(this.getContext());

        if (profile == null || TextUtils.isEmpty(profile.getId())) {
            this.isNewProfile = true;
        }

        if (profile != null) {
            titleInput.setText(profile.getAcademicTitle());
            firstNameInput.setText(profile.getFirstName());
            lastNameInput.setText(profile.getLastName());
            positionInput.setText(profile.getPosition());
            companyInput.setText(profile.getCompany());
            phoneInput.setText(profile.getPhone());
            emailInput.setText(profile.getEmail());
            urlInput.setText(profile.getWeb());
            linkedInField.setText(profile.getLinkedin());
            twitterField.setText(profile.getTwitter());
            instagramField.setText(profile.getInstagram());
            facebookField.setText(profile.getFacebook());
            headlineInput.setText(profile.getHeadline());


            // The stored picture is Base64-decoded and handed to Glide as bytes, with the
            // placeholder drawable shown until it loads.
            if (profile.getPicture() != null && !profile.getPicture().isEmpty()) {
                Glide.with(this.getContext())
                        .load(Base64.decode(profile.getPicture(), Base64.DEFAULT))
                        .apply(new RequestOptions().placeholder(R.drawable.person_big))
                        .into(profileImage);
            } else {
                Glide.with(this.getContext())
                        .load(ContextCompat.getDrawable(this.getContext(), R.drawable.person_big))
                        .into(profileImage);
            }

            // Deletion is offered only for a profile that already has a server id.
            if (!TextUtils.isEmpty(profile.getId())) {
                final View deleteButton = rootView.findViewById(R.id.delete_user);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDeleteProfile(profile);
                    }
                });
            }

            // A null video flag shows as unchecked, which onResume then asks about.
            videoCheckbox.setChecked(profile.videoChatEnabled != null ? profile.videoChatEnabled : false);
        }

        // A new profile with an empty headline gets the "matchMakingHeadlineText" value from the
        // UI custom config, or "" when that key is absent.
        if (isNewProfile && TextUtils.isEmpty(getEditTextText(headlineInput))) {
            final String keyword = SymeVexCFApp.getInstance().getUiCustomConfig().getString("matchMakingHeadlineText", "");
            headlineInput.setText(keyword);
        }

        loginType = this.uri.getQueryParameter("loginType");
        if (TextUtils.isEmpty(loginType)) {
            loginType = "manual";
        }


        return rootView;
    }

    /**
     * Acts only while the fragment is added and visible. Back with unsaved changes opens the save
     * dialog and returns true to consume the key; every other case returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isHidden() && isAdded()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (hasUnsavedChanges()) {
                    confirmDiscardChanges();
                    return true;
                } else {
                    AppLogger.info("profile not saved");
                }
            }
        }

        return false;
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        save();
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        listener.navigateBack();
    }

    /**
     * Always validates with the headline warning enabled.
     */
    private void save() {
        saveProfile(false);
    }

    /**
     * onError shows a network error and leaves. A 403 turns off hasVideoChat on the cached user,
     * reports the data as not saved and leaves. Other status codes show the server's text, or a
     * generic network error, and stay on the screen so the user can retry.
     */
    private void uploadVCard(final VCard vcard) {
        MatchmakingUtils.updateUserProfile(this, vcard, new ResultCallback() {
            @Override
            public void onError(Exception e) {
                MatchmakingUtils.showNetworkError(ProfileEditFragment.this.getContext());
                ProfileEditFragment.this.listener.navigateBack();
            }

            @Override
            public void onStatus(int code, String content) {


                if (code == 403) {
                    UserProfile changedProfile = ApiBase.getCurrentUser(SymeVexCFApp.getInstance().getApplicationContext());
                    changedProfile.hasVideoChat = false;
                    UserApi.cacheUserProfile(changedProfile);

                    MatchmakingUtils.showErrorMessage(ProfileEditFragment.this.getContext(), ProfileEditFragment.this.getString(R.string.mm_data_not_saved));
                    ProfileEditFragment.this.listener.navigateBack();
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        MatchmakingUtils.showErrorMessage(ProfileEditFragment.this.getContext(), content);
                    } else {
                        MatchmakingUtils.showNetworkError(ProfileEditFragment.this.getContext());
                    }
                }
            }

            @Override
            public void onSuccess(String responseData) {
                try {
                    // The response must be a JSON object; a JSONException is logged and handed to
                    // onError, which shows the network error and navigates back.
                    JSONObject jObject = new JSONObject(responseData);
                    // A true "reconfirm" flag shows the email reconfirmation dialog, and its
                    // button navigates back.
                    if (jObject.optBoolean("reconfirm")) {
                        MatchmakingUtils.showEmailReconfirmationDialog(ProfileEditFragment.this.getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ProfileEditFragment.this.listener.navigateBack();
                            }
                        });
                    } else {
                        // Only a newly created profile gets the email confirmation dialog, the
                        // login analytics event and a MatchmakingManager refresh; an existing
                        // profile navigates back at once.
                        if (isNewProfile) {
                            MatchmakingUtils.showEmailConfirmationDialog(ProfileEditFragment.this.getContext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ProfileEditFragment.this.listener.navigateBack();
                                }
                            });
                            if (!TextUtils.isEmpty(loginType)) {
                                AnalyticsTracker.getInstance().trackMatchmakingLogin(loginType);
                            }

                            MatchmakingManager.getInstance().refreshAll();
                        } else {
                            ProfileEditFragment.this.listener.navigateBack();
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.error(e);
                    this.onError(e);
                }
            }
        });
    }
}
