/*
 * Computes shortest routes over the map's node-and-edge graph using a Dijkstra search whose queue
 * is a distance-sorted doubly linked list of Node objects. Callers pass one flat node list whose
 * first element is the start and whose last element is the destination. createNode makes those
 * synthetic end points at an area's centre and links them to the area's network nodes.
 * computeRoute builds Nodes and Links, runs runDijkstra, turns the parent chain into RouteNode
 * copies with remaining costs, prunes near-straight points and can fill in latitude/longitude.
 * computeRouteWithFallback wraps this and, for the standard strategy, weighs the result against a
 * route computed without lifts.
 */
package app.roundtrip;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.api.RouteMapManager;
import app.data.Edge;
import app.data.EdgeQuery;
import app.data.IdListQuery;
import app.data.MapArea;
import app.data.MapNode;
import app.data.MapQuery;
import app.data.NodeByElementQuery;
import app.data.NodeFilterQuery;
import app.data.Stand;
import app.data.Stand2;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryUtils;
import app.settings.AppLogger;
import app.util.GeoMath;

public final class PathFinder
{
    private final Stand2 start;
    private final Stand2 end;

    public PathFinder(Stand2 start, Stand2 end)
    {
        super();

        this.start = start;
        this.end = end;
    }

    /**
     * Links the synthetic node poi to each network node that NodeByElementQuery returns for
     * endPoi, and appends those nodes and the new edges to the lists. Each length is the first
     * value GeoMath.vincentyInverse writes, measured from poi's latitude/longitude to the network
     * node's origin converted with currentStand's size and polygon, so poi's coordinates must
     * already be set.
     */
    public static void addEdges(MapNode poi, MapArea endPoi, Stand currentStand, ArrayList<MapNode> nodes, ArrayList<Edge> edges)
    {
        List<Item> closest = new NodeByElementQuery(endPoi.getId()).loadItems(LoadMode.DETAIL);

        for (int i = 0; i < closest.size(); i++)
        {
            Edge edge = new Edge(edgeId(endPoi, i), poi.getId(), ((MapNode) closest.get(i)).getId(), 0.0d);

            double[] startPointLatLng = new double[2];
            double[] currentNodePointLatLng = new double[2];

            GeoMath.screenToLatLng(((MapNode) closest.get(i)).getOriginX(), ((MapNode) closest.get(i)).getOriginY(), startPointLatLng, currentStand.getWidth(), currentStand.getHeight(), currentStand.getPolygon());
            GeoMath.vincentyInverse(new double[]{poi.getLatitude(), poi.getLongitude()}, startPointLatLng, currentNodePointLatLng);

            edge.setLength((float) currentNodePointLatLng[0]);

            nodes.add((MapNode) closest.get(i));
            edges.add(edge);
        }
    }

    /**
     * Walks parent links back from the destination and prepends copies, so the list runs from
     * start to destination. Each cost is the remaining distance: distances 0, 40 and 100 along the
     * chain give costs 100, 60 and 0, so the first element holds the total. A cost is written
     * before that node's data is copied.
     */
    public static ArrayList<RouteNode> buildPath(Node node)
    {
        ArrayList<RouteNode> path = new ArrayList<RouteNode>();

        double end = node.distance;

        //  set cost at current node
        node.data.cost = 0;

        while (node.parent != null)
        {
            path.add(0, (RouteNode) node.data.copy());

            node = node.parent;

            //  set cost at current node
            node.data.cost = end - node.distance;
        }

        path.add(0, (RouteNode) node.data.copy());

        return path;
    }

    //	Returns null if unreachable
    static Node runDijkstra(Node start, Node end)
    {
        //  init
        start.distance = 0;

        // The unvisited Nodes form a doubly linked list kept sorted by distance, with start at its
        // head. Each step takes the head. Every other Node must begin at Double.MAX_VALUE, as the
        // Node constructor sets it.
        Node currentNode = start;
        Node nextNode;

        while (currentNode != null && !currentNode.equals(end))
        {
            //  mark as visited
            currentNode.visited = true;

            //  remove from unvisited list
            nextNode = currentNode.next;
            nextNode.prev = null;

            for (Link neighbor : currentNode.edges)
            {
                if (neighbor.target.visited)
                    continue;

                //  calculate angle
                double turnAngle = 0;

                // Once the current Node has two ancestors on its best path, the angle at its
                // parent (grandparent, parent, current) is added at one thousandth of its value,
                // so an angle of 1.5 adds 0.0015 to the distance.
                if (currentNode.parent != null && currentNode.parent.parent != null)
                    turnAngle = turnAngle(currentNode.parent.parent.data, currentNode.parent.data, currentNode.data);

                double segmentLength = neighbor.weight;
                double newDistance = currentNode.distance + turnAngle / 1000.0d + segmentLength;

                if (newDistance < neighbor.target.distance)
                {
                    neighbor.target.distance = newDistance;
                    neighbor.target.parent = currentNode;

                    //	rearrange
                    Node insertionPoint = nextNode;

                    // Moves the improved Node just before the first later Node that has a greater
                    // distance, skipping itself. If no such Node is found, it stays in place. If
                    // it lands at the head, it becomes the next Node processed.
                    while (insertionPoint != null)
                    {
                        if (insertionPoint.distance > newDistance && !neighbor.target.equals(insertionPoint))
                        {
                            //	entkoppeln
                            if (neighbor.target.prev != null)
                                neighbor.target.prev.next = neighbor.target.next;

                            if (neighbor.target.next != null)
                                neighbor.target.next.prev = neighbor.target.prev;

                            //	einfügen
                            neighbor.target.next = insertionPoint;
                            neighbor.target.prev = insertionPoint.prev;

                            if (insertionPoint.prev != null)
                                insertionPoint.prev.next = neighbor.target;
                            else
                                nextNode = neighbor.target;

                            insertionPoint.prev = neighbor.target;

                            break;
                        }

                        insertionPoint = insertionPoint.next;
                    }
                }
            }

            currentNode = nextNode;
        }

        //	not reachable?
        if (currentNode == null || end.parent == null)
            return null;

        return end;
    }

    /**
     * Reads nodes.get(0) as the start and the last element as the destination, and queues the
     * destination after every middle Node. Lookup is keyed by exact id, while the start/end skip
     * test ignores case. A later Node whose id is already in lookup replaces the earlier one
     * there, so edges attach to the later Node. If start and end share an id, the end Node takes
     * that key, the start gets no links, and the method returns null.
     */
    public static ArrayList<RouteNode> computeRoute(boolean inclCoordinates, ArrayList<MapNode> nodes, ArrayList<Edge> edges)
    {
        HashMap<String, Node> lookup = new HashMap<String, Node>(nodes.size());

        String startKey = nodes.get(0).getId();
        String endKey = nodes.get(nodes.size() - 1).getId();

        Node anchorNode = new Node(new RouteNode(nodes.get(0)));
        Node end = anchorNode.insertAfter(new Node(new RouteNode(nodes.get(nodes.size() - 1))));

        lookup.put(startKey, anchorNode);
        lookup.put(endKey, anchorNode.next);

        Node currentNode = anchorNode;

        for (MapNode currentRouteNode : nodes)
        {
            String currentRouteKey = currentRouteNode.getId();

            if (!currentRouteKey.equalsIgnoreCase(startKey) && !currentRouteKey.equalsIgnoreCase(endKey))
            {
                Node node = new Node(new RouteNode(currentRouteNode));

                lookup.put(currentRouteNode.getId(), node);
                currentNode = currentNode.insertAfter(node);
            }
        }

        for (Edge currentNeighbor : edges)
        {
            Node fromNode = lookup.get(currentNeighbor.getNode1Id());
            Node toNode = lookup.get(currentNeighbor.getNode2Id());

            if (fromNode == null || toNode == null)
                continue;

            //	some element type transitions may only be passed in one direction
            if ((fromNode.data.getSegment() == null || toNode.data.getSegment() == null || toNode.data.getSegment().getType() != 94 || !fromNode.data.isSteps())
                    && (toNode.data.getSegment() == null || toNode.data.getSegment().getType() != 50 || fromNode.data.getSegment() == null || fromNode.data.getSegment().getType() != 51))
                fromNode.edges.add(new Link(toNode, currentNeighbor.getLength()));

            // Applies the same rules as the forward link with the roles swapped. No link is made
            // from a node whose isSteps() holds to one of segment type 94, nor from type 51 to
            // type 50, so such an edge is one-way.
            if (!(toNode.data.getSegment() != null && fromNode.data.getSegment() != null && fromNode.data.getSegment().getType() == 94 && toNode.data.isSteps())
                    && (fromNode.data.getSegment() == null || fromNode.data.getSegment().getType() != 50 || toNode.data.getSegment() == null || toNode.data.getSegment().getType() != 51))
                toNode.edges.add(new Link(fromNode, currentNeighbor.getLength()));
        }

        // Empties the list that was passed in. The callers here pass a freshly combined list, so
        // the edge lists it was built from keep their contents.
        edges.clear();

        if (runDijkstra(anchorNode, end) == null)
            return null;

        ArrayList<RouteNode> path = buildPath(end);

        simplifyPath(path);

        if (inclCoordinates)
            projectNodes(path);

        return path;
    }

    /**
     * Joins the start, network and end lists in that order, so the start's synthetic node is first
     * and the destination's is last. When NTStandard gives a route with lifts, a route over nodes
     * loaded for NTWithoutLifts wins only if its cost is below the preferred cost plus 150 per
     * lift. Example: with cost 400 and 2 lifts the limit is 700, so 650 wins and 700 does not. The
     * recursive call uses NTWithoutLifts, so it does not recurse again.
     */
    public static ArrayList<RouteNode> computeRouteWithFallback(boolean inclCoordinates, RouteNode.Strategy navigationType, ArrayList<MapNode> nodes, ArrayList<Edge> edges, ArrayList<MapNode> startNodes, ArrayList<Edge> starEdges, ArrayList<MapNode> endNodes, ArrayList<Edge> endEdges)
    {
        int nodeCapacity = nodes.size() + startNodes.size() + endNodes.size();
        ArrayList<MapNode> nn = new ArrayList<MapNode>(nodeCapacity);

        int edgeCapacity = edges.size() + starEdges.size() + endEdges.size();
        ArrayList<Edge> ne = new ArrayList<Edge>(edgeCapacity);

        nn.addAll(startNodes);
        nn.addAll(nodes);
        nn.addAll(endNodes);

        ne.addAll(starEdges);
        ne.addAll(edges);
        ne.addAll(endEdges);

        ArrayList<RouteNode> prefRoute = computeRoute(inclCoordinates, nn, ne);

        if (prefRoute != null && navigationType == RouteNode.Strategy.NTStandard && countLifts(prefRoute) > 0)
        {
            app.roundtrip.RouteNode.Strategy altNavigationType = RouteNode.Strategy.NTWithoutLifts;
            NodeFilterQuery query = new NodeFilterQuery(altNavigationType);
            List<Item> allNodes = query.loadItems(LoadMode.DETAIL);

            // edges is passed rather than ne, because computeRoute has already emptied ne.
            ArrayList<RouteNode> altRoute = computeRouteWithFallback(inclCoordinates, altNavigationType, (ArrayList<MapNode>) (ArrayList) allNodes, edges, startNodes, starEdges, endNodes, endEdges);
            double cost = 150;

            //	does the alternative route arrive earlier, even if we add lift penalties?
            if (altRoute == null || totalCost(altRoute) >= totalCost(prefRoute) + countLifts(prefRoute) * cost)
            {
                //	no, doesn't
                AppLogger.info("preferring path with lift");
            }
            else
            {
                //	yes it does
                AppLogger.info("preferring path without lift");

                prefRoute = altRoute;
            }
        }

        return prefRoute;
    }

    /**
     * Places a synthetic node at the centre of poi's rectangle; posX 100 with width 40 gives x
     * 120. It converts that point to latitude/longitude with poi's stand, then to a screen
     * position on RouteMapManager's root stand. Coordinates are set before addEdges, which
     * measures from them. The node is not added to akt: the caller puts it first for a start or
     * last for a destination.
     */
    public static MapNode createNode(MapArea poi, ArrayList<MapNode> akt, ArrayList<Edge> zielkanten)
    {
        //	Fiktiven Startknoten erzeugen
        MapNode n = new MapNode(nodeId(poi), Float.valueOf(poi.getPosX() + poi.getWidth() * 0.5f), Float.valueOf(poi.getPosY() + poi.getHeight() * 0.5f), 0, poi.getStandId(), poi.getId());

        Stand param = RequestFactory.fetchSite(poi.getStandId());
        Stand rnParam = RouteMapManager.getInstance().getRootNode();

        double[] latLng = new double[2];

        GeoMath.screenToLatLng(n.getOriginX(), n.getOriginY(), latLng, param.getWidth(), param.getHeight(), param.getPolygon());

        float[] screenPosNode = new float[2];
        GeoMath.latLngToScreenWithFlag(latLng[0], latLng[1], screenPosNode, rnParam.getWidth(), rnParam.getHeight(), rnParam.getPolygon(), false);

        n.setPosition(screenPosNode[0], screenPosNode[1]);
        n.setCoordinates(latLng[0], latLng[1]);

        //	Startknoten mit Kanten versehen
        addEdges(n, poi, param, akt, zielkanten);

        return n;
    }

    public static MapNode createStartNode(Stand2 stand, ArrayList<MapNode> akt, ArrayList<Edge> zielkanten)
    {
        // Loads the first MapArea matching the stand's id and builds the node from that area.
        MapArea p = (MapArea) RepositoryUtils.loadFirst(new IdListQuery(stand.getId()), LoadMode.LIST);
        return createNode(p, akt, zielkanten);
    }

    //	Angle between the segments A->B and B->C, 0 if one of them has no length
    static double turnAngle(RouteNode A, RouteNode B, RouteNode C)
    {
        float ax = B.getSegment().getOriginX() - A.getSegment().getOriginX();
        float ay = B.getSegment().getOriginY() - A.getSegment().getOriginY();
        float bx = C.getSegment().getOriginX() - B.getSegment().getOriginX();
        float by = C.getSegment().getOriginY() - B.getSegment().getOriginY();

        if ((ax != 0 || ay != 0) && (bx != 0 || by != 0))
            return GeoMath.angleBetween(ax, ay, bx, by);
        else
            return 0;
    }

    static String edgeId(MapArea endPoi, int i)
    {
        // Area X gets edges ending in .X.0, .X.1 and so on, one per attached node.
        return "dijkstraManualId.Edge." + endPoi.getId() + "." + i;
    }

    public static int countLabeled(List<RouteNode> nodes)
    {
        int count = 0;

        for (RouteNode node : nodes)
            if (!TextUtils.isEmpty(node.getLabel()))
                count += 1;

        return count;
    }

    /**
     * Counts the nodes where isLift() holds and halves the count, rounding down: 4 such nodes
     * count as 2 and 3 count as 1.
     */
    public static int countLifts(List<RouteNode> nodes)
    {
        int count = 0;

        for (RouteNode node : nodes)
            if (node.isLift())
                count += 1;

        return count / 2;
    }

    /**
     * Relies on buildPath having stored the full remaining cost in the first node.
     */
    public static double totalCost(List<RouteNode> nodes)
    {
        return nodes.get(0).getCost();
    }

    /**
     * For each node with a segment, converts the segment's origin to latitude/longitude using the
     * loaded stand whose id equals the segment's stand id. Every segment needs a matching stand,
     * because the result of the lookup is used directly.
     */
    public static void projectNodes(ArrayList<RouteNode> nodes)
    {
        MapQuery mapQuery = new MapQuery();
        List<Item> stands = mapQuery.loadItems(LoadMode.DETAIL);

        for (int i = 0; i < nodes.size(); i++)
        {
            MapNode segment = nodes.get(i).getSegment();

            if (segment == null)
                continue;

            Stand stand = null;

            for (int j = 0; j < stands.size(); j++)
            {
                if (!segment.getStandId().equals(((Stand) stands.get(j)).getId()))
                    continue;

                stand = (Stand) stands.get(j);

                break;
            }

            double[] point = new double[2];
            GeoMath.screenToLatLng(segment.getOriginX(), segment.getOriginY(), point, stand.getWidth(), stand.getHeight(), stand.getPolygon());

            segment.setCoordinates(point[0], point[1]);
        }
    }

    /**
     * Slides a window of three nodes a, b, c and drops b in two cases. The first is when all three
     * are lifts. The second is when all three share a stand, b is not steps, and either the turn
     * at b is within ±5 degrees or b's cost exceeds c's by less than 1. A kept b on one stand
     * stores its angle. The first and last nodes are never removed.
     */
    private static void simplifyPath(ArrayList<RouteNode> path)
    {
        for (int i = 2; i < path.size(); i++)
        {
            RouteNode a = path.get(i - 2);
            RouteNode b = path.get(i - 1);
            RouteNode c = path.get(i);

            if (a.isLift() && b.isLift() && c.isLift())
            {
                path.remove(i - 1);
                // Cancels the loop's increment, so the same index is checked again with the node
                // that moved into the middle.
                i--;

                continue;
            }

            if (a.getSegment().getStandId().equalsIgnoreCase(b.getSegment().getStandId()) && b.getSegment().getStandId().equalsIgnoreCase(c.getSegment().getStandId()) && !b.isSteps())
            {
                double turnAngle = turnAngle(a, b, c);

                //	0.0872... is 5 degrees in radians
                if ((turnAngle < 0.08726646259971647 && turnAngle > -0.08726646259971647) || (b.getCost() - c.getCost() < 1))
                {
                    //	kill the node and go back
                    path.remove(i - 1);

                    // Steps back one window where possible: after a removal at i = 5, the next
                    // check is at 4; at i = 3 or 2 it stays at the same index. This lets the
                    // earlier point be judged against its new neighbour.
                    if (--i > 2)
                        i--;
                }
                else
                {
                    b.setTurnAngle((float) turnAngle);
                }

                continue;
            }
        }
    }

    static String nodeId(MapArea poi)
    {
        return "dijkstraManualId.Node." + poi.getId();
    }

    /**
     * Routes between the constructor's two stands. The start's node goes to index 0 and the end's
     * node is appended last, matching the positions computeRoute relies on.
     */
    public ArrayList<RouteNode> findRoute(boolean inclCoordinates, RouteNode.Strategy navigationType)
    {
        NodeFilterQuery query = new NodeFilterQuery(navigationType);
        ArrayList<Item> allNodes = query.loadItems(LoadMode.DETAIL);

        ArrayList<Item> allEdges = new EdgeQuery().loadItems(LoadMode.LIST);

        ArrayList<MapNode> startNodes = new ArrayList<MapNode>();
        ArrayList<Edge> startEdges = new ArrayList<Edge>();
        startNodes.add(0, createStartNode(this.start, startNodes, startEdges));

        ArrayList<MapNode> endNodes = new ArrayList<MapNode>();
        ArrayList<Edge> endEdges = new ArrayList<Edge>();
        endNodes.add(createStartNode(this.end, endNodes, endEdges));

        return computeRouteWithFallback(inclCoordinates, navigationType, (ArrayList<MapNode>) (ArrayList) allNodes, (ArrayList<Edge>) (ArrayList) allEdges, startNodes, startEdges, endNodes, endEdges);
    }

    private static final class Link
    {
        public Node target;
        public double weight;

        public Link(Node target, double weight)
        {
            super();

            this.target = target;
            this.weight = weight;
        }
    }

    /**
     * Search state for one RouteNode. prev and next place it in runDijkstra's sorted list, parent
     * records its predecessor on the best path, and Double.MAX_VALUE marks it as not yet reached.
     */
    private static final class Node
    {
        public RouteNode data;

        public Node prev;
        public Node next;
        public Node parent;

        public ArrayList<Link> edges;

        public double distance;
        public boolean visited;

        public Node(RouteNode data)
        {
            super();

            this.data = data;

            this.next = null;
            this.prev = null;
            this.parent = null;

            this.edges = new ArrayList<Link>();

            this.distance = Double.MAX_VALUE;
            this.visited = false;
        }

        /**
         * Splices node in directly after this one and returns it, so chained calls append in
         * order.
         */
        public Node insertAfter(Node node)
        {
            if (this.next != null)
                this.next.prev = node;

            node.next = this.next;

            node.prev = this;
            this.next = node;

            return node;
        }
    }
}
