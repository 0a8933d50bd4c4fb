/*
 * Turns one property map into an immutable action with text, an optional URL, start, end and
 * excluded dates, a once flag, a delay, a trigger type, an id and interest tags. Absent optional
 * keys fall back to null, false, 0 or the enter trigger. buildKey joins the owning group's full
 * name, the dates and the delay into one string.
 */
package beacon;

import android.net.Uri;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import app.util.AppUtils;

public final class Action extends ActivationWindow
{
  private final String  id;
  private final String  text;
  private final Uri     url;
  private final boolean once;
  private final int     triggerDelay;
  
  public enum TriggerType 
  {
    ActionTriggerEnter,
    ActionTriggerVoting,
  };
  
  private final TriggerType triggerType;
  
  @SuppressWarnings("unchecked")
  public Action(final Map<String, Object> properties)
  {
    super();
    
    text = (String)properties.get("text");

    String urlString = (String)properties.get("url");
    // An absent or null "url" leaves url null; any other string is parsed as given.
    url  = ( (urlString != null) ? Uri.parse(urlString) : null );
    
    this.start = (Date)properties.get("start");
    this.end   = (Date)properties.get("end");

    Object[] startDateArray = (Object[])properties.get("startArray");
    if (startDateArray != null) {
      // Copies the Object[] into a Date[]; an element that is not a Date makes toArray throw
      // ArrayStoreException.
      this.excludedStarts = Arrays.asList(startDateArray).toArray(new Date[startDateArray.length]);
    }
    else {
      this.excludedStarts = null;
    }

    Object[] endDateArray = (Object[])properties.get("endArray");
    if (endDateArray != null) {
      this.excludedEnds = Arrays.asList(endDateArray).toArray(new Date[endDateArray.length]);
    }
    else {
      this.excludedEnds = null;
    }

    Boolean onceValue = (Boolean)properties.get("once");
    once = ((onceValue != null) ? onceValue.booleanValue() : false);

    Integer triggerDelayValue = (Integer)properties.get("triggerDelay");
    triggerDelay = ((triggerDelayValue != null) ? triggerDelayValue.intValue() : 0);

    if (properties.containsKey("triggerType")) {
      String triggerTypeString = (String)properties.get("triggerType");
      // Only the exact string "voting" selects the voting trigger; any other string, like a
      // missing key, gives the enter trigger.
      switch (triggerTypeString) {
      case "voting":
        triggerType = TriggerType.ActionTriggerVoting;
        break;
      default:
        triggerType = TriggerType.ActionTriggerEnter;
        break;
      }
    }
    else {
      triggerType = TriggerType.ActionTriggerEnter;
    }
    
    id  = (String)properties.get("id");
    
    // The cast needs a real String[]; an Object[] holding strings throws ClassCastException.
    this.tags = (String[])properties.get("interests");
  }

  public String buildKey(final ActionGroup group)
  {
    // Example: full name "venue_Hall", getStart and getEnd returning null and a delay of 5 give
    // "venue_Hall_*_*_5".
    return group.getFullName() + "_" + formatDate(getStart()) + "_" + formatDate(getEnd()) + "_" + triggerDelay;
  }
  
  private String formatDate(final Date date)
  {
    return (date != null) ? AppUtils.formatIsoDateTime(date) : "*";
  }
  
  public String  getId()
  {
    return id;
  }

  public String getText() 
  {
    return text;
  }

  public int getTriggerDelay() 
  {
    return triggerDelay;
  }

  public Uri getUrl()
  {
    return url;
  }

  public boolean isOnce()
  {
    return once;
  }
  
}
