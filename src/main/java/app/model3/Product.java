/*
 * Models a product row as a bookmarkable entry that can point to one or more booths. fromCursor
 * reads named columns and the protected constructor stores them, splitting hall and stand into
 * per-value arrays; subclasses reuse that constructor. Equality and hash code depend only on the
 * persistent key and the exact class. getPlaces asks the shared database for the exhibits tied to
 * the product id.
 */
package app.model3;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import app.database2.AppDatabase;
import app.favourites.EntityType;
import app.util.StringUtils;
import app.util.AppUtils;

public class Product extends BaseEntry implements BookmarkItem, HasPlaces {

    protected final String imageVersions;
	protected final String title;
    protected String hall;
    protected final String info;
    protected final String companyId;
    protected final String stand;
    protected String[] hallParts;
    protected String[] standParts;
    protected final String web;
	protected final String logo;
	protected final String images;
	protected final String imageTexts;
	protected final Integer flags;

    protected Product(String id, String title, String hall, String stand,
    				  String info, String companyId, String key,
    				  String logo, String web, String images,
    				  String imageTexts, String imageVersions,
    				  String level,
    				  Integer flags) {
        this.imageVersions = imageVersions;
    	this.id = id;
        this.title = title;
        this.hall = hall;
        // hall and stand may each hold several values separated by '|'
        if (!(StringUtils.isEmpty(hall))) {
        	// split takes a regex, so the pipe is escaped; "A1|B2" gives {"A1", "B2"}. A null or
        	// empty hall leaves hallParts null, so readers must check for that.
        	hallParts = hall.split("\\|");
        }
        this.stand = stand;
        if (!(TextUtils.isEmpty(stand))) {
            // Same split for stand; an empty stand leaves standParts null rather than an empty
            // array.
            standParts = stand.split("\\|");
        }
        this.info = info;

        this.companyId = companyId;
        this.key = key;

    	this.web = web;
    	this.logo = logo;
    	this.images = images;
    	this.imageTexts = imageTexts;
    	this.sortOrder = level;
    	this.flags = flags;

    }

	public static Product fromCursor(Cursor cursor) {
		AppUtils.getStringColumn(cursor, "PERSISTENTE_ID");
		return new Product(
                AppUtils.getStringColumn(cursor, "ID"), AppUtils.getStringColumn(cursor, "TITEL"),
                AppUtils.getStringColumn(cursor, "HALLE"), AppUtils.getStringColumn(cursor, "STAND"),
                AppUtils.getStringColumn(cursor, "INFO"), AppUtils.getStringColumn(cursor, "FIRMA_ID"), 
                AppUtils.getStringColumn(cursor, "PERSISTENTE_ID"), 
                AppUtils.getStringColumn(cursor, "LOGO"), AppUtils.getStringColumn(cursor, "WEB"),
                AppUtils.getStringColumn(cursor, "BILDER"), AppUtils.getStringColumn(cursor, "BILDER_TEXTE"), 
                AppUtils.getStringColumn(cursor, "BILDER_VERSIONEN"), AppUtils.getStringColumn(cursor, "S_ORDER"),
                AppUtils.getIntegerColumn(cursor, "FLAGS")
        );
	}

    /**
     * Two products are equal only when they are of exactly the same class and their keys are both
     * null or equal; a Vehicle therefore never equals a Product with the same key.
     */
    @Override
    public boolean equals(Object other) {
        if ( !(other == null) ) {
            if (getClass() == other.getClass()) {
                Product p = (Product) other;
                if (this.key == null ? p.key != null : !this.key.equals(p.key)) {
                    return false;
                } else {
                    return true;
                }
            } else {
            	return false;
            }
        } else {
            return false;
        }
    }

	public String getWeb() {
		return web;
	}

	public String getImageVersions() {
		return imageVersions;
	}

	public String getLogo() {
		return logo;
	}

    /**
     * True when flags and the mask share any bit.
     */
    public boolean hasFlag(int flag) {
    	return (flags & flag) != 0;
    }
    
    @Override
    public String getTitle() {
    	return title;
    }
    
    @Override
    public int hashCode() {
    	// Uses the same key as equals, so equal products hash alike; a null key hashes to 301.
    	return 301 + ((key == null) ? 0 : key.hashCode());
    }
    
    @Override
    public EntityType getType() {
    	return EntityType.PRODUCT;
    }

	@Override
	public boolean isSelectable() {
		// Flag 256 marks a product that cannot be selected.
		return !hasFlag(256);
	}
	
	/**
	 * Delegates to the shared database by product id and keeps no copy of the result here.
	 */
	@Override
    public List<Exhibit> getPlaces() {
        return AppDatabase.INSTANCE.findBoothsByProduct(id);
    }

	public String getImageTexts() {
		return imageTexts;
	}

    public String getCompanyId() {
        return companyId;
    }

    public String getImages() { return images; }

    public String getInfo() { return info; }
}
