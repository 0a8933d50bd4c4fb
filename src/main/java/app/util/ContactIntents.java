/*
 * Builds and launches intents that hand work to other apps: file viewers, the camera, the contacts
 * "new contact" form, the calendar "new event" form, share sheets, and the app's own link and
 * interstitial screens. Feature switches at the top gate these hand-offs by reading the kiosk
 * timeout setting and asking the package manager about the camera. Fragment-based helpers launch
 * through SafeActivityFragment or Fragment.startActivity. Activity-based helpers all end in
 * startOrToast, which drops intents for other apps while external apps are blocked and shows a
 * toast when no app can handle the intent. Contact and calendar builders only return intents, so
 * the caller decides how to start them.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Date;

import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.model3.Company;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.ui2.SafeActivityFragment;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import symevex.person.Person;
import symevex.person.PersonWithImage;

/**
 * Intents to the device's viewers, camera, contacts and calendar apps, and the feature switches
 * that say whether the app may use them.
 */
public final class ContactIntents {

    /** Request code of takePicture; the calling fragment's onActivityResult picks the photo up. */
    public static final int REQUEST_TAKE_PICTURE = 99;
    /** Request code of showInterstitial, answered in the activity's onActivityResult. */
    public static final int REQUEST_INTERSTITIAL = 6;

    /**
     * Only static helpers; never instantiated.
     */
    private ContactIntents() {
    }

    /** A writable calendar of the device, found by findCalendar. */
    public static final class CalendarInfo {
        /**
         * Kept as the string read from the calendars cursor's _ID column, not parsed to a number.
         */
        private final String calendarId;

        CalendarInfo(String calendarId) {
            this.calendarId = calendarId;
        }

        public String getCalendarId() {
            return calendarId;
        }
    }

    // ---- feature switches

    /** In kiosk mode the app must not hand the user over to other apps. */
    public static boolean isExternalAppsBlocked() {
        // Every external hand-off check goes through here, so any change applies at once to maps
        // and to startOrToast.
        return AppSettings.isKioskTimeoutSet();
    }

    /** The maps app is another app, so it is off whenever external apps are blocked. */
    public static boolean isMapsDisabled() {
        return isExternalAppsBlocked();
    }

    public static boolean isCameraSupported(Context context) {
        // FEATURE_CAMERA_ANY counts a front or external camera too, not just a back camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** A camera and a camera app that takes a picture for takePicture. */
    public static boolean isCameraAvailable(Context context) {
        // resolveActivity returns null when no installed app answers ACTION_IMAGE_CAPTURE, so a
        // device with a camera but no camera app reports false here.
        return isCameraSupported(context)
                && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    /** QR and barcode scanning runs in the app (CaptureFragment) and needs only a camera. */
    public static boolean isSupported(Context context) {
        // Unlike isCameraAvailable, no camera app is needed, because the scanning itself happens
        // inside this app.
        return isCameraSupported(context);
    }

    public static boolean hasQrScanner(Context context) {
        // Same answer as isSupported.
        return isSupported(context);
    }

    // ---- documents and media

    /** Opens the file in a viewer app by its type; a missing viewer gives the fragment's own toast. */
    public static void openDocument(SafeActivityFragment fragment, File file) {
        // The extension check ignores case, so "Report.PDF" is sent as application/pdf. Any other
        // name gets a null type, and viewIntent then works the type out from the file.
        String type = file.getName().toLowerCase().endsWith(".pdf") ? "application/pdf" : null;
        fragment.startActivitySafely(viewIntent(fragment.requireContext(), file, type));
    }

    public static void openOfficeDocument(SafeActivityFragment fragment, File file) {
        // A null type makes viewIntent take the type from the file name, which is what Office
        // formats need.
        fragment.startActivitySafely(viewIntent(fragment.requireContext(), file, null));
    }

    public static void openPdf(SafeActivityFragment fragment, File file) {
        fragment.startActivitySafely(viewIntent(fragment.requireContext(), file, "application/pdf"));
    }

    public static void openVideo(SafeActivityFragment fragment, File file) {
        fragment.startActivitySafely(viewIntent(fragment.requireContext(), file, "video/mp4"));
    }

    /** Like openPdf, but a missing viewer throws, so the caller can say what failed. */
    public static void viewPdf(Fragment host, File file) {
        // startActivity throws ActivityNotFoundException here when no viewer exists; the Safe
        // variants above do not.
        host.startActivity(viewIntent(host.requireContext(), file, "application/pdf"));
    }

    public static void viewOffice(Fragment host, File file) {
        host.startActivity(viewIntent(host.requireContext(), file, null));
    }

    public static void viewVideo(Fragment host, File file) {
        host.startActivity(viewIntent(host.requireContext(), file, "video/mp4"));
    }

    /** ACTION_VIEW on the file's provider URI; a null type is taken from the file name (Office types). */
    private static Intent viewIntent(Context context, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type == null) {
            // This branch passes no permission flag to FileIntents, so the read grant is added
            // just below; without it the viewer could not open the provider URI.
            FileIntents.attachFile(intent, context, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Here the read grant travels with the data and type in one call.
            FileIntents.setFileDataAndType(intent, context, type, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /** The camera app writes the photo to file; the result comes back under REQUEST_TAKE_PICTURE. */
    public static void takePicture(Fragment fragment, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app must write the photo into the file and may read it back, hence both write
        // and read grants on the EXTRA_OUTPUT URI.
        FileIntents.putFileExtra(intent, fragment.requireContext(), MediaStore.EXTRA_OUTPUT, file,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Started on the fragment, not its activity, so the result reaches this fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    // ---- contacts

    /** The contacts app's "new contact" form filled with the person's data. */
    public static Intent createContactIntent(Person person) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // RawContacts.CONTENT_TYPE with Insert.ACTION opens the contacts app's editor, which the
        // user must still save.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // putIfSet skips null and empty values, so the form only receives the fields the person
        // actually has.
        putIfSet(intent, ContactsContract.Intents.Insert.NAME, person.getDisplayName());
        putIfSet(intent, ContactsContract.Intents.Insert.COMPANY, person.getCompany());
        putIfSet(intent, ContactsContract.Intents.Insert.JOB_TITLE, person.getPosition());
        putIfSet(intent, ContactsContract.Intents.Insert.EMAIL, person.getEmail());
        putIfSet(intent, ContactsContract.Intents.Insert.PHONE, person.getPhone());
        // The mobile number goes into the second phone slot, next to the main phone.
        putIfSet(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE, person.getMobilePhone());
        putIfSet(intent, ContactsContract.Intents.Insert.POSTAL, person.getFullAddress());
        return intent;
    }

    /** The exhibitor as a new contact (export button of the exhibitor screen). */
    public static Intent createExportIntent(Company company) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // The company title fills both the contact name and the company field, since an exhibitor
        // has no separate person name.
        putIfSet(intent, ContactsContract.Intents.Insert.NAME, company.getTitle());
        putIfSet(intent, ContactsContract.Intents.Insert.COMPANY, company.getTitle());
        putIfSet(intent, ContactsContract.Intents.Insert.EMAIL, company.getEmail());
        putIfSet(intent, ContactsContract.Intents.Insert.PHONE, company.getPhone());
        putIfSet(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE, company.getMobilePhone());
        putIfSet(intent, ContactsContract.Intents.Insert.POSTAL, company.getFullAddress());
        // The web address goes into the notes field.
        putIfSet(intent, ContactsContract.Intents.Insert.NOTES, company.getWeb());
        return intent;
    }

    /** The talk's venue (location and address) as a new contact. */
    public static Intent buildExportIntent(Talk talk) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // An empty location falls back to the title, so the contact is never left without a name
        // when the talk has a title.
        String name = !TextUtils.isEmpty(talk.getLocation()) ? talk.getLocation() : talk.getTitle();
        putIfSet(intent, ContactsContract.Intents.Insert.NAME, name);
        // The trimmed summary text fills the postal field.
        putIfSet(intent, ContactsContract.Intents.Insert.POSTAL, talk.buildSummary().trim());
        return intent;
    }

    /**
     * The first card of a vCard text as a "new contact" form: formatted (or structured) name,
     * organisation, title, first e-mail, first two phone numbers, first address, note.
     */
    public static Intent parseVcard(String vcardText) {
        // Only the first card is read; any further cards in the text are ignored.
        VCard card = Ezvcard.parse(vcardText).first();
        if (card == null) {
            // A text with no card fails here, before any intent is built, so the caller must be
            // ready for IllegalArgumentException.
            throw new IllegalArgumentException("no vCard in text");
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        String name = card.getFormattedName() != null ? card.getFormattedName().getValue() : null;
        // The structured name is used only when the formatted name is missing or empty. For
        // example, given "Anna" and no family name join to "Anna " and trim to "Anna"; if both are
        // missing the result is "", which putIfSet skips.
        if (TextUtils.isEmpty(name) && card.getStructuredName() != null) {
            name = TextUtils.join(" ", new String[]{
                    nonNull(card.getStructuredName().getGiven()), nonNull(card.getStructuredName().getFamily())}).trim();
        }
        putIfSet(intent, ContactsContract.Intents.Insert.NAME, name);
        if (card.getOrganization() != null && !card.getOrganization().getValues().isEmpty()) {
            // Only the first organisation value is used; unit or department values after it are
            // dropped.
            putIfSet(intent, ContactsContract.Intents.Insert.COMPANY, card.getOrganization().getValues().get(0));
        }
        if (!card.getTitles().isEmpty()) {
            putIfSet(intent, ContactsContract.Intents.Insert.JOB_TITLE, card.getTitles().get(0).getValue());
        }
        if (!card.getEmails().isEmpty()) {
            Email email = card.getEmails().get(0);
            putIfSet(intent, ContactsContract.Intents.Insert.EMAIL, email.getValue());
        }
        // A card with one number fills only PHONE; a third or later number is dropped.
        if (card.getTelephoneNumbers().size() > 0) {
            Telephone phone = card.getTelephoneNumbers().get(0);
            // getText gives the number as text.
            putIfSet(intent, ContactsContract.Intents.Insert.PHONE, phone.getText());
        }
        if (card.getTelephoneNumbers().size() > 1) {
            putIfSet(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE, card.getTelephoneNumbers().get(1).getText());
        }
        if (!card.getAddresses().isEmpty()) {
            Address address = card.getAddresses().get(0);
            // Missing parts become empty strings, so the join leaves runs of spaces.
            String postal = TextUtils.join(" ", new String[]{nonNull(address.getStreetAddress()),
                    nonNull(address.getPostalCode()), nonNull(address.getLocality()), nonNull(address.getCountry())});
            // For example, street "Street 1", no postal code, town "Town" and no country join to
            // "Street 1  Town " and become "Street 1 Town". An address with no parts ends up empty
            // and is skipped.
            putIfSet(intent, ContactsContract.Intents.Insert.POSTAL, postal.trim().replaceAll("\\s+", " "));
        }
        if (!card.getNotes().isEmpty()) {
            putIfSet(intent, ContactsContract.Intents.Insert.NOTES, card.getNotes().get(0).getValue());
        }
        return intent;
    }

    /**
     * A favourite person kept as a device contact opens in the contacts app; its id is the contact
     * id, or else the contact's lookup key.
     */
    public static void openPerson(SafeActivityFragment fragment, PersonWithImage person) {
        String id = person.getId();
        // An all-digit id is used as the numeric contact id in a Contacts URI. Anything else, such
        // as a lookup key, is appended to the lookup URI instead.
        Uri uri = !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)
                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id))
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id);
        fragment.startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
    }

    // ---- calendar

    /** A private event (its id is the calendar event id) opens in the calendar app. */
    public static void openPrivateTalk(SafeActivityFragment fragment, PrivateTalk talk) {
        // The event id must be numeric; otherwise Long.parseLong throws NumberFormatException
        // before anything is started.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(talk.getId()));
        fragment.startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** The calendar app's "new event" form in calendar calId, from start to end (ms). */
    public static Intent createCalendarIntent(String title, String description, String location,
                                              long start, long end, long calId) {
        // Unlike calendarEvent, every extra is set even when null, and the form is pinned to
        // calendar calId; start and end are epoch milliseconds.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.CALENDAR_ID, calId);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        return intent;
    }

    /** The calendar app's "new event" form; a null end means an event without duration. */
    public static Intent calendarEvent(String title, String description, String location, Date start,
                                       Date end, boolean allDay) {
        // start must not be null, because its time is read below without a check.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        if (description != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
        // A missing end reuses start. For example, a start at 10:00 with a null end opens the form
        // as 10:00 to 10:00.
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end != null ? end : start).getTime());
        // The all-day flag is always set, so false is sent explicitly rather than left to the
        // calendar app's default.
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        return intent;
    }

    /** The talk as a new calendar event (time, place, subtitle). */
    public static void exportTalk(Activity activity, Talk talk) {
        // A missing start would make calendarEvent fail, so such talks are skipped silently, with
        // no toast.
        if (activity == null || talk == null || talk.getStartDate() == null) {
            return;
        }
        // The adjusted end and the display location are used, not the raw fields, and the subtitle
        // becomes the description.
        Intent intent = calendarEvent(talk.getTitle(), talk.getSubtitle(), talk.getDisplayLocation(),
                talk.getStartDate(), talk.getAdjustedEnd(), talk.isAllDay());
        // Goes through startOrToast, so nothing happens while external apps are blocked.
        startOrToast(activity, intent);
    }

    /**
     * The device's first visible calendar that takes events (owner or contributor access),
     * the primary one first; null without calendar permission or calendar.
     */
    public static CalendarInfo findCalendar(Context context) {
        String[] projection = {CalendarContract.Calendars._ID};
        // Visible calendars only, at contributor access or above, which includes owners; read-only
        // calendars are excluded.
        String selection = CalendarContract.Calendars.VISIBLE + " = 1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
        String[] args = {Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
        // IS_PRIMARY DESC puts the primary calendar first; try-with-resources closes the cursor on
        // every path, including the early return.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                projection, selection, args, CalendarContract.Calendars.IS_PRIMARY + " DESC")) {
            // A null cursor or an empty result both give null, the same as a missing permission.
            if (cursor != null && cursor.moveToFirst()) {
                return new CalendarInfo(cursor.getString(0));
            }
        } catch (SecurityException e) {
            AppLogger.error(ContactIntents.class, e);
        }
        return null;
    }

    // ---- sharing and links

    /** Share sheet for a file (e.g. the downloads zip) with a text. */
    public static void shareFile(Fragment fragment, File file, String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The share is always typed as a zip, whatever the file is.
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        FileIntents.putFileExtra(intent, fragment.requireContext(), Intent.EXTRA_STREAM, file,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser intent has no package set, so startOrToast drops it without a toast while
        // external apps are blocked.
        startOrToast(fragment.requireActivity(), Intent.createChooser(intent, title));
    }

    /** Mail or share a file with a subject and a text (the favourites export). */
    public static void sendFile(Fragment fragment, File file, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        FileIntents.putFileExtra(intent, fragment.requireContext(), Intent.EXTRA_STREAM, file,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The subject also serves as the chooser title, unlike shareFile, which takes a separate
        // title.
        startOrToast(fragment.requireActivity(), Intent.createChooser(intent, subject));
    }

    /**
     * Opens a link held back for the shell: an app URI as it is, any other URL in the app's web
     * view with the given title; both go through the app's own link handling.
     */
    public static void openPendingUrl(Activity activity, String url, String title) {
        Uri uri = Uri.parse(url);
        // Links that already use the app scheme are kept as they are; all others are rewrapped via
        // UriUtils with the title.
        if (!UriUtils.isAppScheme(uri.getScheme())) {
            uri = UriUtils.urlOnlyTrackUri(url, title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Pinning the package keeps the link inside this app and also lets it pass startOrToast's
        // block check, since the package then matches the app's own.
        intent.setPackage(activity.getPackageName());
        startOrToast(activity, intent);
    }

    /** Shows the interstitial of id when its image exists; the result comes back under REQUEST_INTERSTITIAL. */
    public static void showInterstitial(String id, String path, Activity activity) {
        // A missing path, a missing file or a directory all skip the screen, and only a log line
        // is written.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            AppLogger.info("no interstitial image for " + id);
            return;
        }
        Intent intent = new Intent(activity, InterstitialActivity.class);
        // Only the id reaches the activity; the path is used just for the existence check.
        intent.putExtra("id", id);
        activity.startActivityForResult(intent, REQUEST_INTERSTITIAL);
    }

    public static void showInterstitial(String id, File file, Activity activity) {
        // A null file becomes a null path, so it takes the logged skip branch of the overload
        // above.
        showInterstitial(id, file != null ? file.getAbsolutePath() : null, activity);
    }

    private static void startOrToast(Activity activity, Intent intent) {
        // While external apps are blocked, only intents pinned to this app's own package get
        // through; unpinned ones, such as choosers and calendar forms, return silently.
        if (isExternalAppsBlocked() && !activity.getPackageName().equals(intent.getPackage())) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught; any other exception from startActivity reaches the
            // caller.
            Toast.makeText(activity, R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
        }
    }

    private static void putIfSet(Intent intent, String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so neither ever becomes an extra.
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    private static String nonNull(String value) {
        // Lets TextUtils.join build strings without the word "null" appearing where a part is
        // missing.
        return value != null ? value : "";
    }
}
