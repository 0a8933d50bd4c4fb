/*
 * readFromCursor fills a Topic from one theme row. It normalises the parent and root ids, turns
 * the HAT_* strings into booleans and parses the colour. The copy constructor mirrors every field
 * for copy(). Parent and root use "-1" as the single "none" marker, which hasParent and hasRoot
 * test. The inherited flags drive isFavoritable.
 */
package app.topics;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.Named;

/**
 * One THEMEN row: a node of the theme tree. A topic says which kinds of content it carries
 * (HAT_* columns) and hangs under PARENT_ID, with ROOT_ID naming the top of its tree ("-1" =
 * none for both). getName() is the sort order (S_ORDER), as for the other list items.
 */
public class Topic extends FlaggedItem implements Named, Labeled {

    /**
     * Optional stable id; getCategory falls back to the row id when it is null or empty.
     */
    private String persistentId;
    /**
     * Defaults to "-1", so a Topic built without a cursor counts as having no parent.
     */
    private String parentId = "-1";
    private String rootId = "-1";
    /**
     * Defaults to "", so getTitle is non-null before any row is read.
     */
    private String title = "";
    private String sortOrder = "";
    private String logo;
    private String filterId;
    private String splashId;
    private String bannerId;
    private String bannerUrl;
    /**
     * -1 stands for "no colour of its own"; getColor returns it as is.
     */
    private int color = -1;
    /**
     * Set from the matching HAT_* column through isTrue.
     */
    private boolean hatCompanies;
    private boolean hatProducts;
    private boolean hatLectures;
    private boolean hatVehicles;
    private boolean hatJobs;
    private boolean hatNews;

    public Topic() {
    }

    public Topic(Topic source) {
        // super(source) handles the FlaggedItem part. Every field of this class is then copied by
        // hand, so a new field must be added here too.
        super(source);
        persistentId = source.persistentId;
        parentId = source.parentId;
        rootId = source.rootId;
        title = source.title;
        sortOrder = source.sortOrder;
        logo = source.logo;
        filterId = source.filterId;
        splashId = source.splashId;
        bannerId = source.bannerId;
        bannerUrl = source.bannerUrl;
        color = source.color;
        hatCompanies = source.hatCompanies;
        hatProducts = source.hatProducts;
        hatLectures = source.hatLectures;
        hatVehicles = source.hatVehicles;
        hatJobs = source.hatJobs;
        hatNews = source.hatNews;
    }

    /**
     * Reads the columns of TopicQuery.COLUMNS. Null, empty and "-1" parent or root ids all become
     * "-1".
     */
    public Topic readFromCursor(Cursor cursor) {
        // Every field is overwritten, so a reused Topic keeps nothing from an earlier row. The
        // third argument is the fallback given to CursorHelper for each column.
        itemId = CursorHelper.getString(cursor, "ID", null);
        persistentId = CursorHelper.getString(cursor, "PERSISTENTE_ID", null);
        parentId = noneAsMinusOne(CursorHelper.getString(cursor, "PARENT_ID", null));
        rootId = noneAsMinusOne(CursorHelper.getString(cursor, "ROOT_ID", null));
        title = CursorHelper.getString(cursor, "TITEL", "");
        sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
        logo = CursorHelper.getString(cursor, "LOGO", null);
        // FLAGS falls back to 0, meaning no flags set.
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        filterId = CursorHelper.getString(cursor, "FILTER_ID", null);
        splashId = CursorHelper.getString(cursor, "SPLASH_ID", null);
        bannerId = CursorHelper.getString(cursor, "BANNER_ID", null);
        bannerUrl = CursorHelper.getString(cursor, "BANNER_URL", null);
        hatCompanies = isTrue(CursorHelper.getString(cursor, "HAT_FIRMEN", null));
        hatProducts = isTrue(CursorHelper.getString(cursor, "HAT_PRODUKTE", null));
        hatLectures = isTrue(CursorHelper.getString(cursor, "HAT_VORTRAEGE", null));
        hatVehicles = isTrue(CursorHelper.getString(cursor, "HAT_FAHRZEUGE", null));
        hatJobs = isTrue(CursorHelper.getString(cursor, "HAT_JOBS", null));
        hatNews = isTrue(CursorHelper.getString(cursor, "HAT_PRESSEINFOS", null));
        // six hex digits as in VORTRAEGE.FARBE; anything else leaves -1 (no colour of its own)
        String colorName = CursorHelper.getString(cursor, "FARBE", null);
        // Reset before parsing, so a reused Topic does not keep the previous row's colour.
        color = -1;
        // Only six-character values are tried. For example, "1A2B3C" is parsed as "#1A2B3C", while
        // "#1A2B3C" (seven characters) or "red" is skipped and stays -1.
        if (colorName != null && colorName.length() == 6) {
            try {
                color = Color.parseColor("#" + colorName);
            } catch (IllegalArgumentException e) {
                color = -1;
            }
        }
        return this;
    }

    private static String noneAsMinusOne(String id) {
        // Null and "" become "-1", and "-1" passes through unchanged, giving one marker for
        // "none".
        return TextUtils.isEmpty(id) ? "-1" : id;
    }

    private static boolean isTrue(String value) {
        // Anything except null, "", "0" and "f" counts as true; "1", "t" and "yes" are all true.
        return value != null && !"0".equals(value) && !"f".equals(value) && !value.isEmpty();
    }

    @Override
    public Item copy() {
        return new Topic(this);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getTitleText() {
        // Guards against a null title; getLabel uses this form.
        return title != null ? title : "";
    }

    @Override
    public String getName() {
        // Returns S_ORDER, not the title, so anything sorting by getName follows S_ORDER.
        return sortOrder;
    }

    @Override
    public String getLabel() {
        return getTitleText();
    }

    public String getParentId() {
        return parentId;
    }

    public String getRootId() {
        return rootId;
    }

    public boolean hasParent() {
        // Works only because readFromCursor maps null and "" to "-1"; a topic whose parent is "-1"
        // is a root.
        return !"-1".equals(parentId);
    }

    public boolean hasRoot() {
        return !"-1".equals(rootId);
    }

    /**
     * The id a filter excludes instead of this topic's key; null when the row has none.
     */
    public String getFilterId() {
        return filterId;
    }

    /**
     * The tag banners shown for this topic are tracked under: its persistent id, else its id.
     */
    public String getCategory() {
        // For example, an empty persistent id with id "42" gives "42".
        return TextUtils.isEmpty(persistentId) ? getId() : persistentId;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getLogoUrl() {
        return logo;
    }

    /**
     * The topic's own colour, or -1 when it has none.
     */
    public int getColor() {
        return color;
    }

    /**
     * Flag 8 marks topics the user may keep as favourites.
     */
    public boolean isFavoritable() {
        return hasFlag(8);
    }

    public boolean isHatCompanies() {
        return hatCompanies;
    }

    public boolean isHatProducts() {
        return hatProducts;
    }

    public boolean isHatLectures() {
        return hatLectures;
    }

    public boolean isHatVehicles() {
        return hatVehicles;
    }

    public boolean isHatJobs() {
        return hatJobs;
    }

    public boolean isHatNews() {
        return hatNews;
    }
}
