/*
 * Chains routes through a sequence of stands given by key, and labels the stop points with display
 * names from nameMap. Each stand gets a synthetic anchor node with its own attached nodes and
 * edges. Consecutive anchors are routed leg by leg over the shared graph, and the legs are joined
 * with RouteMapManager.appendRoute. Names are applied at the end and matched by element id.
 */
package app.roundtrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.RouteMapManager;
import app.data.Edge;
import app.data.EdgeQuery;
import app.data.MapNode;
import app.data.NodeFilterQuery;
import app.data.Stand2;
import app.data.StandQuery2;
import app.model2.Item;
import app.model2.LoadMode;

/**
 * Encapsulates the route building business logic.
 *
 */
public class RouteBuilder {

    private final List<String> names;
    private final HashMap<String, String> nameMap;

    public RouteBuilder(List<String> names, HashMap<String, String> nameMap) {
        this.names = names;
        this.nameMap = nameMap;
    }

    /**
     * Apply names to the route segments below (via element id's).
     */
    private void applyNames(ArrayList<RouteNode> route, HashMap<String, String> names) {
        // A node whose element id is not a key in the map gets a null label and name, which
        // replaces any earlier value.
        if (names == null)
            return;

        for (int i = 0; i < route.size(); i++) {
            RouteNode anchor = route.get(i);

            if (anchor == null)
                continue;

            MapNode segment = anchor.getSegment();

            if (segment == null || segment.getElementId() == null)
                continue;

            String name = names.get(segment.getElementId());

            anchor.setLabel(name);
            segment.setName(name);
        }
    }

    /**
     * Build routes between selected points
     */
    public ArrayList<RouteNode> buildRoutes(boolean omitCoordinates, RouteNode.Strategy strategy) {
        //Node anchors
        ArrayList<MapNode> anchors = new ArrayList<>();
        // Route nodes
        ArrayList<List> rN = new ArrayList<>();
        //Edges
        ArrayList<List> rE = new ArrayList<>();

        final HashMap<String, String> elementNames = new HashMap<>();

        List<Item> allNodes = new NodeFilterQuery(strategy).loadItems(LoadMode.LIST);
        List<Item> allEdges = new EdgeQuery().loadItems(LoadMode.LIST);

        for (int i = 0; i < names.size(); i++) {
            String categoryKey = names.get(i);

            StandQuery2 query = new StandQuery2();
            Stand2 stand = (Stand2) query.loadItem(LoadMode.LIST, categoryKey);

            ArrayList<MapNode> nodes = new ArrayList<MapNode>();
            ArrayList<Edge> edges = new ArrayList<Edge>();
            MapNode anchor = PathFinder.createStartNode(stand, nodes, edges);

            // The anchor's element id is how applyNames later finds this stand's node in the
            // finished route.
            elementNames.put(anchor.getElementId(), nameMap.get(categoryKey));

            anchors.add(anchor);

            rN.add(nodes);
            rE.add(edges);
        }

        ArrayList<RouteNode> route = null;

        // At least two keys are needed to form a leg. Each inner anchor ends one leg and starts
        // the next.
        for (int i = 1; i < names.size(); i++) {
            MapNode a = anchors.get(i - 1);
            MapNode b = anchors.get(i);

            ArrayList<MapNode> rnA = (ArrayList<MapNode>) rN.get(i - 1);
            ArrayList<Edge> reA = (ArrayList<Edge>) rE.get(i - 1);

            ArrayList<MapNode> rnB = (ArrayList<MapNode>) rN.get(i);
            ArrayList<Edge> reB = (ArrayList<Edge>) rE.get(i);

            ArrayList<MapNode> nn = new ArrayList<>(1 + rnA.size() + rnB.size() + allNodes.size() + 1);
            ArrayList<Edge> ee = new ArrayList<>(reA.size() + allEdges.size() + reB.size());

            // a is first and b is last because computeRoute reads those positions as start and
            // destination. Each anchor's attached nodes sit beside it, around the shared graph.
            nn.add(a);
            nn.addAll(rnA);
            nn.addAll((ArrayList<MapNode>) (ArrayList) allNodes);
            nn.addAll(rnB);
            nn.add(b);

            ee.addAll(reA);
            ee.addAll((ArrayList<Edge>) (ArrayList) allEdges);
            ee.addAll(reB);

            // Legs call computeRoute directly, without the lift fallback, and include coordinates
            // unless omitCoordinates is set.
            ArrayList<RouteNode> a2b = PathFinder.computeRoute(!omitCoordinates, nn, ee);

            // A single unreachable leg discards the whole route.
            if (a2b == null)
                return null;

            if (route == null)
                route = a2b;
            else
                RouteMapManager.appendRoute(route, a2b);
        }

        applyNames(route, elementNames);

        return route;
    }
}
