/*
 * Orders talks by start, then name, and labels each one as now, previous or blank relative to the
 * current clock; title, key and description all return the same label.
 */
package app.ordering;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.lecture.Talk;
import app.model2.Item;
import java.util.Date;
import java.util.List;
import sections.SectionLabeler;

public class TimeSeparatorLabeler implements SectionLabeler{

    private String separatorLabel(List<Item> calendarItems, Item item) {
        // A null or single-item list gets the blank label whatever the time.
        if((calendarItems == null) || (calendarItems.size() <= 1)){
            return " ";
        }

        Talk curTalk = (Talk) item;


        // current time
        Date nowDate = new Date(System.currentTimeMillis());

        Date startDate = curTalk.getStartDate();
        Date endDate = curTalk.getEndDate();

        // A talk whose start equals its end counts as running at any time after its start.
        boolean isSameDateTime = startDate.equals(endDate);

        // the label makes only sense after start date of talk.
        if( nowDate.after(startDate)){
            // Once past the start, a talk is now while before its end and previous once it has
            // ended; a talk not yet started stays blank.
            if( (nowDate.before(endDate)) || isSameDateTime ){
                return SymeVexCFApp.getInstance().getString(R.string.talk_separator_now);
            }
            return SymeVexCFApp.getInstance().getString(R.string.talk_separator_previous);
        }
        return  " ";
    }

    @Override
    public int compare(Item lhs, Item rhs) {
        Talk lTalk = (Talk) lhs;
        Talk rTalk = (Talk) rhs;
        // Earlier start first; equal starts fall to a case-insensitive name compare.
        if (lTalk.getStartDate().before(rTalk.getStartDate())) {
        	
            return -1;
        }
        if (lTalk.getStartDate().after(rTalk.getStartDate())) {
        	
            return 1;
        }
        // sort by name if dates are equals
        return lTalk.getName().compareToIgnoreCase(rTalk.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getSectionTitle(List categoryItems, Item item) {
        return separatorLabel(categoryItems, item);
    }


    @Override
    @SuppressWarnings("unchecked")
    public String getKey(List calendarItems, Item item) {
        return separatorLabel(calendarItems, item);
    }


    @Override
    @SuppressWarnings("unchecked")
    public String getDescription(List calendarItems, Item item) {
        return separatorLabel(calendarItems, item);
    }


}
