/*
 * Holds one brand row from the MARKEN table in a read-only item. readSummary fills the list
 * columns, and readDetail calls it before adding address and contact fields, so one cursor row
 * fills the whole object. The primary and secondary values come from the owning company, looked up
 * through FirmListQuery by firmaId on the first request. Label and comma text combine the brand
 * with its company name.
 */
package app.model.brand;

import android.database.Cursor;
import android.text.TextUtils;

import app.database.CursorHelper;

import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;

import app.model2.Item;
import app.model2.Labeled;
import app.model2.LoadMode;
import app.model2.MultiValueItem;
import app.model2.Named;

public final class Brand extends MultiValueItem implements Named, Labeled
{
    private String address;
    private String city;
    private String country;
    private String email;
    private String fax;
    private String info;
    private String firmaId;
    private String firma;
    private String logo;
    private String name;
    private String phone;
    private String mobilePhone;
    /**
     * -1 when no splash id is read.
     */
    private Integer splashId;
    private String web;
    private String zip;
    private String sortOrder;

    /**
     * Lazily built by getLabel; null or empty means it is rebuilt on the next call.
     */
    private String cachedTitle;

    public Brand()
    {
        itemId = "";
        address = "";
        city = "";
        country = "";
        email = "";
        fax = "";
        info = "";

        firmaId = "";
        firma = "";
        logo = "";
        name = "";
        phone = "";
        mobilePhone = "";
        splashId = -1;
        web = "";
        zip = "";
        sortOrder = "";

        cachedTitle = null;
        extraFlags = null;
    }

    /**
     * Copies every brand field but cachedTitle, which stays null so the copy rebuilds its label on
     * first use.
     */
    protected Brand(Brand other)
    {
        super(other);
        itemId = other.itemId;
        address = other.address;
        city = other.city;
        country = other.country;
        email = other.email;
        fax = other.fax;
        info = other.info;

        logo = other.logo;
        name = other.name;
        phone = other.phone;
        mobilePhone = other.mobilePhone;
        splashId = other.splashId;
        web = other.web;
        zip = other.zip;
        sortOrder = other.sortOrder;
        extraFlags = other.extraFlags;

        this.firmaId = other.firmaId;
        this.firma = other.firma;
    }

    /**
     * Returns the S_ORDER value rather than the brand name; getTitle gives the name.
     */
    @Override
    public String getName()
    {
        return sortOrder;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    public String getFirmaName()
    {
        return firma;
    }

    public String getFirmaId()
    {
        return firmaId;
    }

    public String getLogoName()
    {
        return logo;
    }

    public String getBrandName()
    {
        return name;
    }

    @Override
    public String getTitle()
    {
        return getBrandName();
    }

    // Takes the primary and secondary values from the company this brand belongs to.
    private void loadRemoteFields()
    {
        // Loads the company in LIST mode by firmaId. When it is missing or its values are null,
        // both fields become empty strings, so the getters below stop triggering further lookups.
        Company firma = (Company) new FirmListQuery().loadItem(LoadMode.LIST, firmaId);
        if (null != firma)
        {
            primaryValues = firma.getPrimaryValues();
            secondaryValues = firma.getSecondaryValues();
        }
        if (null == primaryValues)
            primaryValues = "";
        if (null == secondaryValues)
            secondaryValues = "";
    }

    @Override
    public String joinWithComma()
    {
        // Prefixes the company name: firma "A" with an inherited value "B" gives "A - B", and with
        // an empty inherited value just "A".
        String value = super.joinWithComma();

        if (!TextUtils.isEmpty(firma))
        {
            if (!TextUtils.isEmpty(value))
                value = this.firma + " - " + value;
            else
                value = this.firma;
        }

        return value;
    }

    @Override
    public String getPrimaryValues()
    {
        // Lazy: the company lookup runs only while either value is still null.
        if ((null == primaryValues) || (null == secondaryValues))
            loadRemoteFields();

        return super.getPrimaryValues();
    }

    @Override
    public String getSecondaryValues()
    {
        if ((null == primaryValues) || (null == secondaryValues))
            loadRemoteFields();

        return super.getSecondaryValues();
    }

    public Brand readDetail(Cursor cursor)
    {
        // Expects a cursor with the DETAIL_COLUMNS set, since the summary columns are read from
        // the same row first.
        readSummary(cursor);

        this.address = CursorHelper.getString(cursor, "ADRESSE", "");
        this.city = CursorHelper.getString(cursor, "STADT", "");
        this.country = CursorHelper.getString(cursor, "LAND", "");
        this.email = CursorHelper.getString(cursor, "EMAIL", "");
        this.fax = CursorHelper.getString(cursor, "FAX", "");
        this.info = CursorHelper.getString(cursor, "INFO", "");
        this.phone = CursorHelper.getString(cursor, "TELEFON", "");
        this.mobilePhone = CursorHelper.getString(cursor, "MOBILTELEFON", "");
        this.splashId = CursorHelper.getInteger(cursor, "SPLASH_ID", -1);
        this.web = CursorHelper.getString(cursor, "WEB", "");
        this.zip = CursorHelper.getString(cursor, "PLZ", "");

        return this;
    }

    public Brand readSummary(Cursor cursor)
    {
        this.itemId = CursorHelper.getString(cursor, "ID", "");
        this.logo = CursorHelper.getString(cursor, "LOGO", "");
        this.name = CursorHelper.getString(cursor, "NAME", "");
        this.sortOrder = CursorHelper.getString(cursor, "S_ORDER", "");

        this.firma = CursorHelper.getString(cursor, "FIRMA", "");
        this.firmaId = CursorHelper.getString(cursor, "FIRMA_ID", "");

        // Flags fall back to 0.
        this.flags = CursorHelper.getInteger(cursor, "FLAGS", 0);
        return this;
    }

    /**
     * These overrides return fixed identifier strings rather than per-item text;
     * getForeignKeyValue supplies the matching firmaId.
     */
    @Override
    public String getCategory()
    {
        return "FIRMEN_STAENDE_REL";
    }

    @Override
    public String getSubtitle()
    {
        return "FIRMA_ID";
    }

    @Override
    public String getDescription()
    {
        return "STAND_ID";
    }

    @Override
    public String getForeignKeyValue()
    {
        return firmaId;
    }

    @Override
    public Class getItemClass()
    {
        return Brand.class;
    }

    @Override
    public Item copy()
    {
        return new Brand(this);
    }

    @Override
    public String getLabel()
    {
        // Name and company are joined without a separator: brand "X" of company "Y" gives "XY".
        if (TextUtils.isEmpty(cachedTitle))
            cachedTitle = getBrandName() + getFirmaName();

        return cachedTitle;
    }
}
