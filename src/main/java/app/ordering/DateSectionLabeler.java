/*
 * Groups press items by date: the comparator puts the newest first, and each item's key and
 * description are its day and month, while its section title comes from AppUtils.formatDayAndTime.
 */
package app.ordering;

import app.model2.Item;
import app.pressinfo.PressInfo;
import app.util.AppUtils;
import java.text.SimpleDateFormat;
import java.util.List;
import sections.SectionLabeler;

public final class DateSectionLabeler implements SectionLabeler{

    
    /**
     * With separator "." the pattern is "d.M." and 5 March gives "5.3."; with any other separator
     * no trailing dot is added.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d"+AppUtils.getDateSeparator()+"M" + (".".equals(AppUtils.getDateSeparator()) ? "." : ""));

    @Override
    @SuppressWarnings("unchecked")
    public String getSectionTitle(List categoryItems, Item item) {
        return AppUtils.formatDayAndTime(((PressInfo)item).getDate(), true);
    }

    
    
    @Override
    @SuppressWarnings("unchecked")
    public String getKey(List calendarItems, Item item) {
        return DATE_FORMAT.format(((PressInfo)item).getDate());
    }

    

    @Override
    @SuppressWarnings("unchecked")
    public String getDescription(List calendarItems, Item item) {
        PressInfo dayTalk = (PressInfo) item;
        return DATE_FORMAT.format(dayTalk.getDate());
    }

    
            
    @Override
    public int compare(Item lhs, Item rhs) {
        PressInfo lPressInfo = (PressInfo) lhs;
        PressInfo rPressInfo = (PressInfo) rhs;
        // Later dates sort first: an earlier lhs returns 1, and equal instants fall to a
        // case-insensitive title compare.
        if (lPressInfo.getDate().before(rPressInfo.getDate())) {
            return 1;
        }
        if (lPressInfo.getDate().after(rPressInfo.getDate())) {
            return -1;
        }
        // sort by name if dates are equals
        return lPressInfo.getTitleText().compareToIgnoreCase(rPressInfo.getTitleText());
    }

    
}
