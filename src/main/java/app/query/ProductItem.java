/*
 * Product row model filled from a cursor in two steps: loadSummary reads the list columns and
 * loadDetails adds the detail columns. isAccessible decides once per instance, from the item's
 * flags and the app settings, whether a product is shown in full. When it is not, the display
 * getters hide images and fall back to the subtitle. The label is built once and cached, and copy
 * makes a new instance that computes both cached values again.
 */
package app.query;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.MultiValueItem;
import app.model2.Named;
import app.settings.AppSettings;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

public class ProductItem extends MultiValueItem implements Named, Labeled {

    private String logo = "";
    private String images = "";
    private String scanId = "";
    private String firmaId = "";
    protected String sortOrder = "";
    private String title = "";
    private String subtitle = "";
    private String splashId = "";
    /**
     * Label built by getLabel; null or empty means it has not been built yet.
     */
    private String cachedKey;
    /**
     * Null until isAccessible first runs, then fixed for this instance.
     */
    private Boolean accessible;
    private String info = "";
    private String imageTexts = "";
    private String web = "";

    public String getImage() {
        return isAccessible() ? images : null;
    }

    public String getLogo() {
        // Products that are not accessible show a fixed placeholder logo instead of their own.
        return isAccessible() ? logo : "ig.png";
    }

    public String getTitleText() {
        // When the product is hidden, the subtitle stands in for the title.
        return isAccessible() ? title : subtitle;
    }

    public String getSubtitle2() {
        return isAccessible() ? subtitle : null;
    }

    @Override
    public String getLabel() {
        // The label is rebuilt whenever it is empty, so an item whose label comes out empty is
        // computed again on each call.
        if (TextUtils.isEmpty(cachedKey)) {
            cachedKey = getTitleText();
            // Title, then the comma-joined values, then the second subtitle, each added with the
            // inherited newline helper; for a hidden product the last part is null.
            cachedKey = joinWithNewline(cachedKey, joinWithComma());
            cachedKey = joinWithNewline(cachedKey, getSubtitle2());
        }
        return cachedKey;
    }

    public boolean isAccessible() {
        if (accessible == null) {
            // Accessible when any one of these holds: flag 1 is clear or flag 2 is set;
            // innovations are unlocked; clearance is shown for all halls or for this item's hall;
            // or the application's boolean setting "clearance_" plus the item id is true.
            accessible = ((!hasFlag(1) || hasFlag(2)) || AppSettings.isInnovationsUnlocked() || AppSettings.isHallClearanceShown("*") || AppSettings.isHallClearanceShown(primaryValues)
                    || SymeVexCFApp.getInstance().getBooleanSuffixed("clearance_" + itemId, false));
        }
        return accessible;
    }

    public ProductItem loadSummary(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        logo = CursorHelper.getString(cursor, "LOGO", "");
        images = CursorHelper.getString(cursor, "BILDER", "");
        sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
        title = CursorHelper.getString(cursor, "TITEL", "");
        subtitle = CursorHelper.getString(cursor, "UNTERTITEL", "");
        // HALLE fills primaryValues, which isAccessible also uses as the hall for the clearance
        // check.
        primaryValues = CursorHelper.getString(cursor, "HALLE", "");
        secondaryValues = CursorHelper.getString(cursor, "STAND", "");
        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        return this;
    }

    public ProductItem loadDetails(Cursor cursor) {
        // Summary fields are read first, so one call fills every column a detail query selects.
        loadSummary(cursor);
        firmaId = CursorHelper.getString(cursor, "FIRMA_ID", "");
        imageTexts = CursorHelper.getString(cursor, "BILDER_TEXTE", "");
        info = CursorHelper.getString(cursor, "INFO", "");
        scanId = CursorHelper.getString(cursor, "SCAN_ID", "");
        splashId = CursorHelper.getString(cursor, "SPLASH_ID", "");
        web = CursorHelper.getString(cursor, "WEB", "");
        return this;
    }

    public ProductItem() {
        extraFlags = null;
        cachedKey = null;
    }

    protected ProductItem(ProductItem item) {
        super(item);
        firmaId = item.firmaId;
        imageTexts = item.imageTexts;
        images = item.images;
        info = item.info;
        logo = item.logo;
        scanId = item.scanId;
        sortOrder = item.sortOrder;
        splashId = item.splashId;
        subtitle = item.subtitle;
        title = item.title;
        web = item.web;
        // The cached label is dropped so the copy builds its own.
        cachedKey = null;
    }

    @Override
    public Class getItemClass() {
        return ProductItem.class;
    }

    /**
     * Returns a column name of the product–stand relation, not display text; getDescription and
     * getCategory do the same with another column name and the table name.
     */
    @Override
    public String getSubtitle() {
        return "PRODUKT_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

    @Override
    public String getCategory() {
        return "PRODUKTE_STAENDE_REL";
    }

    public String getFirmaId() {
        return firmaId;
    }

    @Override
    public String getTitle() {
        return getTitleText();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getName() {
        // Accessible items are named by their S_ORDER text; hidden ones use the upper-cased
        // subtitle.
        return isAccessible() ? sortOrder : subtitle.toUpperCase();
    }

    @Override
    public Item copy() {
        return new ProductItem(this);
    }
}
