/*
 * Loads every EXTERNE_RESSOURCEN row that has a matching ID in the downloads table and turns each
 * into an EntityResource carrying its owner's id and type. After the base load, each resource
 * whose entity class is Talk and whose title is exactly "Abstract" gets the talk's raw title added
 * to it.
 */
package app.resource;

import android.database.Cursor;

import app.api.DownloadsDatabase;
import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.lecture.Talk;
import app.lookup.RequestFactory;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;

public class EntityResourceQuery extends CursorRepository
{
	/**
	 * Comma-joined qualified columns. The last two come from the downloads table and fill the
	 * entity fields in EntityResource.fromCursor.
	 */
	public static final String columns =
			CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "ID") + "," +
					CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "NAME") + "," +
					CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "DATEINAME") + "," +
					CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "GROESSE") + "," +
					CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "THUMBNAIL") + "," +
					CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "URL") + "," +
					CursorHelper.qualifyColumn(DownloadsDatabase.getTableName(), "ENTITY_ID") + "," +
					CursorHelper.qualifyColumn(DownloadsDatabase.getTableName(), "ENTITY_TYPE");

	@Override
	public ArrayList<Item> loadItems(LoadMode loadMode)
	{
		ArrayList<Item> items = super.loadItems(loadMode);
		if (items != null && items.size() > 0)
		{
			// The Talk repository is fetched at most once per call, and only if some item needs
			// it.
			ItemRepository repository = null;
			for (EntityResource entityResource : (ArrayList<EntityResource>) (ArrayList) items)
			{
				// abstracts of talks get the talk's title appended
				if (entityResource.getEntityClass() == Talk.class && "Abstract".equals(entityResource.getTitle()))
				{
					if (repository == null)
					{
						repository = RequestFactory.loaderFor(Talk.class);
					}
					Talk talk = (Talk) repository.loadItem(LoadMode.LIST, entityResource.getEntityId());
					// The new title is "Abstract", then the colon string resource, a space and the
					// talk's raw title. If that resource is ":", a talk titled X gives "Abstract:
					// X".
					entityResource.setTitle(entityResource.getTitle() + SymeVexCFApp.getInstance().getApplicationContext().getString(R.string.colon) + " " + talk.getRawTitle());
				}
			}
		}
		return items;
	}

	@Override
	protected SqlStatement buildListQuery(LoadMode loadMode)
	{
		// Both tables are listed in FROM, and the WHERE clause joins them by equating
		// EXTERNE_RESSOURCEN.ID with the downloads table's ID.
		return new SqlBuilder().selectColumn(columns)
				.fromTable("EXTERNE_RESSOURCEN, " + DownloadsDatabase.getTableName()).whereClause()
				.appendToken(CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "ID"))
				.appendToken("=")
				.appendToken(CursorHelper.qualifyColumn(DownloadsDatabase.getTableName(), "ID"))
				.build();
	}

	@Override
	public Class getEntityClass()
	{
		return EntityResource.class;
	}

	@Override
	protected Item readItem(LoadMode loadMode, Cursor cursor)
	{
		return new EntityResource().fromCursor(cursor);
	}

	@Override
	protected SqlStatement buildDetailQuery(LoadMode loadMode, String id)
	{
		return null;
	}
}
