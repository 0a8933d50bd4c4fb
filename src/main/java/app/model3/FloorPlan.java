/*
 * Floor plan record read from a database row. Its width and height become floats, and its key is
 * its id. The plan image bounds start unset and are never assigned in this code.
 */
package app.model3;

import android.database.Cursor;

import app.util.AppUtils;
import geo.Bounds;

public class FloorPlan extends BaseItem {

	private final String name;
	private final float width;
	private final float height;
	private final String reference;
	private final String secondaryReference;
	private Bounds planImage;

	public FloorPlan(
	        final String id,
            final String name,
            final Integer width,
            final Integer height,
            final String reference,
            final String secondaryReference
    ) {
		this.id = id;
		this.name = name;
		// The boxed width and height are unboxed here and converted to float.
		this.width = width.floatValue();
		this.height = height.floatValue();
		this.reference = reference;
		this.secondaryReference = secondaryReference;
        this.planImage = null;
    }

    public static FloorPlan fromCursor(final Cursor cursor) {
        final String id     = AppUtils.getStringColumn(cursor, "ID");
        final String name   = AppUtils.getStringColumn(cursor, "NAME");
        final Integer width = AppUtils.getIntegerColumn(cursor, "W");
        final Integer height = AppUtils.getIntegerColumn(cursor, "H");
        final String reference;
        final String secondaryReference;

        // Both references are filled from the same LAGEPLANVERWEIS column, so they always hold
        // equal values.
        reference = secondaryReference = AppUtils.getStringColumn(cursor, "LAGEPLANVERWEIS");

        return new FloorPlan(id, name, width, height, reference, secondaryReference);
    }

	@Override
	public String getKey() {
		// The key is the id, so lookups by either field give the same result.
		return getId();
	}

    @Override
    public String getTitle() {
	    return this.name;
    }

    public String getName() {
		return name;
	}
}
