package app.roundtrip;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;
import java.util.List;

import app.api.ExhibitorSync;
import app.api.RouteMapManager;
import app.data.Edge;
import app.data.EdgeQuery;
import app.data.MapArea;
import app.data.MapNode;
import app.data.NodeFilterQuery;
import app.data.Stand2;
import app.data.StandRelationQuery;
import app.dialog2.RoundTripCalculationDialog;
import app.exhibitor.Company;
import app.exhibitor.CompanyListQuery;
import app.location.Location2;
import app.model2.Item;
import app.model2.LoadMode;
import app.settings.AppSettings;

/**
 * Calculates a round trip from an origin through the given stations (Stand2 items) and back.
 * Uses a brute-force search over all visiting orders for up to {@link #exactLimit} stations and a
 * greedy nearest-neighbour heuristic for more.
 *
 * <p>Cancellation and progress go through the caller's {@link RoundTripCalculationDialog.CalculationTask}.</p>
 */
public class RoundTripCalculator {

    /** Maximum number of stations for which an exact solution is computed. */
    public final int exactLimit = 10;

    /** The stations to visit. */
    private final List<Stand2> stations;

    /** The origin node where the tour starts and ends. */
    private final MapNode origin;

    // --- Route nodes / transfer edges shared by all legs ---
    private ArrayList<MapNode> allConnections;
    private ArrayList<Edge>    allTransfers;

    // --- Start nodes of each station (pre-loaded once) ---
    /** stations.get(i) → MapNode created by PathFinder.createStartNode(). */
    private List<MapNode> stops;
    /** Connections for each station (returned alongside the node by createStartNode). */
    private List<ArrayList<MapNode>> stopConnections;
    /** Transfer edges for each station (returned alongside the node by createStartNode). */
    private List<ArrayList<Edge>> stopTransfers;

    /**
     * Leg-cost cache: costMatrix[from * (N+1) + to] where node 0 = origin and
     * node i (1-based) = stops.get(i-1).  0.0 means not yet computed; a cost is stored only
     * for the direction in which it was computed and looked up in both directions.
     */
    private double[] costMatrix;

    // --- Search state ---
    private int  bestOrder[];
    private double bestCost;
    private int    evaluatedCount;
    private int    permutationCount;
    // Last progress percent (0..100) actually posted to the dialog.
    // Only updated when the integer percent changes.
    private int progressPercent;

    /**
     * Stores the list and origin as given. calculate() fills every other field, so the solve
     * methods and buildLeg must not run before it.
     */
    public RoundTripCalculator(List<Stand2> stations, MapNode origin) {
        this.stations = stations;
        this.origin = origin;
    }

    // -------------------------------------------------------------------------
    // Route assembly helper (used by both solvers)
    // -------------------------------------------------------------------------

    /**
     * Computes the route for a single leg between two stops.
     *
     * @param legIndex      0-based leg number (0 == origin→first stop);
     *                      a value equal to {@code numStations} makes the destination the origin.
     * @param fromStop      1-based source stop index (unused for leg 0).
     * @param toStop        1-based dest stop index (unused for the last leg).
     * @param numStations   leg index at which the destination is the origin.
     */
    private ArrayList<RouteNode> buildLeg(int legIndex,
                                          int fromStop,
                                          int toStop,
                                          int numStations) {
        // "from" end
        final Location2 from;
        final ArrayList<MapNode> fromConn;
        final ArrayList<Edge> fromXfer;
        // Leg 0 ignores fromStop. The greedy solver passes 0 for it.
        if (legIndex == 0) {
            from = origin; fromConn = null; fromXfer = null;
        } else {
            final int fi = fromStop - 1;
            from     = stops.get(fi);
            fromConn = stopConnections.get(fi);
            fromXfer = stopTransfers.get(fi);
        }

        // "to" end
        final Location2 to;
        final ArrayList<MapNode> toConn;
        final ArrayList<Edge> toXfer;
        // The greedy solver passes numLegs as numStations. Its steps 0..N-1 never reach this
        // branch; only its final call, with legIndex numLegs, returns to the origin.
        if (legIndex == numStations) {
            to = origin; toConn = null; toXfer = null;
        } else {
            final int ti = toStop - 1;
            to     = stops.get(ti);
            toConn = stopConnections.get(ti);
            toXfer = stopTransfers.get(ti);
        }

        // MapNode list: from + [from connections] + all other stitch nodes + [to connections] + to
        final int maxPerStitch = (allConnections.size() + 1)
                + (fromConn != null ? fromConn.size() : 0);
        // This is only a capacity hint. The type-96 filtering below can leave the list shorter.
        final int initSize = maxPerStitch + (toConn != null ? toConn.size() : 0) + 1;
        ArrayList<MapNode> perm = new ArrayList<>(initSize);

        // Both casts hold because from and to are only ever origin or an entry of stops, and all
        // of these are MapNode.
        perm.add((MapNode) from);
        if (fromConn != null) perm.addAll(fromConn);

        // If either endpoint has type 96, shared nodes with the same id as an endpoint are left out.
        final boolean crossFloor = from.getType() == 96 || to.getType() == 96;
        if (!crossFloor) {
            perm.addAll(allConnections);
        } else {
            // Nodes are compared by id, so a shared node with an endpoint's id is dropped even if
            // it is a different object.
            for (MapNode node : allConnections) {
                if (node.getId().equals(from.getId()) || node.getId().equals(to.getId())) {
                    continue;
                }
                perm.add(node);
            }
        }

        if (toConn != null) perm.addAll(toConn);
        perm.add((MapNode) to);

        // Transfer edges: from-edges + shared edges + to-edges.
        final int xferCap = allTransfers.size()
                + (fromXfer != null ? fromXfer.size() : 0);
        final int xferSize = xferCap + (toXfer != null ? toXfer.size() : 0);
        ArrayList<Edge> xfers = new ArrayList<>(xferSize);
        if (fromXfer != null) xfers.addAll(fromXfer);
        xfers.addAll(allTransfers);
        if (toXfer != null) xfers.addAll(toXfer);

        // Callers treat a null result as an unroutable leg and abandon the whole tour.
        return PathFinder.computeRoute(false, perm, xfers);
    }

    /**
     * Appends the titles of all companies with item state flag 4 to the label of every
     * RouteNode whose segment belongs to one of that company's stands.
     */
    private void appendLineNames(ArrayList<RouteNode> route) {
        // Every company is loaded on each call. Each flagged company's stands are then matched
        // against every route node, so cost grows with companies × stands × route length.
        CompanyListQuery cq = new CompanyListQuery();
        List<Item> notsorted = cq.loadItems(LoadMode.LIST);

        ArrayList<Company> results = new ArrayList<>();
        for (Item itm : notsorted) {
            // This assumes the list query yields only Company items; any other type throws
            // ClassCastException.
            Company company = (Company) itm;
            if ((ExhibitorSync.getInstance().getItemState(company).intValue() & 4) != 0) {
                results.add(company);
            }
        }

        for (Company c : results) {
            StandRelationQuery stq = new StandRelationQuery(c.getId(), Company.class);
            List<Item> relations = stq.loadItems(LoadMode.LIST);

            for (Item itm : relations) {
                MapArea area = (MapArea) itm;

                // A node matching several stands or companies collects every matching title,
                // comma-separated in company load order.
                for (int j = 0; j < route.size(); j++) {
                    RouteNode run = route.get(j);
                    if (run == null) continue;
                    MapNode curr1st = run.getSegment();
                    if (curr1st == null) continue;
                    if (curr1st.getElementId() == null) continue;
                    if (!curr1st.getElementId().equals(area.getId())) continue;
                    String alabel = run.getLabel();
                    if (TextUtils.isEmpty(alabel)) {
                        run.setLabel(c.getTitle());
                    } else {
                        run.setLabel(alabel + ", " + c.getTitle());
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Greedy nearest-neighbour solver (for stations > exactLimit)
    // -------------------------------------------------------------------------

    protected ArrayList<RouteNode> solveGreedy(Context context, RoundTripCalculationDialog.CalculationTask task) {
        final int numStations = stations.size();
        final int numLegs = numStations + 1;

        // Progress denominator: 1 + 2 + ... + numStations.
        int totalLegs = 0;
        boolean[] visited = new boolean[numStations];
        for (int i = 0; i < numStations; i++) {
            totalLegs += i + 1;
            visited[i] = false;
        }
        int completedLegs = 0;

        task.publishUpdates(context.getString(R.string.round_trip_calculating_approximation));

        ArrayList<RouteNode> perm = null;
        // 0 stands for the origin. Leg 0 ignores fromStop anyway.
        int cur = 0;
        int bestLegIdx = -1;

        for (int step = 0; step < numLegs; step++) {
            if (task.isCancelled()) return null;

            ArrayList<RouteNode> bestLegRoute = null;

            // Last leg: from the last visited station (cur) back to the origin.
            if (step == numLegs - 1) {
                // Passing numLegs as both legIndex and numStations makes the destination the
                // origin, and toStop is ignored.
                ArrayList<RouteNode> legRoute = buildLeg(numLegs, cur, numLegs, numLegs);
                if (legRoute == null) return null;
                bestLegRoute = legRoute;
                completedLegs++;
                task.publishUpdates(completedLegs * 100 / totalLegs);
            } else {
                // next is the 1-based station index, matching buildLeg's stop numbering.
                for (int next = 1; next < numLegs; next++) {
                    if (visited[next - 1]) continue;
                    ArrayList<RouteNode> legRoute = buildLeg(step, cur, next, numLegs);
                    if (legRoute == null) return null;
                    // The leg length is read from the first RouteNode's cost. Strict < keeps the
                    // lower-numbered station on ties.
                    if (bestLegRoute == null
                            || legRoute.get(0).getCost() < bestLegRoute.get(0).getCost()) {
                        bestLegRoute = legRoute;
                        bestLegIdx = next;
                    }
                    completedLegs++;
                    task.publishUpdates(completedLegs * 100 / totalLegs);
                }
            }

            // After the final leg, bestLegIdx still holds the last station, so this only re-marks
            // it visited.
            cur = bestLegIdx;
            visited[cur - 1] = true;
            if (perm == null) {
                perm = bestLegRoute;
            } else {
                RouteMapManager.appendRoute(perm, bestLegRoute);
            }
        }

        return perm;
    }

    // -------------------------------------------------------------------------
    // Exact brute-force solver (for stations <= exactLimit)
    // -------------------------------------------------------------------------

    protected ArrayList<RouteNode> solveExact(Context context, RoundTripCalculationDialog.CalculationTask task) {
        bestCost = Double.MAX_VALUE;
        evaluatedCount = 0;

        // permutationCount = N! + 1, so 10 stations give 3,628,801. The +1 caps
        // evaluatedCount*100/permutationCount at 99, so 100 is posted only after the result is
        // built. With exactLimit 10, evaluatedCount*100 peaks at 362,880,000, which fits in an
        // int; 11! would not.
        permutationCount = 1;
        for (int i = 0; i < stations.size(); i++) permutationCount *= (stations.size() - i);
        permutationCount += 1;

        // Initialise the cost cache (0.0 = not yet computed).
        final int numNodes = stations.size() + 1;
        costMatrix = new double[numNodes * numNodes];
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) costMatrix[i * numNodes + j] = 0.0;
        }

        startPermutations(context, task, stations.size());

        // bestOrder stays null when no order was evaluated, as with an empty station list, or when
        // a leg failed.
        if (task.isCancelled() || bestOrder == null) return null;

        // Only leg lengths were cached, so the winning order's legs are routed again here.
        final ArrayList<RouteNode> perm = buildResult(bestOrder);
        task.publishUpdates(100);
        return perm;
    }

    /**
     * Tries every station as the first stop and searches all visiting orders from there.
     *
     * @param nodesN number of stations to visit.
     */
    protected void startPermutations(Context context, RoundTripCalculationDialog.CalculationTask task, int nodesN) {
        boolean[] visited = new boolean[nodesN];
        int[] current = new int[nodesN];
        for (int i = 0; i < nodesN; i++) visited[i] = false;

        // Recursive search starting with each station as the first stop
        for (int d = 0; d < nodesN; d++) {
            // searchPermutation also sets isCancelRequested when a leg cannot be routed. That ends
            // the remaining first stops.
            if (task.isCancelled() || task.isCancelRequested()) break;
            searchPermutation(context, task, 0, d, nodesN, visited, current);
        }
    }

    /**
     * @param currentStep current step.
     * @param nodeIndex 0-based station placed at this step.
     * @param nodesN number of nodes.
     */
    protected void searchPermutation(Context context, RoundTripCalculationDialog.CalculationTask task,
            int currentStep, int nodeIndex, int nodesN, boolean[] visited, int[] current) {

        // Entries past currentStep hold stale values from earlier branches. Each is overwritten
        // before an order is complete.
        current[currentStep] = nodeIndex + 1; // +1 : 0 is reserved for the origin

        if (currentStep == nodesN - 1) {
            // We found one complete order - now calculate the distance!
            evaluatedCount ++;
            // Here current[k] holds the 1-based station visited k-th.
            double cost = tourCost(current);
            if (cost < 0) {
                // A leg could not be routed: stop the search
                task.setCancelRequested(true);
                // Clearing any earlier best makes solveExact return null.
                bestOrder = null;
                return;
            }

            if (cost < bestCost) {
                bestCost = cost;
                // A clone is needed because current is reused and overwritten as the search
                // continues.
                bestOrder = current.clone();

                int roundedMeters = RouteMapManager.roundDistance(cost);
                final Resources res = context.getResources();
                progressPercent = evaluatedCount * 100 / permutationCount;
                task.publishUpdates(true, res.getString(R.string.round_trip_found)
                        + " " + res.getQuantityString(R.plurals.meter, roundedMeters, roundedMeters),
                        progressPercent);
            } else {
                // Progress is posted only when the integer percent changes, which limits dialog
                // updates to about 100 per run.
                int newPct = evaluatedCount * 100 / permutationCount;
                if (newPct != progressPercent) {
                    progressPercent = newPct;
                    task.publishUpdates(newPct);
                }
            }
        } else {
            // set node as part of this permutation
            visited[nodeIndex] = true;
            // More stations left - continue with each unvisited one.
            for (int d = 0; d < nodesN; d++) {
                // visited marks exactly the stations in current[0..currentStep], so each remaining
                // station is tried once at the next step.
                if (task.isCancelled() || task.isCancelRequested()) break;
                if (!visited[d]) searchPermutation(context, task, currentStep + 1, d, nodesN, visited, current);
            }

            // leaving the current node before returning
            visited[nodeIndex] = false;
        }
    }


    // -------------------------------------------------------------------------
    // Main entry point
    // -------------------------------------------------------------------------

    /**
     * Calculates the round trip using the brute-force search for up to {@link #exactLimit} stations,
     * or a greedy nearest-neighbour heuristic for more stations.
     *
     * @return the best route, or {@code null} if cancelled / no route found.
     */
    public ArrayList<RouteNode> calculate(Context context, RoundTripCalculationDialog.CalculationTask task) {
        task.publishUpdates(context.getString(R.string.round_trip_preparing));
        // Load stitching data once — shared by both solvers.
        allConnections = (ArrayList<MapNode>) (ArrayList<?>) new NodeFilterQuery(AppSettings.getNavigationType()).loadItems(LoadMode.LIST);
        allTransfers = (ArrayList<Edge>) (ArrayList<?>) new EdgeQuery().loadItems(LoadMode.LIST);

        // Set up each station node and pre-load its connections (done once, here).
        stops = new ArrayList<>();
        stopConnections = new ArrayList<>();
        stopTransfers = new ArrayList<>();
        for (Stand2 s : stations) {
            ArrayList<MapNode> conn = new ArrayList<>();
            ArrayList<Edge>    xfer = new ArrayList<>();
            // createStartNode fills conn and xfer. The three lists stay index-aligned with
            // stations.
            stops.add(PathFinder.createStartNode(s, conn, xfer));
            stopConnections.add(conn);
            stopTransfers.add(xfer);
            // Checked after each station, so cancelling during preparation returns null before
            // either solver runs.
            if (task.isCancelled()) return null;
        }

        ArrayList<RouteNode> result = useGreedy() ? solveGreedy(context, task) : solveExact(context, task);

        // Post-process the final route and add company names to its labels.
        if (result != null) {
            // Projection runs before the company titles are added to the labels.
            PathFinder.projectNodes(result);
            appendLineNames(result);
        }

        return result;
    }

    /**
     * Builds the combined route for a station visit order by chaining the legs
     * origin→first station, station→station and last station→origin.
     *
     * @return the route, or {@code null} if a leg cannot be routed.
     */
    protected ArrayList<RouteNode> buildResult(int order[]) {
        final int numLegs = stations.size() + 1;
        final int numStations = stations.size();
        ArrayList<RouteNode> perm = null;
        for (int i = 0; i < numLegs; i++) {
            // 0 marks the origin. buildLeg ignores fromStop on leg 0 and toStop on the last leg.
            final int fromStop = (i > 0) ? order[i - 1] : 0;
            final int toStop = (i < numStations) ? order[i] : 0;
            final ArrayList<RouteNode> stitch = buildLeg(i, fromStop, toStop, numStations);
            if (stitch == null) return null;
            if (perm == null) {
                perm = stitch;
            } else {
                RouteMapManager.appendRoute(perm, stitch);
            }
        }
        return perm;
    }

    /**
     * Total length of the tour for a station visit order, using and filling {@link #costMatrix}.
     *
     * @return the total, or -1 if a leg cannot be routed.
     */
    protected double tourCost(int[] order) {
        // This is also the row width of costMatrix (N+1), as allocated in solveExact.
        final int numLegs = stations.size() + 1;
        final int numStations = stations.size();
        double total = 0;
        for (int i = 0; i < numLegs; i++) {
            final int fromStop = (i > 0) ? order[i - 1] : 0;
            final int toStop = (i < numStations) ? order[i] : 0;
            final int ci = fromStop * numLegs + toStop;
            double legCost = costMatrix[ci];
            // A leg of length exactly 0 counts as uncached and is routed again each time.
            if (legCost == 0.0) {
                // Reuse a cost already computed for the reverse direction.
                legCost = costMatrix[toStop * numLegs + fromStop];
            }
            if (legCost == 0.0) {
                // Not cached yet: compute the leg and store its length.
                final ArrayList<RouteNode> fullRoute = buildLeg(i, fromStop, toStop, numStations);
                if (fullRoute == null) {
                    return -1.0;
                }
                // The first RouteNode's cost (the distance still to go) is the leg length.
                legCost = fullRoute.get(0).getCost();
                costMatrix[ci] = legCost;
            }
            total += legCost;
        }
        return total;
    }

    public List<Stand2> getStations() {
        return stations;
    }

    public MapNode getOrigin() {
        return origin;
    }

    /**
     * Returns true if the greedy heuristic is used instead of the exact search.
     *
     * @return true for more than {@link #exactLimit} stations
     */
    public boolean useGreedy() {
        // 10 stations still use the exact search and 11 switch to greedy. An empty list goes to
        // the exact search, which returns null.
        return stations.size() > exactLimit;
    }
}
