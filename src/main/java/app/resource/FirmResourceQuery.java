/*
 * Lists the resources linked to one firm id through FIRMEN_RESSOURCEN_REL, in that table's
 * S_ORDER. ResourceQuery builds the SQL by calling these hooks.
 */
package app.resource;

import app.database.CursorHelper;
import app.database.SqlBuilder;

public class FirmResourceQuery extends ResourceQuery
{
	private final String ownerId;

	public FirmResourceQuery(String ownerId)
	{
		this.ownerId = ownerId;
	}

	@Override
	protected void addJoin(SqlBuilder builder)
	{
		// Joins the resource ID to RESSOURCE_ID, then adds an AND that limits FIRMA_ID to the
		// owner id given to the constructor.
		builder.column("EXTERNE_RESSOURCEN", "ID").appendToken("=").
				column("FIRMEN_RESSOURCEN_REL", "RESSOURCE_ID").
				and().whereColumnEquals("FIRMEN_RESSOURCEN_REL", "FIRMA_ID", ownerId);
	}

	@Override
	protected String[] getColumns()
	{
		// Resource.fromCursor reads only the six EXTERNE_RESSOURCEN columns. FIRMA_ID and S_ORDER
		// are selected but not read into the item.
		return new String[]
				{
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "ID"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "NAME"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "DATEINAME"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "GROESSE"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "THUMBNAIL"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "URL"),
						CursorHelper.qualifyColumn("FIRMEN_RESSOURCEN_REL", "FIRMA_ID"),
						CursorHelper.qualifyColumn("FIRMEN_RESSOURCEN_REL", "S_ORDER")
				};
	}

	@Override
	protected void addOrdering(SqlBuilder builder)
	{
		builder.orderByColumn("FIRMEN_RESSOURCEN_REL", "S_ORDER");
	}

	@Override
	protected String[] getTableNames()
	{
		return new String[]{"EXTERNE_RESSOURCEN", "FIRMEN_RESSOURCEN_REL"};
	}
}
