/*
 * Picks the area, from those a TypeFilterQuery returns for the given PoiItem, that the start stand
 * reaches at the lowest route cost. The start node and its links are built once and reused for
 * every candidate. Each candidate gets its own synthetic node and links and is routed with
 * PathFinder's lift fallback.
 */
package app.roundtrip;

import java.util.ArrayList;

import app.data.Edge;
import app.data.EdgeQuery;
import app.data.MapArea;
import app.data.MapNode;
import app.data.NodeFilterQuery;
import app.data.Stand2;
import app.data.TypeFilterQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.poi.PoiItem;

/**
 * Finds the 'closest' route to some Stand (the nearest point in a list of Venues) relative to a fixed 'start Stand'
 */

public class BestRouteFinder
{
    private Stand2 start;
    private PoiItem source;
    private MapArea bestNode;

    public BestRouteFinder(Stand2 start, PoiItem source)
    {
        this.start = start;
        this.source = source;
    }

    public ArrayList<RouteNode> findBestRoute(boolean inclCoordinates, RouteNode.Strategy navigationType)
    {
        TypeFilterQuery query = new TypeFilterQuery(this.source);
        ArrayList<Item> allNodes = query.loadItems(LoadMode.DETAIL);

        if (allNodes == null || allNodes.size() == 0)
            return null;

        NodeFilterQuery query1 = new NodeFilterQuery(navigationType);
        ArrayList<Item> allLoadedNodes = query1.loadItems(LoadMode.DETAIL);

        ArrayList<Item> allEdges = new EdgeQuery().loadItems(LoadMode.LIST);

        ArrayList<MapNode> startNodes = new ArrayList<>();
        ArrayList<Edge> startEdges = new ArrayList<>();
        // createStartNode appends the start area's attached network nodes to startNodes, so the
        // synthetic node is put at index 0, the position computeRoute reads as the start.
        startNodes.add(0, PathFinder.createStartNode(this.start, startNodes, startEdges));
        ArrayList<RouteNode> bestRoute = null;

        double bestCost = Double.MAX_VALUE;

        for (MapArea poi : (ArrayList<MapArea>) (ArrayList) allNodes)
        {
            ArrayList<MapNode> currentPoiNodes = new ArrayList<MapNode>();
            ArrayList<Edge> currentPoiEdges = new ArrayList<Edge>();

            // The candidate's node goes after its attached nodes so it ends up last, which
            // computeRoute reads as the destination.
            currentPoiNodes.add(PathFinder.createNode(poi, currentPoiNodes, currentPoiEdges));

            ArrayList<RouteNode> route = PathFinder.computeRouteWithFallback(inclCoordinates, navigationType, (ArrayList<MapNode>) (ArrayList) allLoadedNodes, (ArrayList<Edge>) (ArrayList) allEdges, startNodes, startEdges, currentPoiNodes, currentPoiEdges);

            // The strict comparison keeps the earlier candidate when costs are equal.
            if (route != null && PathFinder.totalCost(route) < bestCost) {
                bestCost = PathFinder.totalCost(route);
                bestRoute = route;
                bestNode = poi;
            }
        }

        return bestRoute;
    }

    /**
     * Null until a findBestRoute call finds a route; a later call that finds none does not reset
     * it.
     */
    public MapArea getBestNode()
    {
        return this.bestNode;
    }
}
