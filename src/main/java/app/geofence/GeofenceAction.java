/*
 * Builds one geofence action from a configuration property map: its text, URL, id, interest tags,
 * trigger type, delay, once flag and activation window with excluded sub-ranges.
 * GeofenceIntentService calls matchesTrigger to compare a Play services transition code with the
 * configured trigger type. It calls buildId to get the key under which it stores, in app
 * preferences, whether the action was sent and when it last fired.
 */
package app.geofence;

import android.net.Uri;

import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import app.util.AppUtils;
import beacon.ActivationWindow;

public class GeofenceAction extends ActivationWindow {

	private String id;
	private Uri url;
	private String text;
	private int triggerDelay;
	private boolean once;
	TriggerType triggerType;

	/**
	 * Keys that are absent leave their defaults: once false, triggerDelay 0, no URL, and start and
	 * end as inherited. A value of the wrong type throws ClassCastException from its cast.
	 */
	public GeofenceAction(Map<String, Object> props) {
		text = (String) props.get("text");
		if (props.containsKey("once")) {
			once = (Boolean) props.get("once");
		}
		if (props.containsKey("triggerDelay")) {
			triggerDelay = (Integer) props.get("triggerDelay");
		}
		// Enter is set before the switch, so an absent key or an unrecognised string such as
		// "dwell" both leave the action on enter.
		triggerType = TriggerType.ActionTriggerEnter;
		if (props.containsKey("triggerType")) {
			String parameter = (String) props.get("triggerType");
			switch (parameter) {
			case "enter":
				triggerType = TriggerType.ActionTriggerEnter;
				break;
			case "exit":
				triggerType = TriggerType.ActionTriggerExit;
				break;
			case "both":
				triggerType = TriggerType.ActionTriggerBoth;
				break;
			default:
				break;

			}

		}
		if (props.containsKey("start")) {
			start = (Date) props.get("start");
		}
		if (props.containsKey("end")) {
			end = (Date) props.get("end");
		}

		final Object[] startArray = (Object[]) props.get("startArray");
		if (startArray != null) {
			// Copies the Object array into a Date array; an element that is not a Date makes
			// toArray throw ArrayStoreException.
			excludedStarts = Arrays.asList(startArray).toArray(new Date[startArray.length]);
		} else {
			excludedStarts = null;
		}
		final Object[] endArray = (Object[]) props.get("endArray");
		if (endArray != null) {
			excludedEnds = Arrays.asList(endArray).toArray(new Date[endArray.length]);
		} else {
			excludedEnds = null;
		}

		if (props.containsKey("url")) {
			url = Uri.parse((String) props.get("url"));
		}
		this.id = (String) props.get("id");
		this.tags = (String[]) props.get("interests");
	}

	public static enum TriggerType {
		ActionTriggerEnter, ActionTriggerExit, ActionTriggerBoth;
	}

	/**
	 * Any transition code other than enter or exit, such as dwell, matches no action.
	 */
	public boolean matchesTrigger(int type) {
		if (type == Geofence.GEOFENCE_TRANSITION_ENTER) {
			return triggerType == TriggerType.ActionTriggerEnter || triggerType == TriggerType.ActionTriggerBoth;
		}
		else if (type == Geofence.GEOFENCE_TRANSITION_EXIT) {
			return triggerType == TriggerType.ActionTriggerExit || triggerType == TriggerType.ActionTriggerBoth;
		}
		return false;
	}

	private String formatDate(Date date) {
		return date != null ? AppUtils.formatIsoDateTime(date) : "*";
	}

	/**
	 * Example: region "52.5 13.4 100" with no start or end gives "52.5_13.4_100_*_*". Set dates
	 * appear in the AppUtils ISO format instead of "*".
	 */
	public String buildId(String name) {
		return name.replace(' ', '_') + "_" + formatDate(start) + "_" + formatDate(end);
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getTriggerDelay() {
		return triggerDelay;
	}

	public Uri getUrl() {
		return url;
	}

	public boolean isOnce() {
		return once;
	}

}
