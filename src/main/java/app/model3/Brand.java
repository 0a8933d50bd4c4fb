/*
 * Immutable brand record built from one database row through a private builder. Location getters
 * turn null and the literal text "null" into empty strings. The full address and the contact check
 * are built from those cleaned values. A flags bitmask decides selectability, and the row id
 * doubles as the key, so catalog and ranking state in BaseEntry are keyed by id.
 */
package app.model3;

import android.database.Cursor;
import android.text.TextUtils;

import app.favourites.EntityType;
import app.util.AppUtils;

public class Brand extends BaseEntry implements BookmarkItem {

	private final String title;
	private final String address;
	private final String city;
	private final String postalCode;
	private final String country;
	private final String phone;
	private final String mobilePhone;
	private final String fax;
	private final String email;
	private final String web;
	private final String info;
	private final String logo;
	private final String splashId;
	private final String firmaId;
	private final String firma;
	private final int flags;

	/**
	 * Only ID and NAME are required by the builder. Every other column is copied as read, and
	 * FLAGS is unboxed into the builder's int.
	 */
	public static Brand fromCursor(final Cursor cursor) {
		final BrandBuilder builder = new BrandBuilder(AppUtils.getStringColumn(cursor,"ID"), AppUtils.getStringColumn(cursor,"NAME"));
		builder.setInfo(AppUtils.getStringColumn(cursor,"INFO")).setCountry(AppUtils.getStringColumn(cursor,"LAND")).setCity(AppUtils.getStringColumn(cursor,"STADT"));
		builder.setPhone(AppUtils.getStringColumn(cursor,"TELEFON")).setMobilePhone(AppUtils.getStringColumn(cursor,"MOBILTELEFON")).setWeb(AppUtils.getStringColumn(cursor,"WEB")).setEmail(AppUtils.getStringColumn(cursor,"EMAIL")).setFax(AppUtils.getStringColumn(cursor,"FAX"));
		builder.setPostalCode(AppUtils.getStringColumn(cursor,"PLZ")).setAddress(AppUtils.getStringColumn(cursor,"ADRESSE")).setLogo(AppUtils.getStringColumn(cursor,"LOGO")).setSortOrder(AppUtils.getStringColumn(cursor,"S_ORDER"));
		builder.setSplashId(AppUtils.getStringColumn(cursor,"SPLASH_ID")).setFirmaId(AppUtils.getStringColumn(cursor,"FIRMA_ID")).setFirma(AppUtils.getStringColumn(cursor,"FIRMA")).setFlags(AppUtils.getIntegerColumn(cursor,"FLAGS"));
		return builder.build();
	}

	/**
	 * True when the cleaned address or any one phone, fax, email or web field is non-empty.
	 * Because getFullAddress trims, a record with no location parts counts as having no address.
	 */
	public boolean hasContactInfo() {
		return !TextUtils.isEmpty(getFullAddress())
				|| !TextUtils.isEmpty(phone)
				|| !TextUtils.isEmpty(mobilePhone)
				|| !TextUtils.isEmpty(fax)
				|| !TextUtils.isEmpty(email)
				|| !TextUtils.isEmpty(web);
	}

    /**
     * Example: address "Main 1", postal code "12345", city "Town", country "" gives "Main 1, 12345
     * Town " and is trimmed to "Main 1, 12345 Town". The comma is left out when the address is
     * empty, and with all four parts empty the result is "".
     */
    public String getFullAddress() {
		return (getAddress() + ("".equals(getAddress()) ? "" : ", ") + getPostalCode() + " " + getCity()
                + " " + getCountry()).trim();
	}

	private Brand(final BrandBuilder builder) {
        this.id = builder.id;
		this.title = builder.title;
		this.sortOrder = builder.sortOrder;
		this.address = builder.address;
		this.city = builder.city;
		this.postalCode = builder.postalCode;
		this.country = builder.country;
		this.phone = builder.phone;
		this.mobilePhone = builder.mobilePhone;
		this.fax = builder.fax;
		this.email = builder.email;
		this.web = builder.web;
		this.info = builder.info;
		// The key is the same value as the id, unlike Company, which takes its key from a separate
		// column.
		this.key = builder.id;
		this.logo = builder.logo;
		this.extra = builder.extra;
		this.extraText = builder.extraText;
		this.splashId = builder.splashId;
		this.level = builder.level;
		this.firmaId = builder.firmaId;
		this.firma = builder.firma;
		this.flags = builder.flags;
	}

	public String getEmail() {
		return email;
	}

	public String getFax() {
		return fax;
	}

	public String getInfo() {
		return info;
	}

	public String getLogo() {
		return logo;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getPhone() {
		return phone;
	}

	public String getSplashId() {
		return splashId;
	}

	/**
	 * Each location getter treats null and the string "null" the same, so callers can concatenate
	 * the result without null checks.
	 */
	public String getAddress() {
		return address != null && !address.equals("null") ? address : "";
	}

	public String getPostalCode() {
		return postalCode != null && !postalCode.equals("null") ? postalCode : "";
	}

	/**
	 * True if any bit of the argument is set in flags, so a multi-bit mask matches on any one of
	 * its bits.
	 */
	public boolean hasFlag(final int flag) {
		return (flag & flags) != 0;
	}

	public String getCountry() {
		return country != null && !country.equals("null") ? country : "";
	}

	public String getWeb() {
		return web;
	}

	@Override
	public EntityType getType() {
		return EntityType.BRAND;
	}

	public String getFirmaId() {
		return firmaId;
	}

	public String getCity() {
		return city != null && !city.equals("null") ? city : "";
	}

	@Override
	public boolean isSelectable() {
		// 64<<2 is 256, so a brand is selectable unless bit 256 is set.
		return !hasFlag(64<<2);
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The id and title are fixed at construction. Every other field stays null, and flags stays 0,
	 * unless its setter is called. Each setter returns the builder for chaining.
	 */
	private static class BrandBuilder {

		private final String id;
		private final String title;
		private String sortOrder;
		private String address;
		private String city;
		private String postalCode;
		private String country;
		private String phone;
		private String mobilePhone;
		private String fax;
		private String email;
		private String web;
		private String info;
		private String logo;
		private String extra;
		private String extraText;
		private String splashId;
		private int level;
		private String firmaId;
		private String firma;
		private int flags = 0;

		public BrandBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public BrandBuilder setCountry(final String country) {
			this.country = country;
			return this;
		}

		public BrandBuilder setEmail(final String email) {
			this.email = email;
			return this;
		}

		public BrandBuilder setFax(final String fax) {
			this.fax = fax;
			return this;
		}

		public BrandBuilder setFlags(final int flags) {
			this.flags = flags;
			return this;
		}

		public BrandBuilder setInfo(final String info) {
			this.info = info;
			return this;
		}

		public BrandBuilder setLogo(final String logo) {
			this.logo = logo;
			return this;
		}

		public BrandBuilder setMobilePhone(final String mobilePhone) {
			this.mobilePhone = mobilePhone;
			return this;
		}

		public BrandBuilder setPhone(final String phone) {
			this.phone = phone;
			return this;
		}

		public BrandBuilder setSortOrder(final String sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public BrandBuilder setSplashId(final String splashId) {
			this.splashId = splashId;
			return this;
		}

		public BrandBuilder setWeb(final String web) {
			this.web = web;
			return this;
		}

		public BrandBuilder setPostalCode(final String postalCode) {
			this.postalCode = postalCode;
			return this;
		}

		public BrandBuilder setAddress(final String address) {
			this.address = address;
			return this;
		}

		/**
		 * Each call creates a new Brand from the builder's current values.
		 */
		public Brand build() {
			return new Brand(this);
		}

		public BrandBuilder setCity(final String city) {
			this.city = city;
			return this;
		}

		public BrandBuilder setFirma(final String firma) {
			this.firma = firma;
			return this;
		}

		public BrandBuilder setFirmaId(final String firmaId) {
			this.firmaId = firmaId;
			return this;
		}
	}
}
