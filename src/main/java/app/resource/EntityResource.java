/*
 * A Resource that also holds the id and the type name of the entity it belongs to. Both are read
 * from the ENTITY_ID and ENTITY_TYPE columns and are kept by copy.
 */
package app.resource;

import android.database.Cursor;

import app.database.CursorHelper;
import app.favourites.EntityType;

public class EntityResource extends Resource
{
	private String entityId;
	private String entityType;

	@Override
	public EntityResource fromCursor(Cursor cursor)
	{
		entityId = CursorHelper.getString(cursor, "ENTITY_ID", "");
		entityType = CursorHelper.getString(cursor, "ENTITY_TYPE", "");
		// The cast holds because Resource.fromCursor returns this.
		return ((EntityResource) super.fromCursor(cursor));
	}

	@Override
	public app.model2.Item copy()
	{
		EntityResource copy = (EntityResource) copyFields(new EntityResource());
		copy.entityId = entityId;
		copy.entityType = entityType;
		return copy;
	}

	public Class getEntityClass()
	{
		// Maps the stored type name through EntityType to a class.
		return EntityType.fromName(entityType).getEntityClass();
	}

	public String getEntityId()
	{
		return entityId;
	}

	public String getEntityType()
	{
		return entityType;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String getTitle()
	{
		return title;
	}
}
