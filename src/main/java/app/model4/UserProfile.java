/*
 * Represents the signed-in user: their own profile fields plus the contact and favourite lists
 * that other code searches and serves. Profile data arrives as server JSON through loadPhoto,
 * which fetches the photo first and then applies all fields, or from a vCard through readVCard,
 * while toVCard writes the same fields back out. After registering, applyResponse merges the
 * server's id and flags without touching the profile fields. The picture is kept as a Base64
 * string, encoded on the way in and decoded for the vCard.
 */
package app.model4;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.matchmaking2.ApiBase;
import app.settings.AppLogger;
import de.teldatix.android.eyeguidecf.StorageManager;

public class UserProfile extends Person {

    /**
     * ContactSource and FavouriteSource return these very lists, and findPerson searches them.
     */
    public List<Person> contacts = new ArrayList<>();
    public List<Person> favourites = new ArrayList<>();
    public boolean synced;
    public long lastChanged;

    /**
     * The photo is set after the fields. The themes map is replaced only when the JSON carries a
     * themes object, otherwise the old one stays, and lastChanged becomes 0 when absent.
     */
    private void applyJson(JSONObject map, byte[] photoData)
            throws JSONException {

        readId(map);
        readFields(map);

        setPhotoData(photoData);

        JSONObject themesObj = map.optJSONObject("themes");
        if (themesObj != null) {
            themes = ApiBase.parseThemes(themesObj);
        }

        lastChanged = map.optLong("lastChanged");

    }

    public boolean registrationCompleted;
    public boolean hasVideoChat;

    /**
     * Encodes raw image bytes as Base64 with the DEFAULT flag, and toVCard decodes with the same
     * flag; null clears the picture.
     */
    private void setPhotoData(byte[] photoData) {
        if (photoData != null) {
            String base64 = Base64.encodeToString(photoData, Base64.DEFAULT);
            setPicture(base64);
        } else {
            setPicture(null);
        }
    }

    /**
     * Ids are compared ignoring case, contacts before favourites, so a person in both lists is
     * returned from contacts; null when neither list has it.
     */
    public Person findPerson(String id) {

        for (Person p : contacts)
            if (p.getId().equalsIgnoreCase(id)) return p;

        for (Person p : favourites)
            if (p.getId().equalsIgnoreCase(id)) return p;

        return null;

    }

    public ezvcard.VCard toVCard() {
        ezvcard.VCard card = new ezvcard.VCard();

        ezvcard.property.StructuredName sn = new ezvcard.property.StructuredName();
        sn.setGiven(getFirstName());
        sn.setFamily(getLastName());
        sn.getParameters().setCharset("UTF-8");
        card.setStructuredName(sn);

        // Rebuilt from first and last name with a space between, e.g. "Ann" and "Lee" give "Ann
        // Lee", rather than taken from the display name.
        FormattedName fn = new FormattedName(getFirstName() + " " + getLastName());
        fn.getParameters().setCharset("UTF-8");
        card.setFormattedName(fn);

        card.setOrganization(getCompany());
        card.addEmail(getEmail());
        card.addTitle(getPosition());
        card.addUrl(getWeb());

        // Each social link becomes an X-SOCIALPROFILE property told apart by its TYPE parameter;
        // readVCard reads back only the linkedin one.
        if (!TextUtils.isEmpty(getLinkedin())) {
            RawProperty linkedIn = card.addExtendedProperty("X-SOCIALPROFILE", getLinkedin());
            linkedIn.setParameter("TYPE", "linkedin");
        }

        if (!TextUtils.isEmpty(getTwitter())) {
            RawProperty twitter = card.addExtendedProperty("X-SOCIALPROFILE", getTwitter());
            twitter.setParameter("TYPE", "twitter");
        }

        if (!TextUtils.isEmpty(getInstagram())) {
            RawProperty instagram = card.addExtendedProperty("X-SOCIALPROFILE", getInstagram());
            instagram.setParameter("TYPE", "instagram");
        }

        if (!TextUtils.isEmpty(getFacebook())) {
            RawProperty facebook = card.addExtendedProperty("X-SOCIALPROFILE", getFacebook());
            facebook.setParameter("TYPE", "facebook");
        }

        card.addTelephoneNumber(getPhone());

        // The stored Base64 picture is decoded back to bytes and labelled JPEG.
        if (getPicture() != null && !getPicture().isEmpty()) {
            ezvcard.property.Photo photo = new ezvcard.property.Photo(Base64.decode(getPicture(), Base64.DEFAULT), ImageType.JPEG);
            card.addPhoto(photo);
        }

        if (!TextUtils.isEmpty(getHeadline())) {
            Note note = card.addNote(getHeadline());
            note.getParameters().setCharset("UTF-8");
        }

        return card;
    }

    /**
     * onDone runs once on each path: at once when there is no photo URL, otherwise from Glide's
     * callback after the download succeeds or fails. Fields are applied only at that point, so
     * callers must wait for onDone before relying on the profile.
     */
    public void loadPhoto(Context context, JSONObject map, Runnable onDone)
            throws JSONException {
        final JSONObject ownData = map;

        String imageUrl = map.optString("photo");

        if (!TextUtils.isEmpty(imageUrl)) {

            com.bumptech.glide.Glide.with(context).asFile()
                    .load(imageUrl)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<File>() {

                        @Override
                        public void onLoadFailed(Drawable placeholder) {
                            // A failed download still applies all fields, just without a picture.
                            try {
                                applyJson(ownData, null);
                            } catch (JSONException e) {
                                AppLogger.error(e);
                            } finally {
                                onDone.run();
                            }
                        }

                        @Override
                        public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                            try {
                                // Reading the downloaded file can throw as well, hence the broad
                                // catch; a failure here skips applyJson but still calls onDone.
                                byte[] photoData = StorageManager.INSTANCE.readBytes(resource);
                                applyJson(ownData, photoData);
                            } catch (Exception e) {
                                AppLogger.error(e);
                            } finally {
                                onDone.run();
                            }
                        }
                    });
        } else {
            applyJson(ownData, null);
            onDone.run();
        }
    }

    /**
     * optString returns "" for missing keys, so these fields are at least empty; emptyIfNull then
     * maps the literal text "null", which a JSON null yields, to "".
     */
    public void readFields(JSONObject map) {

        String academicTitle = map.optString("title");
        String firstName = map.optString("firstName");
        String lastName = map.optString("lastName");
        String displayName = map.optString("fullName");
        String company = map.optString("organization");

        String position = map.optString("position");
        String phone = map.optString("tel");
        String email = map.optString("email");
        String web = map.optString("web");
        String linkedin = map.optString("linkedin");
        String twitter = map.optString("twitter");
        String instagram = map.optString("instagram");
        String facebook = map.optString("facebook");
        String headline = map.optString("headline");

        setAcademicTitle(academicTitle);

        setFirstName(emptyIfNull(firstName));
        setLastName(emptyIfNull(lastName));
        setDisplayName(emptyIfNull(displayName));
        setPosition(emptyIfNull(position));
        setCompany(emptyIfNull(company));

        setPhone(emptyIfNull(phone));
        setEmail(emptyIfNull(email));
        setWeb(emptyIfNull(web));
        setLinkedin(emptyIfNull(linkedin));
        setTwitter(emptyIfNull(twitter));
        setInstagram(emptyIfNull(instagram));
        setFacebook(emptyIfNull(facebook));
        setHeadline(emptyIfNull(headline));

        // Defaults to false when the key is absent; videoChatEnabled below changes only when its
        // key is present.
        registrationCompleted = map.optBoolean("registration_completed", false);

        if (map.has("video_chat_enabled")) {
            videoChatEnabled = map.optBoolean("video_chat_enabled");
        }

    }

    /**
     * Takes the first organization, title, phone, email, URL, photo and note; an empty list leaves
     * the current value in place.
     */
    public void readVCard(VCard vcard) {
        setFirstName(vcard.getStructuredName().getGiven());
        setLastName(vcard.getStructuredName().getFamily());
        setDisplayName(vcard.getFormattedName().getValue());

        if (vcard.getOrganizations() != null && !vcard.getOrganizations().isEmpty()) {
            Organization org = vcard.getOrganizations().get(0);
            String organization = org.getValues().get(0);
            setCompany(organization);
        }

        if (vcard.getTitles() != null && !vcard.getTitles().isEmpty()) {
            Title title = vcard.getTitles().get(0);
            String position = title.getValue();
            setPosition(position);
        }


        if (vcard.getTelephoneNumbers() != null && vcard.getTelephoneNumbers().size() > 0) {
            Telephone phone = vcard.getTelephoneNumbers().get(0);
            setPhone(phone.getText());
        }

        if (vcard.getEmails() != null && vcard.getEmails().size() > 0) {
            Email email = vcard.getEmails().get(0);
            setEmail(email.getValue());
        }

        if (vcard.getUrls() != null && vcard.getUrls().size() > 0) {
            Url url = vcard.getUrls().get(0);
            setWeb(url.getValue());
        }

        // Each linkedin-typed profile overwrites the one before, so the last one wins; other
        // social profiles are not read.
        List<RawProperty> linkedin = vcard.getExtendedProperties("X-SOCIALPROFILE");
        if (linkedin != null) {
            for (RawProperty l: linkedin) {
                if ("linkedin".equalsIgnoreCase(l.getParameter("TYPE"))) {
                    setLinkedin(l.getValue());
                }
            }
        }

        // photo
        if (vcard.getPhotos() != null && vcard.getPhotos().size() > 0) {
            ezvcard.property.Photo photo = vcard.getPhotos().get(0);
            setPhotoData(photo.getData());
        }

        if (vcard.getNotes() != null && vcard.getNotes().size() > 0) {
            Note headline = vcard.getNotes().get(0);
            setHeadline(headline.getValue());
        }

    }

    // Turns the literal text "null" into an empty string
    private String emptyIfNull(String val) {
        // Example: " null " gives "", while null itself and any other text pass through unchanged.
        if (val != null && val.trim().equals("null")) return "";
        return val;
    }

    /**
     * Applies the server's answer to a submitted profile (register): its id, registration and
     * video-chat flags and lastChanged. The profile fields stay as the submitted vCard set them.
     */
    public void applyResponse(JSONObject res) throws JSONException {
        readId(res);
        // Each flag keeps its current value when the response lacks the key, and lastChanged does
        // too.
        registrationCompleted = res.optBoolean("registration_completed", registrationCompleted);
        if (res.has("video_chat_enabled")) {
            videoChatEnabled = res.optBoolean("video_chat_enabled");
        }
        lastChanged = res.optLong("lastChanged", lastChanged);
    }

    /**
     * The name the matchmaking home page greets the user with: the first name, or the display name
     * when no first name is set.
     */
    public String getGreetingName() {
        return !TextUtils.isEmpty(getFirstName()) ? getFirstName() : getDisplayName();
    }

    /**
     * id is required; a map without it throws JSONException.
     */
    public void readId(JSONObject map)
            throws JSONException {
        itemId = map.getString("id");
    }


}
