/*
 * Gathers static helpers for matchmaking: error and confirmation dialogs, checks of JSON server
 * responses for an "error" object, ezvcard VCard builders for several response shapes, readers for
 * ids, names, an image URL and visiting days in nested data/relationships/included documents, and
 * decoding of a rotated, center-cropped square bitmap from a content URI. Error display funnels
 * into showErrorMessage and showErrorDialog, with showNetworkError and showErrorResource resolving
 * a string resource first. ErrorHandlingCallback combines parsing, error checks and dialogs for
 * network calls. The profile update and OAuth registration methods wrap a request in the
 * fragment's requestDefaultShow and dismissRequest and pass each outcome to the caller's callback.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ExhibitorSync;
import app.matchmaking.MatchmakingManager;
import app.matchmaking2.ApiBase;
import app.matchmaking2.UserApi;
import app.model4.Person;
import app.model4.UserProfile;
import app.settings.AppLogger;
import app.ui2.BaseWebFragment;
import network.ResultCallback;

/**
 * Has no fields of its own; its static methods share state only through app-wide singletons such
 * as SymeVexCFApp, StorageManager, ApiBase and ExhibitorSync.
 */
public class MatchmakingUtils {
    /**
     * A null message means no server text is available, so the generic network error resource is
     * shown instead; that path comes back here with the resolved resource string, which is
     * non-null, so the two methods do not loop.
     */
    public static void showErrorMessage(Context context, String message) {
        if (message == null) {
            showNetworkError(context);
        } else {
            showErrorDialog(context, message, null);
        }
    }

    /**
     * Message resolution order: explicit message, else the string resource looked up by name
     * through SymeVexCFApp, else an empty string. With a null context nothing is shown and only a
     * warning is logged, so callers may pass null here.
     */
    public static void showErrorDialog(Context context, String message, String messageResourceName) {
        if (context != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            if (message == null) {
                if (messageResourceName != null) {
                    message = SymeVexCFApp.getInstance().getStringResourceByName(messageResourceName);
                } else {
                    message = "";
                }
            }
            dlg.setTitle(R.string.mm_matchmaking);
            dlg.setMessage(message);
            // The listener is empty because the dialog closes itself when a button is pressed; it
            // is only needed to give the OK button its label.
            dlg.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dlg.create().show();
        } else {
            AppLogger.warn("trying to show matchmaking error dialog without context");
        }
    }

    /**
     * The context goes straight to the builder, so it must be non-null here; onCl runs when the
     * user taps the finished button, the only button offered.
     */
    public static void showEmailReconfirmationDialog(Context context,
                                                     DialogInterface.OnClickListener onCl) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(R.string.mm_matchmaking);
        dlg.setMessage(R.string.mm_email_reconfirmation);
        dlg.setPositiveButton(R.string.mm_email_confirmation_finished, onCl);
        dlg.create().show();
    }

    /**
     * Same layout as the reconfirmation dialog, differing only in the message resource.
     */
    public static void showEmailConfirmationDialog(Context context,
                                                   DialogInterface.OnClickListener onCl) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(R.string.mm_matchmaking);
        dlg.setMessage(R.string.mm_email_confirmation);
        dlg.setPositiveButton(R.string.mm_email_confirmation_finished, onCl);
        dlg.create().show();
    }

    /**
     * Turns network and server failures into dialogs so callers only handle usable JSON. onSuccess
     * parses the body; a parse failure goes to onError and shows the network error, an "error"
     * object with a positive code goes to onStatus, and anything else reaches listener.onResponse.
     * The context is used for every dialog and must be non-null whenever info is empty, because
     * onStatus calls getString on it.
     */
    public static class ErrorHandlingCallback implements ResultCallback {
        private Context context;
        private JsonResponseListener listener;

        public ErrorHandlingCallback(Context context, JsonResponseListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onStatus(int statusCode, String info) {
            String error = info;
            if (TextUtils.isEmpty(error)) {
                error = context.getString(R.string.mm_http_error_occurred, statusCode);
            }

            showErrorMessage(context, error);
        }

        @Override
        public void onSuccess(String response) {
            try {
                final JSONObject jobj = new JSONObject(response);
                // Only a positive "error.code" counts as a failure, so a body like
                // {"error":{"code":0}} still reaches the listener. With a positive code but no
                // message, optString yields "" and onStatus shows the formatted HTTP text with
                // that code.
                if (hasError(jobj)) {
                    onStatus(getErrorCode(jobj), getErrorMessage(jobj));
                } else {
                    listener.onResponse(jobj);
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is reported as a network error rather than as a
                // server error.
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            showNetworkError(context);
        }
    }

    /**
     * Receives the parsed top-level object of a response that carried no positive error code.
     */
    public interface JsonResponseListener {
        void onResponse(JSONObject jobj);
    }

    public static void showNetworkError(Context context) {
        showErrorResource(context, R.string.mm_network_error_occurred);
    }

    /**
     * The text is resolved through the application context, so a resource id can be turned into
     * text even when the passed context is null; showErrorDialog then decides whether anything is
     * shown.
     */
    public static void showErrorResource(Context context, int messageResId) {
        Context appCtx = SymeVexCFApp.getInstance().getApplicationContext();
        showErrorMessage(context, appCtx.getString(messageResId));
    }

    /**
     * Builds a card from two separate responses: names from meJson's localizedFirstName and
     * localizedLastName, and an address from emailJson's "elements". Missing names become empty
     * strings through optString, so the formatted name can be " Smith" or "Anna ". Only
     * elements[0].handle~.emailAddress is read; if any object on that path is missing no email is
     * added, while a handle without emailAddress adds an empty address.
     */
    public static VCard createVCardFromProfile(JSONObject meJson, JSONObject emailJson) {
        VCard vcard = new VCard();
        StructuredName n = new StructuredName();
        n.setGiven(meJson.optString("localizedFirstName"));
        n.setFamily(meJson.optString("localizedLastName"));
        n.getParameters().setCharset("UTF-8");
        vcard.setStructuredName(n);
        FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
        fn.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(fn);

        JSONArray email = emailJson.optJSONArray("elements");
        if (email != null && email.length() > 0) {
            JSONObject emailObj = email.optJSONObject(0);
            if (emailObj != null) {
                JSONObject handle = emailObj.optJSONObject("handle~");
                if (handle != null) {
                    vcard.addEmail(handle.optString("emailAddress", ""));
                }
            }
        }

        return vcard;
    }

    public static VCard createVCardFromUser(JSONObject jobj) {
        // unwrap optional "data" and "user" envelopes
        JSONObject data = jobj.optJSONObject("data");
        // Example: {"data":{"user":{"prename":"Anna"}}}, {"user":{...}} and a bare user object all
        // leave jobj pointing at the object holding prename. Because data is unwrapped first,
        // "user" is looked up inside data whenever data exists.
        jobj = data != null ? data : jobj;
        final JSONObject user = jobj.optJSONObject("user");
        jobj = user != null ? user : jobj;

        VCard vcard = new VCard();
        StructuredName n = new StructuredName();
        String academicTitle = AppUtils.optStringOrNull(jobj, "academic_title");
        if (!TextUtils.isEmpty(academicTitle)) {
            // Titles gain dots only when the stored language is "de"; other languages and any
            // title outside the three listed values keep the server text, so "Prof Dr" becomes
            // "Prof. Dr." in German but stays "Prof Dr" otherwise.
            if ("de".equals(StorageManager.INSTANCE.getLanguage())) {
                switch (academicTitle) {
                    case "Dr":
                        academicTitle = "Dr.";
                        break;
                    case "Prof":
                        academicTitle = "Prof.";
                        break;
                    case "Prof Dr":
                        academicTitle = "Prof. Dr.";
                        break;
                }
            }
            // The title goes into the structured name's prefixes only; the formatted name built
            // below holds just given and family name.
            n.getPrefixes().add(academicTitle);
        }
        n.setGiven(AppUtils.optStringOrNull(jobj, "prename"));
        n.setFamily(AppUtils.optStringOrNull(jobj, "surname"));
        n.getParameters().setCharset("UTF-8");
        vcard.setStructuredName(n);
        FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
        fn.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(fn);

        // Organization and email are always set, to an empty string when the key is absent,
        // whereas createVCardFromAttributes skips empty values.
        vcard.setOrganization(AppUtils.optStringOrDefault(jobj, "company", ""));
        vcard.addEmail(AppUtils.optStringOrDefault(jobj, "email", ""));
        return vcard;
    }

    /**
     * Reads data.attributes of a single-resource document and adds optional fields only when they
     * are non-empty. A missing data or attributes object throws JSONException, which is caught:
     * the raw JSON is logged and null is returned, so callers must handle a null card.
     */
    public static VCard createVCardFromAttributes(JSONObject jobj) {
        String academicTitle;
        String jsonResult = null;
        try {
            // The text is captured before parsing so the catch block can log the exact input that
            // failed.
            jsonResult = jobj != null ? jobj.toString() : "(null)";
            VCard vcard = new VCard();
            final JSONObject data = jobj.getJSONObject("data");
            jobj = data.getJSONObject("attributes");

            StructuredName n = new StructuredName();
            academicTitle = JsonUtils.optStringOrNull(jobj, "title");
            if (!TextUtils.isEmpty(academicTitle)) {
                n.getPrefixes().add(academicTitle);
            }
            n.setGiven(JsonUtils.optStringOrNull(jobj, "firstName"));
            n.setFamily(JsonUtils.optStringOrNull(jobj, "lastName"));
            n.getParameters().setCharset("UTF-8");
            vcard.setStructuredName(n);
            FormattedName fn = new FormattedName(n.getGiven() + " " + n.getFamily());
            fn.getParameters().setCharset("UTF-8");
            vcard.setFormattedName(fn);

            // jobTitle -> job title
            String jobTitle = JsonUtils.getLocalizedString(jobj, "jobTitle");
            if (!TextUtils.isEmpty(jobTitle)) {
                vcard.addTitle(jobTitle);
            }

            // company -> organization
            String company = JsonUtils.optStringOrNull(jobj, "company");
            if (!TextUtils.isEmpty(company)) {
                vcard.setOrganization(company);
            }

            // mobileNumber -> cell phone
            String mobileNumber = JsonUtils.optStringOrNull(jobj, "mobileNumber");
            // At most one phone number is added: the mobile number typed CELL when present,
            // otherwise the phone number typed WORK.
            if (!TextUtils.isEmpty(mobileNumber)) {
                vcard.addTelephoneNumber(mobileNumber, TelephoneType.CELL);
            } else {
                String phoneNumber = JsonUtils.optStringOrNull(jobj, "phoneNumber");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    vcard.addTelephoneNumber(phoneNumber, TelephoneType.WORK);
                }
            }

            // website -> url
            String website = JsonUtils.optStringOrNull(jobj, "website");
            if (!TextUtils.isEmpty(website)) {
                vcard.addUrl(website);
            }

            // email -> email
            String email = JsonUtils.optStringOrNull(jobj, "email");
            if (!TextUtils.isEmpty(email)) {
                vcard.addEmail(email);
            }

            // description, haves, wants -> note
            String note = "";
            String strDescription = stripHtmlBreaks(JsonUtils.getLocalizedString(jobj, "description"));
            String strWants = stripHtmlBreaks(JsonUtils.getLocalizedString(jobj, "wants"));
            String strHaves = stripHtmlBreaks(JsonUtils.getLocalizedString(jobj, "haves"));
            if (!TextUtils.isEmpty(strDescription)) {
                note += SymeVexCFApp.getInstance().getString(R.string.mm_vmp_description) + " " + strDescription;
            }
            if (!TextUtils.isEmpty(strWants)) {
                if (!TextUtils.isEmpty(note)) {
                    note += "\n";
                }
                note += SymeVexCFApp.getInstance().getString(R.string.mm_vmp_wants) + " " + strWants;
            }
            if (!TextUtils.isEmpty(strHaves)) {
                if (!TextUtils.isEmpty(note)) {
                    note += "\n";
                }
                note += SymeVexCFApp.getInstance().getString(R.string.mm_vmp_haves) + " " + strHaves;
            }
            if (!TextUtils.isEmpty(note)) {
                // No note property is added when all three parts are empty.
                vcard.addNote(note).getParameters().setCharset("UTF-8");
            }

            return vcard;
        } catch (JSONException e) {
            AppLogger.info(jsonResult);
            AppLogger.error(e);
            return null;
        }
    }

    /**
     * Reads only the image bounds and picks a power-of-two inSampleSize, halving while at least
     * one halved side would stay at or above 240 px. Example 1000x800: 500x400 gives 2, 250x200
     * gives 4, then 125x100 has both sides below 240, so the result is 4. If the bounds cannot be
     * read, outWidth and outHeight are -1 and the loop stops at once with 1.
     */
    private static int calculateSampleSize(Context context, Uri srcImageUri) throws FileNotFoundException {
        InputStream is = context.getContentResolver().openInputStream(srcImageUri);

        // halve until the next step would bring both sides below 240px
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, o);

        int w = o.outWidth, h = o.outHeight, sampleSize = 1;

        while (true) {
            if (w / 2 < 240 && h / 2 < 240)
                break;
            w /= 2;
            h /= 2;
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * True when the response has an "error" object whose code is greater than 0; nothing is shown.
     */
    public static boolean hasError(JSONObject jobj) {
        return handleErrorResponse(jobj, false, null);
    }

    /**
     * Shows the error through showErrorMessage's dialog when context is non-null, and returns the
     * same result as hasError.
     */
    public static boolean handleErrorWithToast(JSONObject jobj, Context context) {
        return handleErrorResponse(jobj, true, context);
    }

    /**
     * Checks a server response for an error and optionally displays it.
     *
     * @param jobj server response object
     * @param message whether to show the error to the user
     * @param context context used to show the error
     * @return true if an error was returned from server
     */
    public static boolean handleErrorResponse(JSONObject jobj, boolean message, Context context) {
        // The code alone decides failure: code 0, a missing code, a code that cannot be read as a
        // number, or an "error" value that is not an object all count as no error.
        final int errorCode = getErrorCode(jobj);
        if (errorCode > 0) {
            final String errorMessage = getErrorMessage(jobj);
            if (message &&
                context != null) {
                if (errorMessage != null) {
                    MatchmakingUtils.showErrorMessage(context, errorMessage);
                } else {
                    MatchmakingUtils.showNetworkError(
                            context);
                }
            }
            // The result does not depend on whether a dialog was shown.
            return true;
        }

        return false;
    }

    /**
     * Returns 0 when jobj is null, has no "error" key, "error" is not an object, or the code is
     * missing, so 0 means no error to hasError.
     */
    public static int getErrorCode(JSONObject jobj) {
        if (jobj != null &&
            jobj.has("error")) {
            try {
                final JSONObject error = jobj.getJSONObject("error");
                return error.optInt("code");
            } catch (JSONException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Null only when there is no readable "error" object; when the object exists without a
     * message, optString gives "".
     */
    public static String getErrorMessage(JSONObject jobj) {
        if (jobj != null &&
            jobj.has("error")) {
            try {
                final JSONObject error = jobj.getJSONObject("error");
                return error.optString("message");
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Collects data[].id of data.relationships.<name>; for example name "images" with data
     * [{"type":"image","id":"7"},{"type":"image","id":"9"}] gives ["7","9"]. Returns null, not an
     * empty list, when the relationship is absent or its data array is empty, and also on any
     * JSONException, such as an entry without id or a relationship whose data is not an array.
     */
    public static List<String> getRelationshipIds(JSONObject jobj, String name) {
        String jsonResult = null;
        try {
            jsonResult = jobj != null ? jobj.toString() : "(null)";
            final JSONObject data = jobj.getJSONObject("data");
            final JSONObject relationships = data.getJSONObject("relationships");

            JSONObject imageRelation = relationships.optJSONObject(name);
            if (imageRelation != null) {
                final JSONArray imageRelationData = imageRelation.getJSONArray("data");
                if (imageRelationData != null &&
                    imageRelationData.length() > 0) {
                    final List<String> imageIds = new ArrayList<>();
                    for (int i = 0; i < imageRelationData.length(); i++) {
                        final JSONObject imageData = imageRelationData.getJSONObject(i);
                        final String id = imageData.getString("id");
                        imageIds.add(id);
                    }

                    return imageIds;
                }
            }
        } catch (JSONException e) {
            AppLogger.info(jsonResult);
            AppLogger.error(e);
        }

        return null;
    }

    /**
     * Returns relationship names, not ids: a name is added once for each entry in its data array
     * whose type is "category". Example:
     * {"sector":{"data":[{"type":"category","id":"1"},{"type":"category","id":"2"}]},"images":{"data":[{"type":"image","id":"3"}]}}
     * gives ["sector","sector"]. An empty list means no match; null means a JSONException, which
     * any relationship whose data is not an array, or any entry without type, triggers.
     */
    public static List<String> getCategoryRelationshipIds(JSONObject jobj) {
        String jsonResult = null;
        try {
            jsonResult = jobj != null ? jobj.toString() : "(null)";
            final List<String> categoryIds = new ArrayList<>();
            final JSONObject data = jobj.getJSONObject("data");
            final JSONObject relationships = data.getJSONObject("relationships");

            final JSONArray names = relationships.names();
            // names() returns null for an object with no keys, which the loop condition covers.
            for (int i = 0; names != null && i < names.length(); i++) {
                final Object name = names.get(i);
                if (name instanceof String) {
                    final String category = (String) name;
                    final JSONObject relationship = relationships.optJSONObject(category);
                    if (relationship != null) {
                        final JSONArray relationshipData = relationship.getJSONArray("data");
                        if (relationshipData != null &&
                            relationshipData.length() > 0) {
                            final List<String> ids = new ArrayList<>();
                            for (int j = 0; j < relationshipData.length(); j++) {
                                final JSONObject jsonObject = relationshipData.getJSONObject(j);
                                final String type = jsonObject.getString("type");
                                if (type != null &&
                                    "category".equals(type)) {
                                    categoryIds.add(category);
                                }
                            }
                        }
                    }
                }
            }

            return categoryIds;
        } catch (JSONException e) {
            AppLogger.info(jsonResult);
            AppLogger.error(e);
        }

        return null;
    }

    /**
     * Follows data.relationships.images.data[0] to its included image resource, then each of its
     * imageFiles to the included file and that file's first imageCategory, and picks one file by
     * the category's height range. The chosen file's url attribute is appended to a base URL. Null
     * is returned when there are no images or files, and on any JSONException along the chain,
     * such as a missing relationship, category or height attribute.
     */
    public static String getImageUrl(JSONObject jobj) {
        String jsonResult = null;
        try {
            jsonResult = jobj != null ? jobj.toString() : "(null)";
            final JSONObject data = jobj.getJSONObject("data");
            final JSONObject relationships = data.getJSONObject("relationships");
            final JSONObject images = relationships.optJSONObject("images");
            if (images != null) {
                final JSONArray imageData = images.getJSONArray("data");
                if (imageData != null &&
                    imageData.length() > 0) {
                    final JSONObject imageObject = imageData.getJSONObject(0);
                    final String type = imageObject.getString("type");
                    final String id = imageObject.getString("id");
                    if (!TextUtils.isEmpty(type) &&
                        !TextUtils.isEmpty(id)) {
                        final JSONObject included = JsonUtils.findIncluded(jobj, type, id);
                        final JSONObject imageRelationships = included.getJSONObject("relationships");
                        final JSONObject imageFilesData = imageRelationships.getJSONObject("imageFiles");
                        final JSONArray imageFiles = imageFilesData.getJSONArray("data");
                        if (imageFiles != null &&
                            imageFiles.length() > 0) {
                            // Categories whose minimumImageHeight is at most this value are
                            // preferred, the larger minimum the better.
                            final int minOptimalHeight = 300;

                            JSONObject defaultFile = null;
                            int minHeight = 0;
                            int maxHeight = 0;
                            for (int i = 0; i < imageFiles.length(); i++) {
                                final JSONObject imageFile = imageFiles.getJSONObject(i);
                                final String fileType = imageFile.getString("type");
                                final String fileId = imageFile.getString("id");
                                if (!TextUtils.isEmpty(fileType) &&
                                    !TextUtils.isEmpty(fileId)) {
                                    final JSONObject imageFileData = JsonUtils.findIncluded(jobj, fileType, fileId);

                                    final JSONObject fileRelationships = imageFileData.getJSONObject("relationships");
                                    final JSONObject imageCategoryData = fileRelationships.getJSONObject("imageCategory");
                                    final JSONArray imageCategories = imageCategoryData.getJSONArray("data");
                                    // only the first category is used
                                    final JSONObject imageCategory = imageCategories.getJSONObject(0);
                                    // find category details
                                    final String categoryType = imageCategory.getString("type");
                                    final String categoryId = imageCategory.getString("id");
                                    final JSONObject imageCategoryObject = JsonUtils.findIncluded(jobj, categoryType, categoryId);
                                    final JSONObject imageCategoryAttributes = imageCategoryObject.getJSONObject("attributes");
                                    final int minimumImageHeight = imageCategoryAttributes.getInt("minimumImageHeight");
                                    final int maximumImageHeight = imageCategoryAttributes.getInt("maximumImageHeight");

                                    // Files are checked in order: the first always becomes the
                                    // pick; a later one replaces it if its minimum is above the
                                    // current minimum yet at most 300, or if the current minimum
                                    // already exceeds 300 and the new maximum is smaller. Example
                                    // (min,max): (100,200) is picked, (250,500) replaces it since
                                    // 250>100 and 250<=300, and (400,800) is skipped since 400>300
                                    // and 800 is not below 500. Another: (400,800) then (350,600)
                                    // replaces it, as 400>300 and 600<800.
                                    if (defaultFile == null ||
                                        (minimumImageHeight > minHeight &&
                                            minimumImageHeight <= minOptimalHeight) ||
                                        (maximumImageHeight < maxHeight &&
                                            minHeight > minOptimalHeight)) {
                                        defaultFile = imageFileData;
                                        minHeight = minimumImageHeight;
                                        maxHeight = maximumImageHeight;
                                    }
                                }
                            }

                            if (defaultFile != null) {
                                final JSONObject attributes = defaultFile.getJSONObject("attributes");
                                // file URLs are relative to a base URL
                                // taken from the meta info when present
                                String base = null;
                                // A protocol-relative imageUrl such as "//host/path/" gets
                                // "https:" prepended; an empty or absent value falls back to a
                                // fixed default base. A meta object without a data object makes
                                // getJSONObject throw, so the method then returns null.
                                final JSONObject meta = jobj.optJSONObject("meta");
                                if (meta != null) {
                                    final JSONObject metaData = meta.getJSONObject("data");
                                    base = metaData.optString("imageUrl");
                                    if (!TextUtils.isEmpty(base) && base.startsWith("//")) {
                                        base = "https:" + base;
                                    }
                                }
                                if (TextUtils.isEmpty(base)) {
                                    base = "https://pictures.attention-ngn.com/";
                                }
                                String urlEncoded = attributes.optString("url");
                                if (urlEncoded != null) {
                                    // Base and url are joined as they are, with no slash added
                                    // between them.
                                    return base + urlEncoded;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.info(jsonResult);
            AppLogger.error(e);
        }
        return null;
    }

    /**
     * Returns data.attributes.visitingDays as strings in server order; null when the array is
     * absent or empty, or on a JSONException such as a missing data or attributes object.
     */
    public static List<String> getVisitingDays(JSONObject jobj) {
        String jsonResult = null;
        try {
            jsonResult = jobj != null ? jobj.toString() : "(null)";
            final JSONObject data = jobj.getJSONObject("data");
            final JSONObject attributes = data.getJSONObject("attributes");

            final JSONArray visitingDays = attributes.optJSONArray("visitingDays");
            if (visitingDays != null &&
                visitingDays.length() > 0) {
                final List<String> visitingDaysList = new ArrayList<>();
                for (int i = 0; i < visitingDays.length(); i++) {
                    visitingDaysList.add(visitingDays.getString(i));
                }

                return visitingDaysList;
            }
        } catch (JSONException e) {
            AppLogger.info(jsonResult);
            AppLogger.error(e);
        }

        return null;
    }

    /**
     * Decodes a downsampled image, crops the largest centered square and applies the EXIF rotation
     * in the same createBitmap call. The URI is opened three times: for bounds, for EXIF and for
     * pixels, and FileNotFoundException from any of these opens reaches the caller. Returns null
     * when the pixels cannot be decoded.
     */
    public static Bitmap loadSquareBitmap(Context context, Uri imageUri) throws FileNotFoundException {
        int sampleSize = calculateSampleSize(context, imageUri);

        Matrix rot = readExifRotationMatrix(context, imageUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With the factor from calculateSampleSize, an image of 480 px or more on its longer side
        // decodes to roughly 240 to 479 px on that side.
        options.inSampleSize = sampleSize;
        Bitmap full = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, options);
        if (full != null) {
            // Crop offsets use the decoded, unrotated size; a centered square stays centered after
            // a 90, 180 or 270 degree turn, so cropping before rotating gives the same region.
            // Example portrait 300x400: top offset (400-300)/2 = 50, giving a 300x300 square from
            // rows 50 to 349.
            if (full.getWidth() == full.getHeight()) {
                // already square
                return Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), rot, true);
            } else if (full.getWidth() < full.getHeight()) {
                // portrait
                return Bitmap.createBitmap(full, 0, (full.getHeight() - full.getWidth()) / 2, full.getWidth(), full.getWidth(), rot, true);
            } else {
                // landscape
                return Bitmap.createBitmap(full, (full.getWidth() - full.getHeight()) / 2, 0, full.getHeight(), full.getHeight(), rot, true);
            }
        }

        return null;
    }

    /**
     * Maps only EXIF orientations 90, 180 and 270 to matching rotations; mirrored orientations,
     * normal, a missing tag (default 0) and a stream ExifInterface cannot read all yield the
     * identity matrix. The stream is used only for metadata.
     */
    private static Matrix readExifRotationMatrix(Context context, Uri uri) throws FileNotFoundException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(is);
        } catch (IOException e) {
            AppLogger.error(e);
        }
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270f);
                break;
            default:
        }
        return matrix;
    }

    /**
     * "users" is required: a missing key throws JSONException to the caller.
     */
    public static List<Person> getUsers(JSONObject jobj) throws JSONException {
        return parseAndStoreMatches(jobj.getJSONArray("users"));
    }

    /**
     * "recommendations" is optional: a missing key yields an empty list without calling
     * reconcileBookmarks.
     */
    public static List<Person> getRecommendations(JSONObject jobj) throws JSONException {
        return parseAndStoreMatches(jobj.optJSONArray("recommendations"));
    }

    /**
     * Converts each entry with Person.fromJson in array order, then passes the whole list to
     * ExhibitorSync's reconcileBookmarks before returning it. A null array returns a new empty
     * list early; an entry that is not an object throws JSONException.
     */
    public static List<Person> parseAndStoreMatches(JSONArray matches) throws JSONException {
        List<Person> result = new ArrayList<>();
        if (matches == null) return result;
        for (int i = 0; i < matches.length(); i++) {
            result.add(Person.fromJson(matches.getJSONObject(i)));
        }
        ExhibitorSync.getInstance().reconcileBookmarks(result);

        return result;
    }

    /**
     * Same as updateUserProfileWithFlag with preservePrivate set to false.
     */
    public static void updateUserProfile(BaseWebFragment fragment, final VCard me, final ResultCallback onFinished) {
        updateUserProfileWithFlag(fragment, me, onFinished, false);
    }

    /**
     * Shows the fragment's request indicator, submits the stored profile together with me, and on
     * every outcome calls onFinished first and dismissRequest after. On success the stored profile
     * is read again (a new UserProfile if none exists), filled from me and from the response, and
     * cached before onFinished.onSuccess runs. The request uses the application context, not the
     * fragment's.
     */
    public static void updateUserProfileWithFlag(BaseWebFragment fragment, final VCard me, final ResultCallback onFinished, final boolean preservePrivate) {

        final Context context = SymeVexCFApp.getInstance().getApplicationContext();
        final UserProfile profile = ApiBase.getCurrentUser(context);

        fragment.requestDefaultShow();
        UserApi.submitUserProfile(context, false, profile, new ResultCallback() {
            @Override
            public void onStatus(int statusCode, String info) {
                onFinished.onStatus(statusCode, info);
                fragment.dismissRequest();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    final JSONObject res = new JSONObject(result);
                    // Any "error" key counts as failure here, even with code 0, unlike hasError's
                    // rule of a positive code.
                    if (res.has("error")) {
                        final JSONObject error = res.getJSONObject("error");
                        onFinished.onStatus(error.optInt("code"), error.optString("message"));
                        fragment.dismissRequest();
                        return;
                    }

                    UserProfile saved = ApiBase.getCurrentUser(context);
                    if (saved == null) saved = new UserProfile();

                    saved.readVCard(me);
                    saved.applyResponse(res);

                    UserApi.cacheUserProfile(saved);

                    onFinished.onSuccess(result);
                    fragment.dismissRequest();
                } catch (JSONException e) {
                    AppLogger.error(e);
                    onFinished.onError(e);
                    fragment.dismissRequest();
                }
            }

            @Override
            public void onError(Exception e) {
                onFinished.onError(e);
                fragment.dismissRequest();
            }
        }, me, preservePrivate);
    }

    // Clears the session and notifies the user via Toast
    public static void resetAndNotifyConfirmationLost() {
        // The session is cleared before the toast, and the application context is used, so no
        // caller context is needed.
        ApiBase.clearSession();
        showConfirmationLostToast(SymeVexCFApp.getInstance().getApplicationContext());
    }

    // Shared Toast message for confirmation lost
    public static void showConfirmationLostToast(Context context) {
        Toast.makeText(context, R.string.mm_confirmation_lost, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the OAuth token, email and user id; on success reads the "user" object, loads its
     * photo into the stored profile (a new one if none existed when the call started) and, once
     * that load reports back, caches the profile, refreshes MatchmakingManager and calls
     * finished.onSuccess. Failures go to finished.onStatus or finished.onError. The fragment's
     * request indicator is dismissed on every path.
     */
    public static void registerWithOAuth(BaseWebFragment yourFragment, String token, String email, String userId, ResultCallback finished) {

        AppLogger.info("sendRegisterOAuthRequest");

        final Context context = SymeVexCFApp.getInstance().getApplicationContext();
        // The profile is read before the request, so the photo goes into the profile that existed
        // when registration started.
        final UserProfile profile = ApiBase.getCurrentUser(context);

        yourFragment.requestDefaultShow();
        UserApi.sendOauthRequest(context, token, email, userId, new ResultCallback() {
            @Override
            public void onStatus(int statusCode, String info) {
                AppLogger.info(info);
                finished.onStatus(statusCode, info);
                yourFragment.dismissRequest();
            }

            @Override
            public void onError(Exception e) {
                AppLogger.logNetworkError(MatchmakingUtils.class, e);
                finished.onError(e);
                yourFragment.dismissRequest();
            }

            @Override
            public void onSuccess(String result) {
                AppLogger.info("onFinished " + result);
                try {
                    JSONObject res = new JSONObject(result);
                    // An "error" key returns early; the finally block still dismisses the request
                    // indicator.
                    if (res.has("error")) {
                        final JSONObject error = res.getJSONObject("error");
                        finished.onStatus(error.optInt("code"), error.optString("message"));
                        return;
                    }

                    // A success body without a "user" object throws here and is reported through
                    // finished.onError.
                    JSONObject user = res.getJSONObject("user");

                    final UserProfile finalProfile = profile == null ? new UserProfile() : profile;

                    // finished.onSuccess is called only from loadPhoto's callback, not directly
                    // here, and the finally block dismisses the indicator without waiting for that
                    // callback.
                    finalProfile.loadPhoto(yourFragment.getActivity(), user, () -> {
                        UserApi.cacheUserProfile(finalProfile);

                        MatchmakingManager.getInstance().refreshAll();

                        finished.onSuccess(result);
                    });

                } catch (JSONException e) {
                    AppLogger.error(e);
                    finished.onError(e);
                } finally {
                    yourFragment.dismissRequest();
                }
            }
        });
    }

    /**
     * Removes the three literal forms <br>, <br/> and <br /> with nothing put in their place, so
     * the text on either side is joined directly; other tags and other letter cases are kept, and
     * null is returned unchanged.
     */
    private static String stripHtmlBreaks(String text) {
        return text != null ? text
                .replaceAll("<br>", "")
                .replaceAll("<br/>", "")
                .replaceAll("<br />", "") : text;
    }
}
