/*
 * Sections talks either by hour of day or by date, as chosen by showTime. With showTime, the
 * comparator orders by time of day alone, and hourLabel gives every talk in an hour the time of
 * the first talk of that hour in the list; all-day talks get their own label. Without it, talks
 * are ordered by full start date and keyed by day and month. The labels assume the list is already
 * sorted by this comparator.
 */
package app.ordering;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.lecture.Talk;
import app.model2.Item;
import app.util.AppUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import sections.SectionLabeler;

public final class TimeSectionLabeler implements SectionLabeler{

    /**
     * Uses the same day-and-month pattern as DateSectionLabeler; TIME_FORMAT is zero-padded
     * 24-hour time, such as "09:05" when the separator is ":".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d"+AppUtils.getDateSeparator()+"M" + (".".equals(AppUtils.getDateSeparator()) ? "." : ""));
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH" + AppUtils.getTimeSeparator() + "mm");
    final boolean showTime;
    
    public TimeSectionLabeler(boolean showTime) {
        super();
        this.showTime = showTime;
    }

    /**
     * Walks the list up to the current talk, found by identity, and returns the formatted time of
     * the first earlier talk in the same hour. For talks at 10:15 and 10:40 both get "10:15"; if
     * no earlier match exists, the talk's own time is used. Every item before it must be a Talk.
     */
    private String hourLabel(List<Item> list, Talk curTalk) {
        String cur = TIME_FORMAT.format(curTalk.getStartDate());
        // The first two characters are the hour because HH always gives two digits.
        String curHour = cur.substring(0, 2);
        for (Item itm : list) {
            if (itm == curTalk) {
                break;
            }
            Talk t = (Talk) itm;
            String hour = TIME_FORMAT.format(t.getStartDate());
            if (hour.substring(0, 2).equals(curHour)) {
                cur = hour;
                break;
            }
        }
        return cur;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getSectionTitle(List categoryItems, Item item) {
        Talk selectedTalk = (Talk) item;
        if(showTime){
            if(selectedTalk.isAllDay()){
                // all day talks
                return SymeVexCFApp.getInstance().getString(R.string.talk_details_allday);
            }else{
                return hourLabel(categoryItems, selectedTalk);
            }
        }else{
            return AppUtils.formatDayAndTime(selectedTalk.getStartDate(), true);
        }
    }

    
    
    @Override
    @SuppressWarnings("unchecked")
    public String getKey(List calendarItems, Item item) {
        Talk selectedTalk = (Talk) item;
        if(showTime){
            if(selectedTalk.isAllDay()){
                // all day talks
                return SymeVexCFApp.getInstance().getString(R.string.talk_details_allday);
            }else{
                return hourLabel(calendarItems, selectedTalk);
            }
        }else{
            return  DATE_FORMAT.format(selectedTalk.getStartDate());
        }
    }

    

    @Override
    @SuppressWarnings("unchecked")
    public String getDescription(List calendarItems, Item item) {
        Talk selectedTalk = (Talk) item;
        if(showTime){
            
            // All-day talks are described by a dash instead of the all-day text used as their
            // title and key.
            if(selectedTalk.isAllDay()){
                // all day talks
                return "-";
            }else{
              return hourLabel(calendarItems, selectedTalk);
           }
        }else{
            return DATE_FORMAT.format(selectedTalk.getStartDate());
        }
    }

    
            
    @Override
    public int compare(Item lhs, Item rhs) {
        Talk lTalk = (Talk) lhs;
        Talk rTalk = (Talk) rhs;
        if(showTime){
            // low level sorting = time 
                     
            Calendar calendarLhs = Calendar.getInstance();
            calendarLhs.setTime(lTalk.getStartDate());

            Calendar calendarRhs = Calendar.getInstance();
            calendarRhs.setTime(rTalk.getStartDate());
            
            // Seconds since midnight, so dates are ignored: 09:30:00 gives 34200 on any day.
            long startTimeInSecondsLhs = (calendarLhs.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (calendarLhs.get(Calendar.MINUTE)*60) + (calendarLhs.get(Calendar.SECOND));
            long startTimeInSecondsRhs = (calendarRhs.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (calendarRhs.get(Calendar.MINUTE)*60) + (calendarRhs.get(Calendar.SECOND));
            
            if (startTimeInSecondsLhs < startTimeInSecondsRhs) {
                return -1;
            }
            if (startTimeInSecondsLhs > startTimeInSecondsRhs) {
                return 1;
            }
            // sort by name if dates are equals
            return lTalk.getName().compareToIgnoreCase(rTalk.getName());
        }else{
        
        
            // Without showTime the full start instant decides, earlier first.
            if (lTalk.getStartDate().before(rTalk.getStartDate())) {
                return -1;
            }
            if (lTalk.getStartDate().after(rTalk.getStartDate())) {
                return 1;
            }
            // sort by name if dates are equals
            return lTalk.getName().compareToIgnoreCase(rTalk.getName());
        }
    }

    
}
