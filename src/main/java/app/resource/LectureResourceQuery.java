/*
 * Lists the resources linked to one lecture id through VORTRAEGE_RESSOURCEN_REL, ordered by its
 * S_ORDER column. ResourceQuery calls these hooks to build the statement.
 */
package app.resource;

import app.database.CursorHelper;
import app.database.SqlBuilder;

public class LectureResourceQuery extends ResourceQuery
{
	private final String ownerId;

	public LectureResourceQuery(String ownerId)
	{
		this.ownerId = ownerId;
	}

	@Override
	protected void addJoin(SqlBuilder builder)
	{
		// Links the resource ID to RESSOURCE_ID, then adds an AND that restricts VORTRAG_ID to the
		// owner id passed in the constructor.
		builder.column("EXTERNE_RESSOURCEN", "ID").appendToken("=").
				column("VORTRAEGE_RESSOURCEN_REL", "RESSOURCE_ID").
				and().whereColumnEquals("VORTRAEGE_RESSOURCEN_REL", "VORTRAG_ID", ownerId);
	}

	@Override
	protected String[] getColumns()
	{
		// Only the six EXTERNE_RESSOURCEN columns are read by Resource.fromCursor. VORTRAG_ID and
		// S_ORDER are returned with each row but not stored.
		return new String[]
				{
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "ID"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "NAME"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "DATEINAME"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "GROESSE"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "THUMBNAIL"),
						CursorHelper.qualifyColumn("EXTERNE_RESSOURCEN", "URL"),
						CursorHelper.qualifyColumn("VORTRAEGE_RESSOURCEN_REL", "VORTRAG_ID"),
						CursorHelper.qualifyColumn("VORTRAEGE_RESSOURCEN_REL", "S_ORDER")
				};
	}

	@Override
	protected void addOrdering(SqlBuilder builder)
	{
		builder.orderByColumn("VORTRAEGE_RESSOURCEN_REL", "S_ORDER");
	}

	@Override
	protected String[] getTableNames()
	{
		return new String[]{"EXTERNE_RESSOURCEN", "VORTRAEGE_RESSOURCEN_REL"};
	}
}
