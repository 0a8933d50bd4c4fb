/*
 * Holds the geofence setup read from the app's optional configuration as a lazy singleton. The
 * setup covers a timeout in seconds, an event start and end, and regions keyed by name.
 * getInstance creates the instance and loads it on first use. load reads a "mapping" map whose
 * values are either a map with an "actions" array or a single action map. GeofenceIntentService
 * reads this state for each event, and GeofenceRegistrar reads it to register fences.
 */
package app.geofence;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.settings.AppLogger;
import app.util.PlistParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads geofencing regions from the optional app configuration.
 *
 */
public class GeofenceManager {

	private static GeofenceManager instance;

	/**
	 * The instance is assigned before load runs, so if load throws, the error is logged and the
	 * partly loaded instance is still returned and never reloaded.
	 */
	public static synchronized GeofenceManager getInstance() {
		if (instance == null) {
			try {
				instance = new GeofenceManager();
				instance.load(SymeVexCFApp.getInstance().getOptionalConfig());
			} catch (Exception e) {
				AppLogger.error("GeofenceManager", e);
			}
		}
		return instance;
	}

	public GeofenceRegion getRegion(String requestId) {
		if (regions.containsKey(requestId)) {
			return regions.get(requestId);
		}
		return null;
	}

	private HashMap<String, GeofenceRegion> regions;
	private Date eventStart;
	private Date eventEnd;
	private int timeout;

	/**
	 * read regions from configuration data
	 */
	@SuppressWarnings("unchecked")
	public void load(final PlistParser configuration) {
		// Reusing the map and clearing it makes a repeated load replace earlier regions. A null
		// configuration leaves regions empty but keeps the previous timeout and dates.
		if (regions == null) {
			regions = new HashMap<String, GeofenceRegion>();
		} else {
			regions.clear();
		}

		if (configuration == null) {
			AppLogger.info("initializing geofencing without config");
			return;
		}
		timeout = configuration.getInt("timeout");

		eventStart = (Date) configuration.get("eventStartDate");
		eventEnd = (Date) configuration.get("eventEndDate");

		@SuppressWarnings("rawtypes")
		Map mapping = (Map) configuration.get("mapping");

		if (mapping != null) {
			@SuppressWarnings("rawtypes")
			Iterator it = mapping.entrySet().iterator();

			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pair = (Map.Entry) it.next();
				// Each key is a region name in the "lat lng radius" form that GeofenceRegion
				// parses. An "actions" array yields one action per element.
				Object[] actions = (Object[]) (((Map<String, Object>) pair.getValue()).get("actions"));
				if (actions != null) { // multiple actions
					addRegion((String) pair.getKey(), new GeofenceRegion((String) pair.getKey(), actions));
				} else {
					if (pair.getValue() instanceof Map<?, ?>) {
						addRegion((String) pair.getKey(), new GeofenceRegion((String) pair.getKey(), (Map<String, Object>) pair.getValue()));
					}
				}
			}
		}
	}

	public void addRegion(String name, GeofenceRegion region) {
		regions.put(name, region);
	}

	public Date getEventEnd() {
		return eventEnd;
	}

	public Date getEventStart() {
		return eventStart;
	}

	public HashMap<String, GeofenceRegion> getRegions() {
		return regions;
	}

	public int getTimeout() {
		return timeout;
	}
}
