/*
 * Holds a person record read from a database cursor and derives display texts from it.
 * readFromCursor fills the list columns and, when present, the role texts; readDetailFromCursor
 * adds contact and address columns, so it needs a cursor with the detail column set. Social links
 * are read from the database on the first getMedia call and cached in the links field, which the
 * copy constructor passes by reference to the copy. getLabel caches its text in displayTitle.
 */
package symevex.person;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.database2.AppDatabase;
import app.model2.FlaggedItem;
import app.model2.Labeled;
import app.model2.Named;
import app.model3.HasMedia;
import app.model3.SocialLink;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class Person extends FlaggedItem implements Named, Labeled, HasMedia {

    private String company = "";
    private String displayName = "";
    private String email = "";
    private String fax = "";
    private String firstName = "";
    private String info = "";
    private String lastName = "";
    private String phone = "";
    private String mobilePhone = "";
    private String picture = "";
    private String position = "";
    private String academicTitle = "";
    private String web = "";
    private String street = "";
    private String city = "";
    private String zip = "";
    private String country = "";
    private String singularText = "";
    private String pluralText = "";
    /**
     * Null means the links have not been read yet; getMedia reads them on first access and keeps
     * the list afterwards.
     */
    private List<SocialLink> links = null;
    /**
     * Cached result of getLabel; rebuilt only while it is null or empty.
     */
    protected String displayTitle;

    public Person() {
        super();
        // Starts empty so the identifier is non-null before any cursor read.
        itemId = "";
    }

    /**
     * Loads what the detail screen shows later (the social links), so it can be called off the UI
     * thread.
     */
    public void prepare() {
        // getMedia queries only while links is null, so repeated prepare calls cost a single
        // query.
        getMedia();
    }

    @Override
    public app.model2.Item copy() {
        // The copy shares the same SocialLink list object with this person.
        return new Person(this);
    }

    private void loadLinks() {
        // A fresh list replaces any earlier one; each row of the query for this id and the code
        // "P" becomes one SocialLink, its type mapped from the S_TYP label.
        links = new ArrayList<>();
        final Cursor cr = AppDatabase.INSTANCE.findSocialLinks(itemId, "P");
        while (cr.moveToNext()) {
            final String type = AppUtils.getStringColumn(cr, "S_TYP");
            final String url = AppUtils.getStringColumn(cr, "S_URL");
            final SocialLink link = new SocialLink(SocialLink.SocialType.fromLabel(type), url);
            links.add(link);
        }
        // Closed only after every row has been read.
        cr.close();
    }

    public String getFullAddress() {
        // Builds up to three lines: street, then "zip city", then country; the final trim drops
        // the newline or space left when later parts are empty. Example: street "Main St 1", zip
        // "", city "Berlin", country "" gives "Main St 1\nBerlin\n", trimmed to "Main St
        // 1\nBerlin".
        final StringBuilder sb = new StringBuilder();
        sb.append(getStreet());
        if (sb.length() != 0) {
            sb.append("\n");
        }
        final String zip = getZip();
        if (!TextUtils.isEmpty(zip)) {
            sb.append(zip);
            sb.append(" ");
        }
        sb.append(getCity());
        // The check is on the whole buffer, so a newline follows the city whenever anything was
        // written before, even if the city itself is empty.
        if (sb.length() != 0) {
            sb.append("\n");
        }
        sb.append(getCountry());
        return sb.toString().trim();
    }

    @Override
    public String getLabel() {
        // Name, position and company are joined once and reused, so later setter calls do not
        // change a label already built.
        if (TextUtils.isEmpty(displayTitle)) {
            String temp = joinWithNewline(getDisplayName(), getPosition());
            displayTitle = joinWithNewline(temp, getCompany());
        }
        return displayTitle;
    }

    public boolean hasContactInfo() {
        // Names and company count towards the first part, so the result is true only with at least
        // one name, company or address value plus at least one phone, fax, email or web value; a
        // person with just a last name and no phone or email gives false.
        final boolean hasAddress = !TextUtils.isEmpty(getFullAddress()) || !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(company);
        final boolean hasCommunicationData = !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(mobilePhone) || !TextUtils.isEmpty(fax)
                || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(web);
        return hasAddress && hasCommunicationData;
    }

    @Override
    public List<SocialLink> getMedia() {
        if (links == null) {
            loadLinks();
        }
        return links;
    }

    public Person readDetailFromCursor(Cursor cr) {
        // List columns are read first, so the cursor must carry them as well; the detail column
        // set includes them.
        readFromCursor(cr);
        web = CursorHelper.getString(cr, "WEB", "");
        email = CursorHelper.getString(cr, "EMAIL", "");
        academicTitle = CursorHelper.getString(cr, "TITEL", "");
        phone = CursorHelper.getString(cr, "TELEFON", "");
        mobilePhone = CursorHelper.getString(cr, "MOBILTELEFON", "");
        fax = CursorHelper.getString(cr, "FAX", "");
        info = CursorHelper.getString(cr, "INFO", "");
        street = CursorHelper.getString(cr, "ADRESSE", "");
        city = CursorHelper.getString(cr, "STADT", "");
        zip = CursorHelper.getString(cr, "PLZ", "");
        country = CursorHelper.getString(cr, "LAND", "");
        return this;
    }

    public Person readFromCursor(Cursor cr) {
        itemId = CursorHelper.getString(cr, "ID", "");
        displayName = CursorHelper.getString(cr, "ANZEIGENAME", "");
        firstName = CursorHelper.getString(cr, "VORNAME", "");
        lastName = CursorHelper.getString(cr, "NACHNAME", "");
        position = CursorHelper.getString(cr, "POSITION", "");
        company = CursorHelper.getString(cr, "FIRMA", "");
        picture = CursorHelper.getString(cr, "BILD", "");
        flags = CursorHelper.getInteger(cr, "FLAGS", 0);
        // Only role queries select these columns; for other cursors the check keeps the earlier
        // values.
        if (cr.getColumnIndex("ANZEIGETEXT_SG") >= 0) {
            singularText = CursorHelper.getString(cr, "ANZEIGETEXT_SG", "");
        }
        if (cr.getColumnIndex("ANZEIGETEXT_PL") >= 0) {
            pluralText = CursorHelper.getString(cr, "ANZEIGETEXT_PL", "");
        }
        return this;
    }

    @Override
    public String getName() {
        String s;
        // The last name is preferred and the display name is the fallback when it is empty.
        if (!TextUtils.isEmpty(getLastName())) {
            s = getLastName();
        } else {
            s = getDisplayName();
        }
        // With hasFlag(1) true, the name gets a leading space, which compares lower than any
        // letter in a plain string comparison.
        if (hasFlag(1)) {
            s = " " + s;
        }
        return s;
    }

    /**
     * Copies the identifier and the text fields; links is the same list object, and displayTitle
     * stays null so the copy builds its own label.
     */
    protected Person(Person person) {
        itemId = person.itemId;
        company = person.company;
        displayName = person.displayName;
        email = person.email;
        fax = person.fax;
        firstName = person.firstName;
        info = person.info;
        lastName = person.lastName;
        phone = person.phone;
        mobilePhone = person.mobilePhone;
        picture = person.picture;
        position = person.position;
        academicTitle = person.academicTitle;
        web = person.web;
        street = person.street;
        city = person.city;
        zip = person.zip;
        country = person.country;
        singularText = person.singularText;
        pluralText = person.pluralText;
        links = person.links;
    }

    @Override
    public Class getItemClass() {
        return Person.class;
    }

    /**
     * @return city
     */
    public String getCity() {
        return city;
    }

    /**
     * @return company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return fax
     */
    public String getFax() {
        return fax;
    }

    /**
     * @return firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return info
     */
    public String getInfo() {
        return info;
    }

    /**
     * @return lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return mobilePhone
     */
    public String getMobilePhone() {
        return mobilePhone;
    }

    /**
     * @return phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return picture
     */
    public String getPicture() {
        return picture;
    }

    /**
     * @return position
     */
    public String getPosition() {
        return position;
    }

    /**
     * @return pluralText
     */
    public String getPluralText() {
        return pluralText;
    }

    public String getSingularText() {
        return singularText;
    }

    /**
     * @return street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @return academicTitle
     */
    public String getAcademicTitle() {
        return academicTitle;
    }

    /**
     * @return web
     */
    public String getWeb() {
        return web;
    }

    /**
     * @return zip
     */
    public String getZip() {
        return zip;
    }

    @Override
    public String getTitle() {
        // The title is the display name alone, while getLabel also adds position and company.
        return getDisplayName();
    }

    /**
     * Setters do not clear displayTitle, so a label built before a setter call keeps the old
     * values.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPluralText(String text) {
        this.pluralText = text;
    }

    public void setSingularText(String text) {
        this.singularText = text;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAcademicTitle(String title) {
        this.academicTitle = title;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setWeb(String web) {
        this.web = web;
    }

}
