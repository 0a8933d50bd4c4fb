/*
 * Turns one category row from a database cursor into a Category, decoding text columns into
 * booleans and a bit mask into display switches. fromCursor reads the columns by name and passes
 * them to the private constructor. Identity, sort order and persistent key live in fields
 * inherited from BaseItem and are set there. Callers then read title, logo, parent or root and
 * test raw flag bits with hasFlag.
 */
package app.model3;

import android.database.Cursor;

import app.util.AppUtils;

public class Category extends BaseItem {

    private final String logo;
    private final String title;
    private final String parentId;
    private final boolean hasCompanies;
    private final boolean hasLectures;
    private final boolean hasProducts;
    private final String splashId;
    private final String bannerId;
    private final String bannerUrl;
    private final String tourId;
    private final boolean showInMenu;
    private final boolean showOnMap;
    private final boolean guided;
    private final boolean favorite;
    private final boolean disabled;
    private final int flags;
	private final String rootId;

    /**
     * The level argument becomes the inherited sortOrder. Each has-flag string counts as true only
     * when it is exactly "1" or "t"; null, "0" or any other text gives false.
     */
    private Category(String id, String logo, String title, String level, String
			parentId, String hasCompanies, String hasLectures, String
			hasProducts, String splashId, String bannerId, String
			bannerUrl, String tourId, int flags, String key, String rootId) {
    	this.id = id;
        this.logo = logo;
        this.title = title;
        this.sortOrder = level;
        this.parentId = parentId;
        this.hasCompanies = (("1".equals(hasCompanies) || "t".equals(hasCompanies)));
        this.hasLectures = (("1".equals(hasLectures) || "t".equals(hasLectures)));
        this.hasProducts = (("1".equals(hasProducts) || "t".equals(hasProducts)));
        this.splashId = splashId;
        this.bannerId = bannerId;
        this.bannerUrl = bannerUrl;
        this.flags = flags;
        this.tourId = tourId;
        this.key = key;
        // A root id of "-1" is stored as null, so getRootId returns null both for a null input and
        // for that marker.
        this.rootId = "-1".equals(rootId) ? null : rootId;

        // Each bit of flags sets one switch: 0x1 menu, 0x2 map, 0x4 guided, 0x8 favorite, 0x10
        // disabled. For example flags 18 (0x12) turns on showOnMap and disabled only.
        if ( (flags & 0x1) == 1 ) {
        	showInMenu = true;
        } else {
        	showInMenu = false;
        }
        if ( (flags & 0x2) == 2 ) {
        	showOnMap = true;
        } else {
        	showOnMap = false;
        }
        if ( (flags & 0x4) == 4 ) {
        	guided = true;
        } else {
        	guided = false;
        }
        if ( (flags & 0x8) == 8 ) {
        	favorite = true;
        } else {
        	favorite = false;
        }
        
        if ( (flags & 0x10) == 16 ) {
        	disabled = true;
        } else {
        	disabled = false;
        }
    }

    public static Category fromCursor(Cursor cursor) {
        return new Category(AppUtils.getStringColumn(cursor, "ID"),
                AppUtils.getStringColumn(cursor, "LOGO"), AppUtils.getStringColumn(cursor, "TITEL"),
                AppUtils.getStringColumn(cursor, "S_ORDER"), AppUtils.getStringColumn(cursor, "PARENT_ID"),
                AppUtils.getStringColumn(cursor, "HAT_FIRMEN"), AppUtils.getStringColumn(cursor, "HAT_VORTRAEGE"),
                AppUtils.getStringColumn(cursor, "HAT_PRODUKTE"),
    			AppUtils.getStringColumn(cursor, "SPLASH_ID"), AppUtils.getStringColumn(cursor, "BANNER_ID"),
    			AppUtils.getStringColumn(cursor, "BANNER_URL"), AppUtils.getStringColumn(cursor, "TOUR_ID"),
                AppUtils.getIntegerColumn(cursor, "FLAGS"), AppUtils.getStringColumn(cursor, "PERSISTENTE_ID"),
				AppUtils.getStringColumn(cursor, "ROOT_ID"));
    }

    /**
     * A parent counts only when the id is non-null, non-empty and not the "-1" marker.
     */
    public boolean hasParent() {
        return parentId != null && parentId.length() > 0
                && !"-1".equals(parentId);
    }

	public boolean isDisabled() {
		return disabled;
	}

    @Override
    public String getTitle() {
        return title;
    }

	public String getLogo() {
		return logo;
	}
	
	public String getParentId() {
		return parentId;
	}

    public String getRootId() {
        return rootId;
    }

	/**
	 * True when any bit of the given mask is set, so hasFlag(0x3) is true for flags 2.
	 */
	public boolean hasFlag(int flag) {
		return (flag & flags) != 0;
	}
}
