/*
 * Selects the KNOTEN rows usable for a route strategy by joining conditions after the base WHERE.
 * Every condition is joined by OR with no grouping, so one match is enough.
 */
package app.data;

import app.database.SqlBuilder;
import app.database.SqlStatement;
import app.model2.LoadMode;
import app.roundtrip.RouteNode.Strategy;

public class NodeFilterQuery extends NodeQueryBase {

    final Strategy strategy;

    public NodeFilterQuery(Strategy strategy) {
        this.strategy = strategy;
    }

    @Override
    protected SqlStatement buildListQuery(LoadMode mode) {
        // Always included are nodes without KARTENELEMENT_ID, nodes with ORIGIN_MAP_ID "0", and
        // nodes of type 96, 98 or 99.
        SqlBuilder builder = baseQuery(mode)
                .whereIsNull("KNOTEN", "KARTENELEMENT_ID")
                    .or().whereColumnEquals("KNOTEN", "ORIGIN_MAP_ID", "0")
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(96))
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(98))
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(99));

        // NTBarrierFree drops types 97, 95 and 94, NTWithoutLifts drops 93, and any other strategy
        // keeps all of them. For NTBarrierFree the types that remain are 96, 98, 99 and 93.
        if (strategy != Strategy.NTBarrierFree) {
            builder = builder
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(97))
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(95))
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(94));
        }

        if (strategy != Strategy.NTWithoutLifts) {
            builder = builder
                    .or().whereColumnEquals("KNOTEN", "TYPE", Integer.toString(93));
        }
        return builder.build();
    }

    @Override
    protected SqlStatement buildDetailQuery(LoadMode mode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
