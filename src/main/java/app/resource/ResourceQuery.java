/*
 * Template for resource list queries. buildListQuery selects the subclass's columns from its
 * tables, opens WHERE, and then lets the subclass append join conditions followed by ordering, so
 * ORDER BY comes after the conditions. Each row becomes a plain Resource.
 */
package app.resource;

import android.database.Cursor;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.LoadMode;

abstract class ResourceQuery extends CursorRepository
{
	@Override
	protected SqlStatement buildListQuery(LoadMode loadMode)
	{
		SqlBuilder builder = new SqlBuilder().selectColumns(getColumns()).fromTables(getTableNames());
		builder.whereClause();
		addJoin(builder);
		addOrdering(builder);
		return builder.build();
	}

	@Override
	public Class getEntityClass()
	{
		return Resource.class;
	}

	@Override
	protected Item readItem(LoadMode loadMode, Cursor cursor)
	{
		return new Resource().fromCursor(cursor);
	}

	@Override
	protected SqlStatement buildDetailQuery(LoadMode loadMode, String id)
	{
		return null;
	}

	protected abstract void addOrdering(SqlBuilder builder);

	protected abstract void addJoin(SqlBuilder builder);

	protected abstract String[] getTableNames();

	protected abstract String[] getColumns();
}
