/*
 * Lists the KNOTEN rows whose KARTENELEMENT_ID equals the given element id, using NodeQueryBase's
 * columns and reader for the load mode. Detail loading is unsupported and throws.
 */
package app.data;

import app.database.SqlStatement;
import app.model2.LoadMode;

public class NodeByElementQuery extends NodeQueryBase {

    final String elementId;

    public NodeByElementQuery(String elementId) {
        this.elementId = elementId;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        return baseQuery(mode)
                .whereColumnEquals("KNOTEN", "KARTENELEMENT_ID", elementId)
                .build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
