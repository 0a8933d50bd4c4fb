/*
 * Holds a matchmaking person profile on top of the shared person type. fromJson fills the
 * inherited fields through setters, then the social links, match flags, pc, role name and
 * per-theme offer and search choices, and keeps the raw JSON text that sameAs compares. The copy
 * constructor carries these extras over to a new instance, as Appointment does when it labels
 * contacts. UserProfile extends this class with the signed-in user's own data.
 */
package app.model4;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class Person extends symevex.person.Person {

    public boolean matchRequested;

    public boolean matchConfirmed;

    /**
     * Boxed so that null can mean the server sent no video_chat_enabled key, which is distinct
     * from false.
     */
    public Boolean videoChatEnabled;

    public int unreadMessages;

    private String lang;
    private String linkedin;
    private String twitter;
    private String instagram;
    private String facebook;
    private String contactUrl;
    private String headline;
    private String thumbnail;
    /**
     * Maps a theme id to its chosen values; filled by fromJson or, in UserProfile, replaced with
     * the result of ApiBase.parseThemes.
     */
    public HashMap<String, ChoiceStore>  themes = new HashMap<>();

    // raw JSON, used to compare persons
    private String json;

    /**
     * Set in fromJson: -1 when the key is absent, 0 when it is JSON null, otherwise its integer;
     * hasPc treats only non-negative values as present.
     */
    private int pc;
    private String roleName;

    public Person() {
    }

    /**
     * Only id and themes are required, and a missing one throws JSONException. Other strings go
     * through optStringOrNull, the match flags default to false and unreadMessages to 0.
     */
    static public Person fromJson(JSONObject jo) throws JSONException {

        Person person = new Person();
        person.setId(jo.getString("id"));

        person.setDisplayName(AppUtils.optStringOrNull(jo, "fullName"));
        person.setAcademicTitle(AppUtils.optStringOrNull(jo, "title"));
        person.setFirstName(AppUtils.optStringOrNull(jo, "firstName"));
        person.setLastName(AppUtils.optStringOrNull(jo, "lastName"));
        person.setPosition(AppUtils.optStringOrNull(jo, "position"));
        person.setCompany(AppUtils.optStringOrNull(jo, "organization"));

        person.setEmail(AppUtils.optStringOrNull(jo, "email"));
        person.setPhone(AppUtils.optStringOrNull(jo, "tel"));
        person.setWeb(AppUtils.optStringOrNull(jo, "web"));

        person.setLinkedin(AppUtils.optStringOrNull(jo, "linkedin"));
        person.setTwitter(AppUtils.optStringOrNull(jo, "twitter"));
        person.setInstagram(AppUtils.optStringOrNull(jo, "instagram"));
        person.setFacebook(AppUtils.optStringOrNull(jo, "facebook"));

        person.setPicture(AppUtils.optStringOrNull(jo, "photo"));
        person.thumbnail = AppUtils.optStringOrNull(jo, "thumbnail");

        person.matchRequested = jo.optBoolean("match_requested");
        person.matchConfirmed = jo.optBoolean("match_confirmed");

        if (jo.has("video_chat_enabled"))
            person.videoChatEnabled = jo.optBoolean("video_chat_enabled");

        person.unreadMessages = jo.optInt("unread_messages");

        person.setLang(AppUtils.optStringOrNull(jo, "lang"));

        person.setContactUrl(AppUtils.optStringOrNull(jo, "contactUrl"));
        person.setHeadline(AppUtils.optStringOrNull(jo, "headline"));

        // Example: {"pc":null} yields 0 and hasPc() true, no pc key yields -1 and hasPc() false,
        // and {"pc":5} yields 5.
        if (jo.has("pc") && jo.isNull("pc")) {
            person.pc = 0;
        } else {
            person.pc = jo.optInt("pc", -1);
        }
        person.roleName = AppUtils.optStringOrDefault(jo, "roleName", "");

        JSONObject jThemes = jo.getJSONObject("themes");

        if (jThemes != null) {
            Iterator<String> tl = jThemes.keys();
            while (tl.hasNext()) {
                String themeId = tl.next();
                Object themeObj = jThemes.get(themeId);
                ChoiceStore s = new ChoiceStore();
                // A theme given as an object may hold "offer" and "search" string arrays, stored
                // under those names; a plain array becomes the store's default list; any other
                // value leaves an empty store for that id.
                if (themeObj instanceof JSONObject) {

                    JSONObject t = (JSONObject) themeObj;

                    if (t.has("offer")) {
                        JSONArray os = t.getJSONArray("offer");
                        List<String> olist = new ArrayList<>();
                        for (int i = 0; i < os.length(); i++) olist.add(os.getString(i));
                        s.setList("offer", olist);
                    }

                    if (t.has("search")) {
                        JSONArray os = t.getJSONArray("search");
                        List<String> olist = new ArrayList<>();
                        for (int i = 0; i < os.length(); i++) olist.add(os.getString(i));
                        s.setList("search", olist);
                    }

                } else if (themeObj instanceof JSONArray) {

                    JSONArray t = (JSONArray) themeObj;

                    List<String> dlist = new ArrayList<>();
                    for (int i = 0; i < t.length(); i++) dlist.add(t.getString(i));
                    s.setDefault(dlist);

                }

                person.themes.put(themeId, s);
            }
        }

        // The serialized input is kept for sameAs, so two persons count as the same only when
        // their JSON text matches exactly.
        person.json = jo.toString();

        return person;

    }

    public Person(Person p) {
        super(p);

        matchRequested = p.matchRequested;
        matchConfirmed = p.matchConfirmed;
        videoChatEnabled = p.videoChatEnabled;
        unreadMessages = p.unreadMessages;

        lang = p.lang;
        linkedin = p.linkedin;
        twitter = p.twitter;
        instagram = p.instagram;
        facebook = p.facebook;
        contactUrl = p.contactUrl;
        headline = p.headline;
        thumbnail = p.thumbnail;

        json = p.json;
        pc = p.pc;

        // The themes map is assigned, not copied, so the copy and the source share one map.
        themes = p.themes;
        roleName = p.roleName;

    }


    public boolean sameAs(Person other) {
        return json.equals(other.json);
    }

    @Override
    public Class getItemClass() {
        return Person.class;
    }

    /**
     * The id is kept in the inherited itemId field.
     */
    public void setId(String id) {
        this.itemId = id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String l) {
        this.linkedin = l;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    @Override
    public String getDisplayTitle() {
        return json;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Prefers the thumbnail and falls back to the full picture when the thumbnail is null or
     * empty.
     */
    public String getDisplayPhoto() {
        return !TextUtils.isEmpty(getThumbnail()) ? getThumbnail() : getPicture();
    }

    public int getPc() {
        return pc;
    }

    public boolean hasPc() {
        return pc >= 0;
    }

    @Override
    public boolean hasContactInfo() {
        // A LinkedIn link alone is enough to count as contact information.
        return super.hasContactInfo() || !TextUtils.isEmpty(linkedin);
    }

    public String getRoleName() {
        return roleName;
    }
}
