/*
 * Holds one press-info record read from a database cursor, at two depths: readList fills the
 * columns a list row needs, and readDetail calls readList first and then adds the person, role,
 * info and version columns. Text fields start as empty strings, so a getter returns "" rather than
 * null for any column that was never read. The date and the label are derived from stored text on
 * first access and cached in fields. The title text serves as both the name and the title that the
 * Named and Labeled interfaces ask for.
 */
package app.pressinfo;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.model2.FlaggedItem;
import app.model2.Labeled;
import app.model2.Named;

import java.util.Date;

public final class PressInfo extends FlaggedItem implements Named, Labeled {
    private String personId;
    private String role;
    private String info;
    private String companyId;
    private String logo;
    private String logoVersion;
    private String images;
    private String imageTexts;
    private String imageVersions;
    private Date date;
    private String displayText;

    private String title;
    private String subtitle;
    String dateTimeText;

    /**
     * Used by copy(). It copies every field except displayText, so the copy builds its own label
     * on its first getLabel call.
     */
    protected PressInfo(PressInfo source) {
        super(source);
        personId = source.personId;
        role = source.role;
        info = source.info;
        companyId = source.companyId;
        logo = source.logo;
        logoVersion = source.logoVersion;
        images = source.images;
        imageTexts = source.imageTexts;
        imageVersions = source.imageVersions;
        date = source.date;
        title = source.title;
        subtitle = source.subtitle;
        dateTimeText = source.dateTimeText;
    }

    @Override
    public app.model2.Item copy() {
        return new PressInfo(this);
    }

    public PressInfo() {
        super();
        this.itemId = "";
        this.companyId="";
        this.logo="";
        this.logoVersion="";
        this.images="";
        this.imageTexts="";
        this.imageVersions="";
        this.personId="";
        this.role="";
        this.info="";
        this.subtitle="";
        this.title="";
        this.dateTimeText="";
        this.date = null;
    }

    public Date getDate() {
        // dateTimeText is parsed only while date is null. If parsing gives null, the parse is
        // tried again on the next call.
        if (this.date == null) {
            date = CursorHelper.parseDate(dateTimeText);
        }
        return date;
    }


    /**
     * readList runs first because it sets itemId and all list columns. Each column below then uses
     * "" as its fallback, which is what these fields hold when the cursor was built from
     * LIST_COLUMNS only.
     */
    public PressInfo readDetail(Cursor cursor) {
        readList(cursor);
        personId = CursorHelper.getString(cursor, "PERSON_ID", "");
        role = CursorHelper.getString(cursor, "ROLLE", "");
        info = CursorHelper.getString(cursor, "INFO", "");
        logoVersion = CursorHelper.getString(cursor, "LOGO_VERSION", "");
        imageTexts = CursorHelper.getString(cursor, "BILDER_TEXTE", "");
        imageVersions = CursorHelper.getString(cursor, "BILDER_VERSIONEN", "");
        return this;
    }

    public PressInfo readList(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        title = CursorHelper.getString(cursor, "TITEL", "");
        subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
        dateTimeText = CursorHelper.getString(cursor, "DATUMZEIT", "");
        companyId = CursorHelper.getString(cursor, "FIRMA_ID", "");
        logo = CursorHelper.getString(cursor, "LOGO", "");
        images = CursorHelper.getString(cursor, "BILDER", "");
        // FLAGS is read as an integer with 0 as fallback and fills the flags field inherited from
        // FlaggedItem.
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        return this;
    }

    @Override
    public String getLabel() {
        // The label is built once from the title and subtitle via joinWithNewline and then reused.
        // An empty result is rebuilt on every call.
        if (TextUtils.isEmpty(displayText)) {
            displayText = joinWithNewline(getTitleText(), getSubtitle());
        }
        return displayText;
    }

    @Override
    public Class getItemClass() {
        return PressInfo.class;
    }

    public String getCompanyId() {
        return this.companyId;
    }

    public String getImages() {
        return images;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitleText() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return getTitleText();
    }

    public boolean supportsFavourites() {
        return true;
    }

    @Override
    public String getName() {
        return getTitleText();
    }
}
