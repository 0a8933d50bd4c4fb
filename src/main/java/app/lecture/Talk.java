/*
 * Models one talk read from a database cursor: readCommon fills the columns needed for lists, and
 * readDetails calls it and then adds the detail columns. Start and end Dates are parsed lazily
 * from the stored BEGINN and ENDE text. The all-day result, the adjusted end and the label are
 * also computed once and cached in fields. Several builders turn the stored fields into display
 * text, and buildScheduleText also fetches related persons through RequestFactory when the app has
 * persons enabled.
 */
package app.lecture;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.database.CursorHelper;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.model2.Labeled;
import app.model2.MultiValueItem;
import app.model2.Named;
import symevex.person.Person;

public class Talk extends MultiValueItem implements Named, Labeled {
    protected String category = "";
    protected String type = "";
    /**
     * Minus one means no color; it changes only when the FARBE column holds exactly six
     * characters, and findDominantCategory ignores talks left at minus one.
     */
    protected int color = -1;
    /**
     * The raw BEGINN and ENDE strings are kept next to the parsed Dates, which stay null until
     * getStartDate or getEndDate first parses them.
     */
    protected String endText = null;
    protected Date endDate = null;
    protected String info = "";
    protected String location = "";
    private String infoLanguage = "";
    private String parentId = "";
    protected String sortOrder = "";
    private String splashId = "";
    protected String beginText = null;
    protected Date startDate = null;
    protected String title = "";
    protected String subtitle = "";
    /**
     * Caches getLabel's text; it is rebuilt while empty, and the copy constructor resets it to
     * null.
     */
    protected String cachedDescription = null;
    private int maxParticipants;
    protected Boolean allDay = null;
    protected String logo = null;
    protected String speakerList = "";
    private String address = "";
    private String city = "";
    private String zipCode = "";
    private String country = "";
    private String keywords = "";
    private boolean selected = false;
    /**
     * Cache for getAdjustedEnd; null until the first call and not carried over by the copy
     * constructor.
     */
    protected Date adjustedEnd;

    public Talk() {
    }

    public static int findDominantCategory(List<Talk> talks) {
        return findDominantCategory(talks, false);
    }

    // Returns the most frequent color of the talks, or -1; when strict, only if all talks share one color.
    public static int findDominantCategory(List<Talk> talks, boolean strict) {
        if (talks != null && talks.size() > 0) {
            Map<Integer, Integer> colorOccurrencesMap = new HashMap<>();
            for (Talk talk : talks) {
                int color = talk.getColor();
                // Uncolored talks are not counted, so a list where every talk has minus one yields
                // an empty map and the method returns minus one.
                if (color != -1) {
                    Integer colorOccurrences = colorOccurrencesMap.get(color);
                    colorOccurrences = colorOccurrences != null ? colorOccurrences + 1 : new Integer(1);
                    colorOccurrencesMap.put(color, colorOccurrences);
                }
            }
            Integer max = 0;
            Integer maxColor = null;
            for (Integer color : colorOccurrencesMap.keySet()) {
                Integer occurrences = colorOccurrencesMap.get(color);
                // Only a strictly larger count replaces the leader, so on a tie the color met
                // first in HashMap iteration order wins.
                if (occurrences > max) {
                    max = occurrences;
                    maxColor = color;
                }
            }
            // For colors red, red, blue the result is red when not strict, but minus one when
            // strict because the map holds two colors.
            if (maxColor != null && (!strict || colorOccurrencesMap.size() == 1)) {
                return maxColor;
            }
        }
        return -1;
    }

    public String buildDetailText() {
        StringBuilder sb = new StringBuilder();
        String location = getLocation();
        if (!TextUtils.isEmpty(location)) {
            sb.append(location).append("\n");
        }
        sb.append(buildSummary());
        return sb.toString();
    }

    public String buildSummary() {
        StringBuilder sb = new StringBuilder();

        sb.append(getAddress());
        if (sb.length() != 0) sb.append("\n");
        String zipCode = getZipCode();
        if (!TextUtils.isEmpty(zipCode)) {
            sb.append(zipCode).append(" ");
        }
        sb.append(getCity());
        // This newline is added whenever any earlier part was written, so an empty country leaves
        // a trailing newline that the trim removes; with only city X and country Y the result is
        // X, newline, Y.
        if (sb.length() != 0) sb.append("\n");
        sb.append(getCountry());
        String text = sb.toString();
        return text.trim();
    }

    /**
     * Splits LOGO at '|' and pads with empty strings up to the speaker count, or returns null when
     * there are no speakers; three speakers with logo a|b give a, b and an empty string, and a
     * longer logo list comes back unshortened.
     */
    public String[] getPaddedLogos() {
        String[] speakers = getSpeakerNames();
        if (speakers == null) {
            return null;
        }
        // String.split drops trailing empty pieces, so a|| yields just a, and the padding then
        // supplies the rest.
        String[] logos = logo != null ? logo.split("\\|") : new String[0];
        if (logos.length < speakers.length) {
            List<String> builder = new ArrayList<>(Arrays.asList(logos));
            while (builder.size() < speakers.length) {
                builder.add("");
            }
            logos = builder.toArray(new String[0]);
        }
        return logos;
    }

    /**
     * Returns the whole LOGO string only when splitting at '|' gives exactly one piece; a|b yields
     * null.
     */
    public String getSingleLogo() {
        if (logo != null) {
            String[] logos = logo.split("\\|");
            return (logos != null && logos.length == 1) ? logo : null;
        } else {
            return null;
        }
    }

    /**
     * Builds the title, then a venue line when a location exists, then the related persons grouped
     * under role headers.
     */
    public String buildScheduleText() {
        StringBuilder b = new StringBuilder();
        b.append(getRawTitle());
        if (!TextUtils.isEmpty(getLocation())) {
            b.append("\n\n");
            b.append(SymeVexCFApp.getInstance().getString(R.string.talk_venue_text)).append(": ");
            String location = getLocation();
            // The room-changed flag adds a fixed prefix, which counts toward the length check
            // below.
            if (hasRoomChangedFlag()) {
                location = "\u26a0\ufe0f\ufe0f\u00a0" + location;
            }
            // Locations over 20 characters are cut to 19 plus an ellipsis, so a 25-character
            // location shows as 20 characters.
            if (location.length() > 20) {
                b.append(location.substring(0, 19)).append("\u2026");
            } else {
                b.append(location);
            }
        }

        boolean shouldAppendSeparatorLine = true;
        if (SymeVexCFApp.getInstance().hasPersonsEnabled()) {
            List<Person> persons = RequestFactory.fetchPersonsNear(getId());
            if (persons != null && !persons.isEmpty()) {
                List<String> syntheticLinkRoles = new ArrayList<>();

                for (int j = 0; j < persons.size(); j++) {
                    Person person = persons.get(j);
                    // A header is written only the first time a singular role text appears, in
                    // plural form when the next person shares that role; each name goes under the
                    // latest header, so persons of one role are expected to be adjacent.
                    if (syntheticLinkRoles.isEmpty() || !syntheticLinkRoles.contains(person.getSingularText())) {
                        syntheticLinkRoles.add(person.getSingularText());
                        if (shouldAppendSeparatorLine) {
                            b.append("\n");
                            shouldAppendSeparatorLine = false;
                        }
                        b.append("\n");
                        if (persons.size() > j + 1 && persons.get(j + 1).getSingularText().equals(person.getSingularText())) {
                            b.append(person.getPluralText());
                        } else {
                            b.append(person.getSingularText());
                        }
                        b.append(":");
                    }
                    b.append("\n");
                    b.append(person.getDisplayName());
                }
            }
        }
        return b.toString();
    }

    // Speaker entries are separated by the Unicode line separator.
    public String[] getSpeakerNames() {
        // Returns null rather than an empty array when the list is empty, and getPaddedLogos
        // passes that null on.
        return !TextUtils.isEmpty(speakerList) ? speakerList.split("\u2028") : null;
    }

    public Talk readDetails(Cursor cur) {
        // Fills the list columns first, then the detail-only columns, which default to empty
        // strings when missing.
        readCommon(cur);
        type = CursorHelper.getString(cur, "TYP", "");
        info = CursorHelper.getString(cur, "INFO", "");
        splashId = CursorHelper.getString(cur, "SPLASH_ID", "");
        infoLanguage = CursorHelper.getString(cur, "INFO_LANG", "");
        parentId = CursorHelper.getString(cur, "PARENT_ID", "");
        subtitle = CursorHelper.getString(cur, "UNTERTITEL", "");
        address = CursorHelper.getString(cur, "ADRESSE", "");
        city = CursorHelper.getString(cur, "STADT", "");
        zipCode = CursorHelper.getString(cur, "PLZ", "");
        country = CursorHelper.getString(cur, "LAND", "");
        return this;
    }

    public Talk readCommon(Cursor cur) {
        // Missing string columns default to empty strings except LOGO, FARBE and SUCHWORTLISTE,
        // which default to null; missing integers default to zero.
        itemId = CursorHelper.getString(cur, "ID", "");
        sortOrder = CursorHelper.getString(cur, "S_ORDER", "");
        title = CursorHelper.getString(cur, "TITEL", "");
        // HALLE, STAND and FLAGS go into inherited fields; flags is what the has...Flag methods
        // test.
        primaryValues = CursorHelper.getString(cur, "HALLE", "");
        secondaryValues = CursorHelper.getString(cur, "STAND", "");
        flags = CursorHelper.getInteger(cur, "FLAGS", 0);
        beginText = CursorHelper.getString(cur, "BEGINN", "");
        endText = CursorHelper.getString(cur, "ENDE", "");
        category = CursorHelper.getString(cur, "KATEGORIE", "");
        location = CursorHelper.getString(cur, "ORT", "");
        logo = CursorHelper.getString(cur, "LOGO", null);
        String colorName = CursorHelper.getString(cur, "FARBE", null);
        // Only a six-character value is parsed, with '#' prepended for Color.parseColor, which
        // throws on non-hex text; any other value leaves color unchanged.
        if (colorName != null && colorName.length() == 6) {
            color = Color.parseColor("#" + colorName);
        }
        keywords = CursorHelper.getString(cur, "SUCHWORTLISTE", null);
        maxParticipants = CursorHelper.getInteger(cur, "MAX_TEILNEHMER", 0);
        // Sponsor names separated by U+2028, paired by position with the '|'-separated LOGO.
        speakerList = CursorHelper.getString(cur, "SPONSOR", "");
        return this;
    }

    public boolean isAllDay() {
        if (allDay == null) {
            // Both formatters use the default time zone, so the same-day test follows local
            // calendar days.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
            String startDate = sdf.format(getStartDate());
            String endDate = sdf.format(getEndDate());
            if (startDate.equals(endDate)) {
                sdf = new SimpleDateFormat("HHmm", Locale.ROOT);
                startDate = sdf.format(getStartDate());
                endDate = sdf.format(getEndDate());
                // A start at 0000 or 0005 and an end at 0000, 2350, 2355 or 2359 on the same day
                // count as all day; 0005 to 2355 qualifies, 0900 to 2359 does not.
                allDay = ("0000".equalsIgnoreCase(startDate) || "0005".equalsIgnoreCase(startDate))
                        && ("0000".equalsIgnoreCase(endDate) || "2350".equalsIgnoreCase(endDate) ||
                        "2355".equalsIgnoreCase(endDate) || "2359".equalsIgnoreCase(endDate));
            } else {
                // Start and end on different calendar days are never all day, even midnight to
                // midnight.
                allDay = Boolean.FALSE;
            }
        }
        return allDay;
    }

    // A talk whose end equals its start is treated as lasting until the last second of that day.
    public Date getAdjustedEnd() {
        if (adjustedEnd == null) {
            Date startDate = getStartDate();
            Date endDate = getEndDate();
            if (endDate.equals(startDate)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.endDate);
                // Moves to the next day's midnight and steps back one second, so an end of 10:00
                // becomes 23:59:59 of the same day; milliseconds are not reset.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.AM_PM, Calendar.AM);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.add(Calendar.SECOND, -1);
                adjustedEnd = cal.getTime();
            } else {
                adjustedEnd = this.endDate;
            }
        }
        return adjustedEnd;
    }

    public boolean hasParent() {
        // Treats both an empty id and the text minus one as having no parent.
        return !TextUtils.isEmpty(getParentId()) && !"-1".equalsIgnoreCase(getParentId());
    }

    /**
     * Each flag check tests one bit of the FLAGS value read in readCommon, through the inherited
     * hasFlag.
     */
    public boolean hasCancelledFlag() {
        return hasFlag(4096);
    }

    public boolean hasFlagBit2() {
        return hasFlag(2);
    }

    public boolean hasRoomChangedFlag() {
        return hasFlag(8192);
    }

    public boolean hasTimeChangedFlag() {
        return hasFlag(16384);
    }

    /**
     * These three overrides return fixed column and table names, not talk data. The talk's own
     * subtitle and category come from getTalkSubtitle and getTalkCategory.
     */
    @Override
    public String getSubtitle() {
        return "VORTRAG_ID";
    }

    @Override
    public String getDescription() {
        return "STAND_ID";
    }

    @Override
    public String getCategory() {
        return "VORTRAEGE_STAENDE_REL";
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getTalkCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public String getCity() {
        return city;
    }

    @Override
    public Item copy() {
        return new Talk(this);
    }

    /**
     * Copies the stored column values; the parsed Dates are not copied, so the copy parses them
     * again from beginText and endText on first use, while allDay keeps the source's cached
     * result.
     */
    public Talk(Talk talk) {
        super(talk);
        category = talk.category;
        type = talk.type;
        color = talk.color;
        endText = talk.endText;
        info = talk.info;
        location = talk.location;
        infoLanguage = talk.infoLanguage;
        parentId = talk.parentId;
        sortOrder = talk.sortOrder;
        splashId = talk.splashId;
        beginText = talk.beginText;
        title = talk.title;
        subtitle = talk.subtitle;
        cachedDescription = null;
        allDay = talk.allDay;
        logo = talk.logo;
        speakerList = talk.speakerList;
        address = talk.address;
        city = talk.city;
        zipCode = talk.zipCode;
        country = talk.country;
        keywords = talk.keywords;
        selected = talk.selected;
        maxParticipants = talk.maxParticipants;
    }

    @Override
    public String getTitle() {
        return getRawTitle();
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String getId() {
        return itemId;
    }

    public String getInfo() {
        return info;
    }

    public String getInfoLanguage() {
        return infoLanguage;
    }

    public String getLocation() {
        return location;
    }

    public String getDisplayLocation() {
        return !TextUtils.isEmpty(getLocation()) ? getLocation() : joinWithComma();
    }

    @Override
    public String getLabel() {
        // An empty result counts as not cached, so the label is rebuilt on each call while it
        // stays empty.
        if (TextUtils.isEmpty(cachedDescription)) {
            cachedDescription = getRawTitle();
            if (!TextUtils.isEmpty(getTalkCategory())) {
                cachedDescription = joinWithNewline(cachedDescription, getTalkCategory());
            }
            if (!TextUtils.isEmpty(getLocation())) {
                cachedDescription = joinWithNewline(cachedDescription, getLocation());
            } else {
                cachedDescription = joinWithNewline(cachedDescription, joinWithComma());
            }
            if (!TextUtils.isEmpty(getKeywords())) {
                cachedDescription = joinWithNewline(cachedDescription, getKeywords());
            }
        }
        return cachedDescription;
    }

    public Date getEndDate() {
        // Parsing is retried on each call while it returns null.
        if (endDate == null) endDate = CursorHelper.parseDate(endText);
        return endDate;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    @Override
    public String getName() {
        return sortOrder;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getParentId() {
        return parentId;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getSplashId() {
        return splashId;
    }

    public String getAddress() {
        return address;
    }

    public String getTalkSubtitle() {
        return subtitle;
    }

    public String getType() {
        return type;
    }

    public Date getStartDate() {
        if (startDate == null) startDate = CursorHelper.parseDate(beginText);
        return startDate;
    }

    public String getRawTitle() {
        return title;
    }
}
