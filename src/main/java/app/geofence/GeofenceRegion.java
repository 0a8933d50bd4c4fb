/*
 * Describes one circular region whose name encodes its geometry as space-separated "lat lng
 * radius", plus the actions attached to it. For example, "52.52 13.40 150" gives latitude 52.52,
 * longitude 13.40 and a radius of 150. One constructor takes an array of action maps, the other a
 * single action map.
 */
package app.geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceRegion {

	private List<GeofenceAction> actions = new ArrayList<GeofenceAction>();
	private String name;
	private double lng;
	private double lat;
	private int radius;

	public GeofenceRegion(String name, Object[] actions) {
		this.name = name;
		// Splits on single spaces and uses only the first three tokens. Fewer tokens throw
		// ArrayIndexOutOfBoundsException, and non-numeric ones throw NumberFormatException.
		String[] coordinates = name.split(" ");
		lat = Double.parseDouble(coordinates[0].trim());
		lng = Double.parseDouble(coordinates[1].trim());
		radius = Integer.parseInt(coordinates[2].trim());

		addActions(actions);
	}

	private void addActions(Object[] actions) {
		for (Object action : actions) {
			this.actions.add(new GeofenceAction((Map<String, Object>) action));
		}
	}

	public GeofenceRegion(String name, Map<String, Object> action) {
		this.name = name;

		String[] coordinates = name.split(" ");
		lat = Double.parseDouble(coordinates[0].trim());
		lng = Double.parseDouble(coordinates[1].trim());
		radius = Integer.parseInt(coordinates[2].trim());
		actions.add(new GeofenceAction(action));
	}

	public List<GeofenceAction> getActions() {
		return actions;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getRadius() {
		return radius;
	}

}
