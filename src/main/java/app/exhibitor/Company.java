/*
 * Holds one company row, filled from a cursor either with the list columns alone or with the list
 * plus the detail columns, and duplicated field by field through the copy constructor behind
 * copy(). The sort order may carry a leading prefix; cleanSortOrder strips it, and
 * withCleanSortOrder puts the stripped value on a copy. Hall and stand values are stored in the
 * primaryValues and secondaryValues fields inherited from MultiValueItem. The selected and
 * expanded flags are UI state and take no part in equality.
 */
package app.exhibitor;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.MultiValueItem;
import app.model2.Named;

public final class Company extends MultiValueItem implements Named, Labeled {

	//region Model fields
	protected String
			address = "",
			city = "",
			country = "",
			email = "",
			fax = "",
			info = "",
			profile = "",
			listIcon = "",
			logo = "",
			name = "",
			parentId = "",
			phone = "",
			mobilePhone = "",
			profileUrl = "",
			splashId = "",
			web = "",
			zip = "",
			sortOrder = "";
	private String keywords = "";
	protected Integer segments = 0;
	//UI
	private boolean
			selected = false,
			expanded = false;

	protected String titleCache = null;
	private String mainExhibitorId = "";
	protected String standId;
	//endregion

	//region Utility
	// strips the leading sort prefix from the sort order
	public String cleanSortOrder() {
		// Rules, checked in order: a leading space with another space at index 2 drops 3 chars ("
		// X Foo" gives "Foo"); otherwise a " A0" or " B0" start drops 4 chars (" A01Foo" gives
		// "Foo"); any other leading space drops 1 char (" Foo" gives "Foo").
		String s = sortOrder;
		if (null != s && s.startsWith(" ")) {
			if (sortOrder.length() > 3 && sortOrder.charAt(2) == ' ') {
				return sortOrder.substring(3);
			} else if (sortOrder.length() > 4 && (sortOrder.startsWith(" A0") || sortOrder.startsWith(" B0"))) {
				return sortOrder.substring(4);
			} else {
				return sortOrder.substring(1);
			}
		}
		// Null, or a value without a leading space, comes back as the very same instance;
		// withCleanSortOrder relies on that identity.
		return sortOrder;
	}

	@Override
	public String getLabel() {
		// The label is name, values text and keywords joined by newlines, built once. An empty
		// cache is rebuilt on every call. titleCache does not take part in equals and hashCode,
		// so filling it changes neither.
		if (TextUtils.isEmpty(titleCache)) {
			// The result is cached in titleCache, and the copy constructor does not carry it over,
			// so a copy builds its own label.
			titleCache = joinWithNewline(getCompanyName(), joinWithComma());
			if (!TextUtils.isEmpty(getKeywords())) {
				titleCache = joinWithNewline(titleCache, getKeywords());
			}
		}
		return titleCache;
	}

	//endregion


	//region Equals, hashCode
	@Override
	public boolean equals(final Object o) {
		// Compares the model fields plus mainExhibitorId. itemId, flags, keywords, titleCache,
		// standId and the UI flags do not take part.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final Company that = (Company) o;

		if (address != null ? !address.equals(that.address) : that.address != null) {
			return false;
		}
		if (city != null ? !city.equals(that.city) : that.city != null) {
			return false;
		}
		if (country != null ? !country.equals(that.country) : that.country != null) {
			return false;
		}
		if (email != null ? !email.equals(that.email) : that.email != null) {
			return false;
		}
		if (fax != null ? !fax.equals(that.fax) : that.fax != null) {
			return false;
		}
		// segments is a boxed Integer, so it is compared with equals by value, not by reference.
		if (segments != null ? !segments.equals(that.segments) : that.segments != null) {
			return false;
		}
		if (info != null ? !info.equals(that.info) : that.info != null) {
			return false;
		}
		if (profile != null ? !profile.equals(that.profile) : that.profile != null) {
			return false;
		}
		if (listIcon != null ? !listIcon.equals(that.listIcon) : that.listIcon != null) {
			return false;
		}
		if (logo != null ? !logo.equals(that.logo) : that.logo != null) {
			return false;
		}
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		if (parentId != null ? !parentId.equals(that.parentId) : that.parentId != null) {
			return false;
		}
		if (phone != null ? !phone.equals(that.phone) : that.phone != null) {
			return false;
		}
		if (mobilePhone != null ? !mobilePhone.equals(that.mobilePhone) : that.mobilePhone != null) {
			return false;
		}
		if (profileUrl != null ? !profileUrl.equals(that.profileUrl) : that.profileUrl != null) {
			return false;
		}
		if (splashId != null ? !splashId.equals(that.splashId) : that.splashId != null) {
			return false;
		}
		if (web != null ? !web.equals(that.web) : that.web != null) {
			return false;
		}
		if (zip != null ? !zip.equals(that.zip) : that.zip != null) {
			return false;
		}
		if (sortOrder != null ? !sortOrder.equals(that.sortOrder) : that.sortOrder != null) {
			return false;
		}
		if (mainExhibitorId != null ? !mainExhibitorId.equals(that.mainExhibitorId) : that.mainExhibitorId != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds in the same fields as equals, in the same order, so equal companies hash alike; a
		// field added to one method must be added to the other.
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (fax != null ? fax.hashCode() : 0);
		result = 31 * result + (segments != null ? segments.hashCode() : 0);
		result = 31 * result + (info != null ? info.hashCode() : 0);
		result = 31 * result + (profile != null ? profile.hashCode() : 0);
		result = 31 * result + (listIcon != null ? listIcon.hashCode() : 0);
		result = 31 * result + (logo != null ? logo.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (parentId != null ? parentId.hashCode() : 0);
		result = 31 * result + (phone != null ? phone.hashCode() : 0);
		result = 31 * result + (mobilePhone != null ? mobilePhone.hashCode() : 0);
		result = 31 * result + (profileUrl != null ? profileUrl.hashCode() : 0);
		result = 31 * result + (splashId != null ? splashId.hashCode() : 0);
		result = 31 * result + (web != null ? web.hashCode() : 0);
		result = 31 * result + (zip != null ? zip.hashCode() : 0);
		result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
		result = 31 * result + (mainExhibitorId != null ? mainExhibitorId.hashCode() : 0);
		return result;
	}
	//endregion


	//region Row ops
	public Company withCleanSortOrder() {
		// Returns a copy with the stripped sort order, or null when nothing was stripped. The !=
		// test compares references, which works only because cleanSortOrder hands back the same
		// instance when it strips nothing.
		final String s = cleanSortOrder();
		if (sortOrder != s) {
			final Company clone = (Company) copy();
			clone.sortOrder = s;
			//noinspection ConstantConditions
			if (this.sortOrder.startsWith(" B0")) {
				clone.removeFlag(4);
			}
			return clone;
		}
		return null;
	}

	public Company loadDetailsFromCursor(final Cursor c) {
		// Reads the list columns first, then the detail-only columns, each with "" as the default
		// given to CursorHelper. LAND is read by both steps.
		loadListFromCursor(c);
		address = CursorHelper.getString(c, "ADRESSE", "");
		city = CursorHelper.getString(c, "STADT", "");
		country = CursorHelper.getString(c, "LAND", "");
		email = CursorHelper.getString(c, "EMAIL", "");
		fax = CursorHelper.getString(c, "FAX", "");
		info = CursorHelper.getString(c, "INFO", "");
		profile = CursorHelper.getString(c, "PROFIL", "");
		phone = CursorHelper.getString(c, "TELEFON", "");
		mobilePhone = CursorHelper.getString(c, "MOBILTELEFON", "");
		profileUrl = CursorHelper.getString(c, "PROFILURL", "");
		splashId = CursorHelper.getString(c, "SPLASH_ID", "");
		web = CursorHelper.getString(c, "WEB", "");
		zip = CursorHelper.getString(c, "PLZ", "");
		return this;
	}

	public Company loadFromCursor(final Cursor cursor, boolean readStandId) {
		// itemId, flags, primaryValues and secondaryValues are fields inherited from the base
		// class. Fields read only by loadDetailsFromCursor keep their current values, which are ""
		// on a new object.
		this.itemId = CursorHelper.getString(cursor, "ID", "");
		this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
		this.segments = CursorHelper.getInteger(cursor, "SEGMENTE", 0);
		this.listIcon = CursorHelper.getString(cursor, "LISTENICON", "");
		this.logo = CursorHelper.getString(cursor, "LOGO", "");
		this.name = CursorHelper.getString(cursor, "NAME", "");
		this.parentId = CursorHelper.getString(cursor, "PARENT_ID", "");
		this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");
		this.keywords = CursorHelper.getString(cursor, "SUCHWORTLISTE", "");
		this.primaryValues = CursorHelper.getString(cursor, "HALLE", "");
		this.secondaryValues = CursorHelper.getString(cursor, "STAND", "");
		this.country = CursorHelper.getString(cursor, "LAND", "");
		this.mainExhibitorId = CursorHelper.getString(cursor, "HAUPTAUSSTELLER_ID", "");
		// When readStandId is false, standId keeps its previous value, which is null on a new
		// Company.
		if (readStandId) {

			this.standId = CursorHelper.getString(cursor, "STAND_ID", "");
		}
		return this;
	}
	//endregion

	public Company() {
		super();
	}

	protected Company(final Company source) {
		// super(source) copies the base-class state. selected, expanded and titleCache are not
		// copied, so a copy starts unselected, collapsed and with no cached label.
		super(source);

		address = source.address;
		city = source.city;
		country = source.country;
		email = source.email;
		fax = source.fax;
		segments = source.segments;
		info = source.info;
		profile = source.profile;
		listIcon = source.listIcon;
		logo = source.logo;
		name = source.name;
		parentId = source.parentId;
		phone = source.phone;
		mobilePhone = source.mobilePhone;
		profileUrl = source.profileUrl;
		splashId = source.splashId;
		web = source.web;
		zip = source.zip;
		sortOrder = source.sortOrder;
		keywords = source.keywords;

		mainExhibitorId = source.mainExhibitorId;
		standId = source.standId;
	}


	//region Multivalues
	@Override
	public Class getItemClass() {
		return Company.class;
	}

	@Override
	public String getFavouriteKey() {
		// A company with a parent other than "-1" uses the parent's ID as its favourite key; a
		// null parentId or "-1" falls back to its own key.
		if (null != parentId && !parentId.equals("-1")) {
			return parentId;
		} else {
			return getKey();
		}
	}

	@Override
	public String getSubtitle() {
		// This method and the two below return fixed names of the company–stand relation table and
		// its columns, not per-company text.
		return "FIRMA_ID";
	}

	@Override
	public String getDescription() {
		return "STAND_ID";
	}

	@Override
	public String getCategory() {
		return "FIRMEN_STAENDE_REL";
	}
	//endregion

	public String getCountry() {
		return country;
	}

	public String getListIcon() {
		return listIcon;
	}

	public String getLogo() {
		return logo;
	}

	public String getCompanyName() {
		return name;
	}

	/** The INFO text; empty unless the company was read with the detail columns. */
	public String getInfoText() {
		return info;
	}

	public String getParentId() {
		return parentId;
	}

	public String getKeywords() {
		return keywords;
	}

	public Integer getSegments() {
		return segments;
	}

	public String getStandId() {
		return standId;
	}

	@Override
	public String getTitle() {
		return getCompanyName();
	}

	public boolean hasParent() {
		// Counts both "" and "-1" as having no parent, whereas getFavouriteKey checks only null
		// and "-1". parentId must be non-null here.
		return !parentId.equals("") && !parentId.equals("-1");
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isMainExhibitor() {
		// True when the row's HAUPTAUSSTELLER_ID equals its own ID. itemId must be non-null here.
		return itemId.equals(mainExhibitorId);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public void setExpanded(final boolean expanded) {
		this.expanded = expanded;
	}

	//region Mapping
	public Company loadListFromCursor(final Cursor c) {
		// Always passes false, so a list load never reads STAND_ID.
		return loadFromCursor(c, false);
	}

	@Override
	public String getName() {
		// Returns the sort order, not the company name. Use getCompanyName or getTitle for the name.
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public Item copy() {
		// Returns a Company, which lets withCleanSortOrder cast the result back.
		return new Company(this);
	}
	//endregion


}
