/*
 * Immutable exhibitor record read from a database cursor through fromObject and a private builder.
 * The constructor splits the pipe-separated hall and stand text into parallel arrays. Those arrays
 * are matched against booth places from the database to report hall/stand labels with no booth.
 * Places, the catalog key and the parent company all fall back to, or come from, the record named
 * by parentId. Social media links are loaded on first use. Equality and hash codes rest only on
 * the key, which comes from the persistent-id column, not the row id.
 */
package app.model3;

import android.database.Cursor;
import android.text.TextUtils;

import app.database2.AppDatabase;
import app.favourites.EntityType;
import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Company extends BaseEntry implements BookmarkItem, HasPlaces, HasMedia {

	private final String title;
	private final String address;
	private final String city;
	private final String postalCode;
	private final String land;
	private final String phone;
	private final String mobilePhone;
	private final String fax;
	private final String email;
	private final String web;
	private final String info;
	private final String profile;
	private final String profileUrl;
	/**
	 * Not final, because fromCursor sets it after the builder has run.
	 */
	private String contactUrl;
	private final String stand;
	private final String parentId;
	private final String logo;
	private final String logoVersion;
	private final String images;
	private final String imageTexts;
	private final String splashId;
	private final String listIcon;
	private final int flags;
	private final Integer segments;

	private final String mainExhibitorId;
	private final String keyVisual;
	private final String keyVisualVersion;

	private String hall;
	/**
	 * Null when the hall or stand text is empty. Otherwise element i of one array pairs with
	 * element i of the other.
	 */
	private String[] standParts;
	private String[] hallParts;

    /**
     * Null until the first getMedia call, which fills and caches it.
     */
    private ArrayList <SocialLink> media;
	/**
	 * Derived from bit 0x2 of flags in the constructor.
	 */
	private boolean featured;

	/**
	 * Private: callers go through fromObject. The contact URL has no builder field, so it is
	 * assigned to the finished object.
	 */
	private static Company fromCursor(final Cursor cursor) {
		CompanyBuilder builder = new CompanyBuilder(AppUtils.getStringColumn(cursor,"ID"), AppUtils.getStringColumn(cursor,"NAME"));
		builder.setInfo(AppUtils.getStringColumn(cursor,"INFO")).setProfile(AppUtils.getStringColumn(cursor,"PROFIL")).setProfileUrl(AppUtils.getStringColumn(cursor,"PROFILURL"));
		builder.setLand(AppUtils.getStringColumn(cursor,"LAND")).setCity(AppUtils.getStringColumn(cursor,"STADT")).setPhone(AppUtils.getStringColumn(cursor,"TELEFON")).setMobilePhone(AppUtils.getStringColumn(cursor,"MOBILTELEFON")).setWeb(AppUtils.getStringColumn(cursor,"WEB")).setEmail(AppUtils.getStringColumn(cursor,"EMAIL")).setFax(AppUtils.getStringColumn(cursor,"FAX"));
		builder.setPostalCode(AppUtils.getStringColumn(cursor,"PLZ")).setAddress(AppUtils.getStringColumn(cursor,"ADRESSE")).setHall(AppUtils.getStringColumn(cursor,"HALLE")).setStand(AppUtils.getStringColumn(cursor,"STAND")).setParentId(AppUtils.getStringColumn(cursor, "PARENT_ID")).setPersistentId(AppUtils.getStringColumn(cursor, "PERSISTENTE_ID"));
		builder.setLogo(AppUtils.getStringColumn(cursor,"LOGO")).setLogoVersion(AppUtils.getStringColumn(cursor,"LOGO_VERSION")).setImages(AppUtils.getStringColumn(cursor,"BILDER")).setImageTexts(AppUtils.getStringColumn(cursor,"BILDER_TEXTE")).setSortOrder(AppUtils.getStringColumn(cursor,"S_ORDER"));
		builder.setSplashId(AppUtils.getStringColumn(cursor,"SPLASH_ID")).setListIcon(AppUtils.getStringColumn(cursor,"LISTENICON")).setMainExhibitorId(AppUtils.getStringColumn(cursor,"HAUPTAUSSTELLER_ID")).setFlags(AppUtils.getIntegerColumn(cursor,"FLAGS")).setSegments(AppUtils.getIntegerColumn(cursor,"SEGMENTE")).setKeyVisual(AppUtils.getStringColumn(cursor,"KEYVISUAL")).setKeyVisualVersion(AppUtils.getStringColumn(cursor,"KEYVISUAL_VERSION"));
		Company company = builder.build();
		company.contactUrl = AppUtils.getStringColumn(cursor, "KONTAKTURL");
		return company;
	}

	/**
	 * Loads media on demand.
	 */
	private void loadMedia() {
        // A fresh list replaces any earlier one, so the result holds exactly the rows of this
        // query.
        media = new ArrayList <SocialLink> ();

        // Social links are looked up by the persistent key with category "F". Each row's S_TYP
        // label is mapped to a SocialType, and its S_URL is kept.
        final Cursor cursor = AppDatabase.INSTANCE.findSocialLinks(this.key, "F");

        while(cursor.moveToNext()) {
            SocialLink.SocialType type = SocialLink.SocialType.fromLabel(AppUtils.getStringColumn(cursor, "S_TYP"));
            String url = AppUtils.getStringColumn(cursor, "S_URL");
            SocialLink sMedia = new SocialLink(type, url);
            media.add(sMedia);
        }

        // The cursor is closed once every row has been read.
        cursor.close();
    }

	/**
	 * Only a Cursor is accepted. Any other type raises IllegalArgumentException naming its class.
	 * A null argument fails the instanceof check and then throws NullPointerException at
	 * getClass().
	 */
	public static Company fromObject(Object cursor) {
		if(cursor instanceof Cursor) {
			return Company.fromCursor((Cursor)cursor);
		} else {
			throw new IllegalArgumentException("Not supported: " + cursor.getClass().getName());
		}
	}

	/**
	 * Matches the hall/stand entries of this company against its places.
	 * @return the hall/stand labels that no place matches
	 */
	public ArrayList <String> getUnmatchedLabels() {
		// The places query runs before any early return, so every call hits the database.
		final List <Exhibit> places = this.getPlaces();
		final ArrayList <String> unmatched = new ArrayList <String> ();

		// Check if hall/stand is set
		if (hallParts == null) {
			return unmatched;
		}

		// When every hall entry has a stand entry and there are at least as many places as stand
		// entries, every entry counts as matched and nothing is reported.
		if (standParts != null && hallParts.length <= standParts.length && standParts.length <= places.size()) {
			// Example: hall "A|B", stand "1|2" and two places returns an empty list without
			// comparing any names.
			return unmatched;
		}

		// Keys are lowercased, so matching ignores case, and equal labels collapse into one entry.
		final HashMap <String, String> unmatchedHalls = new HashMap <String, String> ();

		// Create map with foreign spots
		for (int i = 0; i < hallParts.length; ++i) {
			if (standParts == null || i >= standParts.length) {
				// A hall without a stand at the same index is keyed by the lowercased hall alone
				// and shown as the hall text alone.
				unmatchedHalls.put(hallParts[i].toLowerCase(), hallParts[i]);
			} else {
				// Key is "hall_stand" in lowercase, and the value is the display label joined by
				// the app's hall/stand separator. Example: hall "A|B", stand "12" gives {"a_12":
				// "A<sep>12", "b": "B"}.
				unmatchedHalls.put(hallParts[i].toLowerCase() + "_" + standParts[i].toLowerCase(), hallParts[i] + SymeVexCFApp.getInstance().hallStandSeparator + standParts[i]);
			}
		}

		// Remove non-foreign spots
		for (final Exhibit hall : places) {
			// Each place removes the key built from its hall and name the same way. Continuing the
			// example, a place with hall "A" and name "12" removes "a_12" and leaves ["B"].
			unmatchedHalls.remove(hall.getHall().toLowerCase() + "_" + hall.getName().toLowerCase());
		}

		// Adds the remains to unmatched arraylist
		unmatched.addAll(unmatchedHalls.values());

		// Labels come out in HashMap value order, which has no defined sequence.
		return unmatched;
	}

	public Company getParentCompany() {
		// Only a null or empty parentId skips the database lookup. The lookup may also return
		// null.
		if(!TextUtils.isEmpty(parentId)) {
			return AppDatabase.INSTANCE.findCompany(parentId);
		} else {
			return null;
		}
	}

	public boolean hasContactInfo() {
		return !TextUtils.isEmpty(getFullAddress())
				|| !TextUtils.isEmpty(phone)
				|| !TextUtils.isEmpty(mobilePhone)
				|| !TextUtils.isEmpty(fax)
				|| !TextUtils.isEmpty(email)
				|| !TextUtils.isEmpty(web);
	}

	@Override
	public String getCatalogKey() {
		// When a parent company is found, its key is used, so a child shares the parent's ranking
		// state through BaseEntry's fetchCount and getRank.
		BaseItem parentCompany = getParentCompany();
		return parentCompany != null ? parentCompany.key : key;
	}

    public boolean isMainExhibitor() {
        // True only when mainExhibitorId is not "-1" and equals this company's own key, ignoring
        // case.
        return hasValidParentId() && this.getKey().equalsIgnoreCase(this.getMainExhibitorId());
    }

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Company other = (Company) obj;
		// Two keys are equal when both are null or when equals holds. This matches hashCode, which
		// also uses only the key.
		if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
			return false;
		}
		return true;
	}

    @Override
    public List<SocialLink> getMedia() {
        // The first call loads and caches the list, even when it is empty, so later calls return
        // the same list without a query.
        if (media == null) {
            loadMedia();
        }

        return media;
    }

	@Override
	public List<Exhibit> getPlaces() {
		// Booths are looked up by row id first. Only when that gives null or an empty list, and
		// hasParentId holds, are the parent's booths used instead.
		List <Exhibit> childBooths;

		// get children booths
		childBooths = AppDatabase.INSTANCE.findBoothsByCompany(this.id);
		// if children dont have booths and parentId is set, get booth from parent
		if ((childBooths == null || childBooths.isEmpty()) && hasParentId()) {
			childBooths = AppDatabase.INSTANCE.findBoothsByCompany(this.parentId);
		}

		return childBooths;
	}

    /**
     * Parts are separated by newlines. Example: "Main 1", "12345", "Town", "DE" gives "Main
     * 1\n12345 Town\nDE". trim removes a trailing newline when the country is empty.
     */
    public String getFullAddress() {
		StringBuilder readableAddress = new StringBuilder();
		readableAddress.append(getAddress());
		if (readableAddress.length() != 0) {
			readableAddress.append("\n");
		}
		String plz = getPostalCode();
		if (!TextUtils.isEmpty(plz)) {
			readableAddress.append(plz);
			readableAddress.append(" ");
		}
		readableAddress.append(getCity());
		if (readableAddress.length() != 0) {
			readableAddress.append("\n");
		}
		readableAddress.append(getLand());
		return readableAddress.toString().trim();
	}

	private Company(final CompanyBuilder builder) {
        this.id = builder.id;
		this.title = builder.name;
		this.sortOrder = builder.sortOrder;
		this.address = builder.address;
		this.city = builder.city;
		this.postalCode = builder.postalCode;
		this.land = builder.land;
		this.phone = builder.phone;
		this.mobilePhone = builder.mobilePhone;
		this.fax = builder.fax;
		this.email = builder.email;
		this.web = builder.web;
		this.info = builder.info;
		this.profile = builder.profile;
		this.profileUrl = builder.profileUrl;
		this.hall = builder.hall;
		if(!TextUtils.isEmpty(hall)) {
			// split takes a regex, so the pipe is escaped. A bare "|" would match the empty string
			// and split between every character.
			this.hallParts = hall.split("\\|");
		}
		this.stand = builder.stand;
		if(!TextUtils.isEmpty(stand)) {
			this.standParts = stand.split("\\|");
		}
		this.parentId  = builder.parentId;
		// The key comes from the persistent id, not the row id. equals, hashCode, getCatalogKey
		// and loadMedia all depend on it.
		this.key = builder.persistentId;
		this.logo = builder.logo;
		this.logoVersion = builder.logoVersion;
		this.extra = builder.extraA;
		this.extraText = builder.extraB;
		this.images = builder.images;
		this.imageTexts = builder.imageTexts;
		this.splashId = builder.splashId;
		this.level = builder.extraCount;
		this.listIcon = builder.listIcon;
		this.flags = builder.flags;
		this.segments = builder.segments;
        this.media = null;
		this.mainExhibitorId = builder.mainExhibitorId;
		this.keyVisual = builder.keyVisual;
		this.keyVisualVersion = builder.keyVisualVersion;

		// 0x1 << 1 is 2, so the company is featured when bit 2 of flags is set.
		this.featured = ((flags & (0x1 << 1)) != 0);
	}

	/**
	 * Like the other location getters, this maps null and the text "null" to "".
	 */
	public String getAddress() {
		return address != null && !address.equals("null") ? address : "";
	}

	public String getLand() {
		return land != null && !land.equals("null") ? land : "";
	}

    public String getEmail() {
		return email;
	}

	public String getFax() {
		return fax;
	}

	public String getHall() {
		return hall;
	}

	public String getMainExhibitorId() {
		return mainExhibitorId;
	}

	public String getImages() {
		return images;
	}

	public String getInfo() {
		return info;
	}

	public String getKeyVisual() {
		return keyVisual;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoVersion() {
		return logoVersion;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getParentId() {
		return parentId;
	}

	public String getPhone() {
		return phone;
	}

	public String getProfile() {
		return profile;
	}

	/**
	 * The company's contact page for appointment requests (KONTAKTURL), or null when it has none.
	 */
	public String getContactUrl() {
		return TextUtils.isEmpty(contactUrl) ? null : contactUrl;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public Integer getSegments() {
		return segments;
	}

	public String getSplashId() {
		return splashId;
	}

	public String getStand() {
		return stand;
	}

	public String getWeb() {
		return web;
	}

	public String getPostalCode() {
		return postalCode != null && !postalCode.equals("null") ? postalCode : "";
	}

	public boolean hasFlag(final int flag) {
		return (flag & flags) != 0;
	}

	public boolean hasParentId() {
		// False for an empty parentId or for "-1". Any other value counts as having a parent.
		return !(parentId.equals("") || parentId.equals("-1"));
	}

	public boolean hasValidParentId() {
		// Despite the name, this tests mainExhibitorId, not parentId: it is false only for "-1",
		// compared ignoring case.
		return !"-1".equalsIgnoreCase(this.getMainExhibitorId());
	}

	public boolean isFeatured() {
		return featured;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int hashCode() {
		// Computes 71 * 5 + the key's hash, or 355 when the key is null.
		int hash = 5;
		hash = 71 * hash + (this.key != null ? this.key.hashCode() : 0);
		return hash;
	}

	@Override
	public EntityType getType() {
		return EntityType.COMPANY;
	}

	public String getImageTexts() {
		return imageTexts;
	}

	public String getCity() {
		return city != null && !city.equals("null") ? city : "";
	}

	@Override
	public boolean isSelectable() {
		// 64<<2 is 256, so the company is selectable unless bit 256 is set.
		return !hasFlag(64<<2);
	}

	/**
	 * The id and name are fixed at construction. String fields default to "" and flags and
	 * segments to 0, so a setter that is never called leaves an empty value rather than null.
	 */
	private static class CompanyBuilder {

		private final String id;
		private final String name;
		private String sortOrder;
		private String address = "";
		private String city = "";
		private String postalCode = "";
		private String phone = "";
		private String mobilePhone = "";
		private String fax = "";
		private String land = "";
		private String email = "";
		private String web = "";
		private String info = "";
		private String profile = "";
		private String profileUrl = "";
		private String hall = "";
		private String stand = "";
		private String parentId = "";
		private String persistentId = "";
		private String logo = "";
		private String logoVersion = "";
		private String images = "";
		private String imageTexts = "";
		private String extraA = "";
		private String extraB = "";
		private String splashId = "";
		private int extraCount;
		private String listIcon = "";
		private int flags = 0;
		private Integer segments = 0;

		private String mainExhibitorId = "";
		private String keyVisual = "";
		private String keyVisualVersion = "";

		public CompanyBuilder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		public CompanyBuilder setAddress(final String address) {
			this.address = address;
			return this;
		}

		public Company build() {
			return new Company(this);
		}

		public CompanyBuilder setImageTexts(final String imageTexts) {
			this.imageTexts = imageTexts;
			return this;
		}

		public CompanyBuilder setCity(final String city) {
			this.city = city;
			return this;
		}

		public CompanyBuilder setLand(final String land) {
			this.land = land;
			return this;
		}

		public CompanyBuilder setEmail(final String email) {
			this.email = email;
			return this;
		}

		public CompanyBuilder setFax(final String fax) {
			this.fax = fax;
			return this;
		}

		public CompanyBuilder setFlags(final int flags) {
			this.flags = flags;
			return this;
		}

		public CompanyBuilder setHall(final String hall) {
			this.hall = hall;
			return this;
		}

		public CompanyBuilder setMainExhibitorId(final String mainExhibitorId) {
			this.mainExhibitorId = mainExhibitorId;
			return this;
		}

		public CompanyBuilder setImages(final String images) {
			this.images = images;
			return this;
		}

		public CompanyBuilder setInfo(final String info) {
			this.info = info;
			return this;
		}

		public CompanyBuilder setKeyVisual(final String keyVisual) {
			this.keyVisual = keyVisual;
			return this;
		}

		public CompanyBuilder setKeyVisualVersion(String keyVisualVersion) {
			this.keyVisualVersion = keyVisualVersion;
			return this;
		}

		public CompanyBuilder setListIcon(final String listIcon) {
			this.listIcon = listIcon;
			return this;
		}


		public CompanyBuilder setLogo(final String logo) {
			this.logo = logo;
			return this;
		}

		public CompanyBuilder setLogoVersion(final String logoVersion) {
			this.logoVersion = logoVersion;
			return this;
		}

		public CompanyBuilder setMobilePhone(final String mobilePhone) {
			this.mobilePhone = mobilePhone;
			return this;
		}

		public CompanyBuilder setParentId(final String parentId) {
			this.parentId = parentId;
			return this;
		}

		public CompanyBuilder setPersistentId(final String persistentId) {
			this.persistentId = persistentId;
			return this;
		}

		public CompanyBuilder setPhone(final String phone) {
			this.phone = phone;
			return this;
		}

		public CompanyBuilder setProfile(final String profile) {
			this.profile = profile;
			return this;
		}

		public CompanyBuilder setProfileUrl(final String profileUrl) {
			this.profileUrl = profileUrl;
			return this;
		}

		public CompanyBuilder setSortOrder(final String sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public CompanyBuilder setSegments(final int segments) {
			this.segments = segments;
			return this;
		}

		public CompanyBuilder setSplashId(final String splashId) {
			this.splashId = splashId;
			return this;
		}

		public CompanyBuilder setStand(final String stand) {
			this.stand = stand;
			return this;
		}

		public CompanyBuilder setWeb(final String web) {
			this.web = web;
			return this;
		}

		public CompanyBuilder setPostalCode(final String postalCode) {
			this.postalCode = postalCode;
			return this;
		}
	}
}
