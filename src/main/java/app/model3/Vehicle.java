/*
 * Reuses Product's column parsing for vehicle rows and differs only in bookmark type and in
 * looking up booths by vehicle id.
 */
package app.model3;

import android.database.Cursor;

import java.util.List;

import app.database2.AppDatabase;
import app.favourites.EntityType;

public class Vehicle extends Product {

	public static Vehicle fromCursor(Cursor cursor) {
		// Product.fromCursor builds a plain Product, so its fields are copied into a new Vehicle;
		// the super constructor splits hall and stand again.
		Product product = Product.fromCursor(cursor);
		// clone properties
		return new Vehicle(
				product.id, product.title,
				product.hall, product.stand,
				product.info, product.companyId,
				product.key, product.logo,
				product.web, product.images,
				product.imageTexts, product.imageVersions,
				product.sortOrder, product.flags
		);
	}

	private Vehicle(String id, String title, String hall, String stand,
				String info, String companyId, String key,
				String logo, String web, String images,
				String imageTexts, String imageVersions,
				String level,
				Integer flags) {
		super(id, title, hall, stand, info, companyId, key,
				logo, web, images, imageTexts,
				imageVersions, level, flags);
	}
	
	@Override
	public EntityType getType() {
		return EntityType.VEHICLE;
	}

	@Override
	public List<Exhibit> getPlaces() {
		return AppDatabase.INSTANCE.findBoothsByVehicle(id);
	}
}
