/*
 * Represents a press release row as a bookmarkable entry. fromCursor reads each column by name
 * into a private PressInfoBuilder, and build hands the builder to the private constructor, which
 * copies its values into final fields and the fields inherited from BaseEntry. The row id doubles
 * as the bookmark key. The bookmark type is always PRESSINFO, and flag bit 256 decides whether the
 * entry can be selected.
 */
package app.model3;

import android.database.Cursor;

import app.favourites.EntityType;
import app.util.AppUtils;

public class PressInfo extends BaseEntry implements BookmarkItem {

    private final String info;
    private final String personId;
    private final String role;
    private final String subtitle;
    private final String title;
    private final String companyId;
    private final String logoVersion;
    private final String logo;
    private final String dateTime;
    protected final String imageTexts;
    protected final String imageVersions;
    protected final String images;
    protected final Integer flags;

    /**
     * Id and title are required by the builder constructor; every other column goes through a
     * chained setter, and build must come last.
     */
    public static PressInfo fromCursor(Cursor cursor) {
    	return new PressInfoBuilder(AppUtils.getStringColumn(cursor, "ID"), AppUtils.getStringColumn(cursor, "TITEL"))
                .setSubtitle(AppUtils.getStringColumn(cursor, "UNTERTITEL"))
                .setDateTime(AppUtils.getStringColumn(cursor, "DATUMZEIT"))
                .setInfo(AppUtils.getStringColumn(cursor, "INFO"))
                .setPersonId(AppUtils.getStringColumn(cursor, "PERSON_ID"))
                .setRole(AppUtils.getStringColumn(cursor, "ROLLE"))
                .setCompanyId(AppUtils.getStringColumn(cursor, "FIRMA_ID"))
                .setLogo(AppUtils.getStringColumn(cursor, "LOGO"))
                .setLogoVersion(AppUtils.getStringColumn(cursor, "LOGO_VERSION"))
                .setImages(AppUtils.getStringColumn(cursor, "BILDER"))
                .setImageTexts(AppUtils.getStringColumn(cursor, "BILDER_TEXTE"))
                .setImageVersions(AppUtils.getStringColumn(cursor, "BILDER_VERSIONEN"))
                .setFlags(AppUtils.getIntegerColumn(cursor, "FLAGS"))
                .build();
    }

    private PressInfo(PressInfoBuilder builder) {
        id = builder.id;
        // key is copied from the row id, not read from a separate column, so the bookmark identity
        // follows the id.
        key = builder.id;
        title = builder.title;
        subtitle = builder.subtitle;
        dateTime = builder.dateTime;
        info = builder.info;
        personId = builder.personId;
        role = builder.role;
        companyId = builder.companyId;
        sortOrder = String.valueOf(builder.sortOrder);
    	logo = builder.logo;
    	logoVersion = builder.logoVersion;
    	images = builder.images;
    	imageTexts = builder.imageTexts;
    	imageVersions = builder.imageVersions;
    	extra = builder.extraLabel;
    	extraText = builder.extraTag;
    	// flags is an Integer filled from the builder's int, which starts at 0, so hasFlag never
    	// sees null for instances made by build.
    	flags = builder.flags;    	
    }

    public String getInfo() {
        return info;
    }

    public String getLogo() {
        return logo;
    }

    public String getPersonId() {
        return personId;
    }

    public String getRole() {
        return role;
    }


    public String getSubtitle() {
        return subtitle;
    }
    
    /**
     * True when any bit of the mask is set in flags; e.g. flags 0x104 makes both hasFlag(256) and
     * hasFlag(4) true.
     */
    public boolean hasFlag(int flag) {
    	return (flag & flags) != 0;
    }
    
    @Override
    public String getTitle() {
    	return title;
    }

    /**
     * Builder for {@link PressInfo}.
     */
    private static class PressInfoBuilder {
        
        /**
         * Holds values until build; string fields that are never set stay null and flags stays 0,
         * and those values pass straight into the PressInfo.
         */
        private String id;
        private String title;
        private String subtitle;
        private String dateTime;
        private String info;
        private String personId;
        private String role;
        private String companyId;
        private int sortOrder;
    	private String logo;
    	private String logoVersion;
    	private String images;
    	private String imageTexts;
    	private String imageVersions;
    	private String extraLabel;
    	private String extraTag;
    	private int flags = 0;

        public PressInfoBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each setter stores its value and returns this so calls can be chained; calling one twice
         * keeps the last value.
         */
        public PressInfoBuilder setPersonId(String personId) {
            this.personId = personId;
            return this;
        }

        public PressInfoBuilder setRole(String role) {
            this.role = role;
            return this;
        }

        public PressInfoBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public PressInfoBuilder setDateTime(String dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        /**
         * Can be called more than once; each call creates a new PressInfo from the builder's
         * current values.
         */
        public PressInfo build() {
            return new PressInfo(this);
        }

        public PressInfoBuilder setCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }
        
        public PressInfoBuilder setFlags(int flags) {
        	this.flags = flags;
        	return this;
        }
        
        public PressInfoBuilder setImageTexts(String imageTexts) {
        	this.imageTexts = imageTexts;
        	return this;
        }
        
        public PressInfoBuilder setImageVersions(String imageVersions) {
        	this.imageVersions = imageVersions;
        	return this;
        }
        
        public PressInfoBuilder setImages(String images) {
        	this.images = images;
        	return this;
        }
        
        public PressInfoBuilder setInfo(String info) {
        	this.info = info;
        	return this;
        }
        
    	public PressInfoBuilder setLogo(String logo) {
    		this.logo = logo;
    		return this;
    	}
    	
    	public PressInfoBuilder setLogoVersion(String logoVersion) {
    		this.logoVersion = logoVersion;
    		return this;
    	}
    }

    @Override
    public EntityType getType() {
    	return EntityType.PRESSINFO;
    }
    
    /**
     * An entry with flag 256 set cannot be selected; flags 0 or any mask without that bit leaves
     * it selectable.
     */
    @Override
    public boolean isSelectable() {
		return !hasFlag(256);
	}
    
	public String getCompanyId() {
		return companyId;
	}

	public String getImageTexts() {
		return imageTexts;
	}
	
    public String getImageVersions() {
    	return imageVersions;
    }
	
	public String getImages() {
		return images;
	}

}
