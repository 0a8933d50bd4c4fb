/*
 * Represents one row of the JOBS table, plus related data that is looked up only when first
 * needed. A query class fills a job from a cursor: fromListCursor reads the list columns, and
 * fromFullCursor calls it first and then reads the detail columns. The company, the two topic
 * lookups and the display label are each fetched on first use and kept in fields, so later calls
 * skip the lookup. The copy constructor copies the row values and the company but not the cached
 * strings, so a copy rebuilds those when asked.
 */
package app.jobs;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;

import app.database.CursorHelper;
import app.exhibitor.Company;
import app.lookup.RequestFactory;
import app.model2.FlaggedItem;
import app.model2.Labeled;
import app.model2.Named;
import app.topics.TopicQuery;

public final class Job extends FlaggedItem implements Named, Labeled {

    private Company firma;
    private String cachedLogoUrl;
    private String cachedThumbUrl;
    private String firmaId = "";
    private String title = "";
    private String info = "";
    private String logo = "";
    protected String sortOrder = "";
    private String ort = "";
    private String gehalt = "";
    private String url = "";
    private Date startDate = null;
    private Date endDate = null;
    private String cachedDisplayTitle;

    public Job() {
        // extraFlags is inherited from FlaggedItem and starts as null for every new job.
        extraFlags = null;
        cachedDisplayTitle = null;
    }

    protected Job(Job source) {
        super(source);
        firma = source.firma;
        firmaId = source.firmaId;
        title = source.title;
        info = source.info;
        logo = source.logo;
        sortOrder = source.sortOrder;
        ort = source.ort;
        gehalt = source.gehalt;
        url = source.url;
        startDate = source.startDate;
        endDate = source.endDate;
    }

    @Override
    public app.model2.Item copy() {
        return new Job(this);
    }

    public Company getFirma() {
        // The company is fetched only while none is held and firmaId is non-empty. If the fetch
        // returns null, firma stays null and the next call tries again.
        if (firma == null && !TextUtils.isEmpty(getFirmaId())) {
            firma = RequestFactory.fetchCompany(getFirmaId());
        }
        return firma;
    }

    public String getLogoUrl() {
        if (cachedLogoUrl == null) {
            cachedLogoUrl = new TopicQuery().findJobTypeTitle(itemId);
            // An empty string marks a lookup that finished with no result, so the query runs only
            // once. For example, no match stores "", and every later call returns null without
            // querying again.
            if (cachedLogoUrl == null) {
                cachedLogoUrl = "";
            }
        }
        return TextUtils.isEmpty(cachedLogoUrl) ? null : cachedLogoUrl;
    }

    public String getThumbUrl() {
        if (cachedThumbUrl == null) {
            cachedThumbUrl = new TopicQuery().findJobLevelTitle(itemId);
            // Uses the same empty-string marker as getLogoUrl, here for the job level lookup.
            if (cachedThumbUrl == null) {
                cachedThumbUrl = "";
            }
        }
        return TextUtils.isEmpty(cachedThumbUrl) ? null : cachedThumbUrl;
    }

    public Job fromFullCursor(Cursor c) {
        // The list columns are read first, so the cursor must carry DETAIL_COLUMNS, which include
        // them.
        fromListCursor(c);

        info = CursorHelper.getString(c, "INFO", "");
        ort = CursorHelper.getString(c, "ORT", "");
        gehalt = CursorHelper.getString(c, "GEHALT", "");
        url = CursorHelper.getString(c, "URL", "");

        startDate = CursorHelper.parseDate(CursorHelper.getString(c, "SDATUM", ""));
        endDate = CursorHelper.parseDate(CursorHelper.getString(c, "VDATUM", ""));
        return this;
    }

    public Job fromListCursor(Cursor c) {
        itemId = CursorHelper.getString(c, "ID", "");
        firmaId = CursorHelper.getString(c, "FIRMA_ID", "");
        title = CursorHelper.getString(c, "TITEL", "");
        logo = CursorHelper.getString(c, "LOGO", "");

        sortOrder = CursorHelper.getString(c, "S_ORDER", "");

        flags = CursorHelper.getInteger(c, "FLAGS", 0);

        return this;
    }

    @Override
    public Class getItemClass() {
        return Job.class;
    }

    public String getFirmaId() {
        return firmaId;
    }

    public String getInfo() {
        return info;
    }

    public String getOrt() {
        return ort;
    }

    public String getLogo() {
        return logo;
    }

    public String getGehalt() {
        return gehalt;
    }

    public String getJobTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getName() {
        return sortOrder;
    }

    @Override
    public String getTitle() {
        return getJobTitle();
    }

    @Override
    public String getLabel() {
        // The label is built once and reused. The test is for empty rather than null, so an empty
        // result is rebuilt on every call. When a company is found, the label is the job title,
        // then the company name, then the company's comma-joined text, each on its own line.
        if (TextUtils.isEmpty(cachedDisplayTitle)) {
            cachedDisplayTitle = getJobTitle();
            if (getFirma() != null) {
                cachedDisplayTitle = joinWithNewline(cachedDisplayTitle, getFirma().getCompanyName());
                cachedDisplayTitle = joinWithNewline(cachedDisplayTitle, getFirma().joinWithComma());
            }
        }
        return cachedDisplayTitle;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
