/*
 * Runs PathFinder.computeRoute on small hand-built node and edge lists to pin down its routing
 * rules: cheapest path, turn penalty, one-way moves between node types, and the collapsing of lift
 * runs. The helpers build MapNodes and Edges, and route passes them as new ArrayLists with the
 * first node as start and the last as destination. Results are compared by the order of node ids
 * and through totalCost and countLifts.
 */
package app.roundtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.Edge;
import app.data.MapNode;

/**
 * The rules PathFinder's Dijkstra rests on, on hand-made KNOTEN / KANTEN: the cheapest path,
 * the turn penalty between equal lengths, the one-way element transitions and the thinning of lift
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {

    /**
     * Every node gets the same "1" and null as its last two arguments, so nodes differ only in id,
     * position and type.
     */
    private static MapNode node(String id, float x, float y, int type) {
        return new MapNode(id, x, y, type, "1", null);
    }

    /**
     * The edge id joins both end ids, e.g. edge("S", "B", 1) gets the id "SB".
     */
    private static Edge edge(String a, String b, double length) {
        return new Edge(a + b, a, b, length);
    }

    private static List<String> ids(List<RouteNode> route) {
        List<String> ids = new ArrayList<>();
        for (RouteNode n : route) {
            ids.add(n.getId());
        }
        return ids;
    }

    /** First node is the start, last the destination, as computeRoute expects. */
    private static ArrayList<RouteNode> route(List<MapNode> nodes, Edge... edges) {
        // computeRoute takes ArrayLists, so the fixed-size Arrays.asList view and the varargs
        // array are copied into new lists.
        return PathFinder.computeRoute(false, new ArrayList<>(nodes), new ArrayList<>(Arrays.asList(edges)));
    }

    @Test
    public void cheapestPathWinsAndCostsCountDownToTheEnd() {
        // S-A-E is 2 + 2, S-B-E is 1 + 1: the route goes through B and starts with the total cost
        List<MapNode> nodes = Arrays.asList(node("S", 0, 0, 0), node("A", 0, 50, 0), node("B", 50, 0, 0), node("E", 50, 50, 0));
        ArrayList<RouteNode> r = route(nodes, edge("S", "A", 2), edge("A", "E", 2), edge("S", "B", 1), edge("B", "E", 1));
        assertEquals(Arrays.asList("S", "B", "E"), ids(r));
        // The first route node carries the whole cost, 1 + 1 = 2, and the cost counts down to 0 at
        // the destination; a node reachable only through an unknown node gives null, not an empty
        // route.
        assertEquals(2.0, PathFinder.totalCost(r), 0.01);
        assertEquals(0.0, r.get(r.size() - 1).getCost(), 0.0);
        // an island is not reachable
        assertNull(route(Arrays.asList(node("S", 0, 0, 0), node("X", 9, 9, 0)), edge("S", "Q", 1)));
    }

    @Test
    public void turnPenaltyPrefersTheStraightPathOfEqualLength() {
        // from P the straight way via Q1 and the right-angled one via Q2 both cost 2 more
        List<MapNode> nodes = Arrays.asList(node("S", 0, 0, 0), node("P", 100, 0, 0), node("Q2", 100, 100, 0),
                node("Q1", 200, 0, 0), node("E", 300, 0, 0));
        ArrayList<RouteNode> r = route(nodes, edge("S", "P", 1), edge("P", "Q2", 1), edge("P", "Q1", 1),
                edge("Q2", "E", 1), edge("Q1", "E", 1));
        // Both ways have an edge length of 3, but the right-angle turn at P towards Q2 adds a
        // penalty, so the route stays on the straight line; totalCost still reports 3, so the
        // penalty steers the choice without entering the summed cost.
        assertTrue(ids(r).toString(), !ids(r).contains("Q2"));
        assertEquals(3.0, PathFinder.totalCost(r), 0.01);
    }

    @Test
    public void stepsIntoType94AndType51Into50AreOneWay() {
        // S-A(97 steps)-B(94)-E is short, S-C-E long: forwards the steps may not enter 94
        List<MapNode> forward = Arrays.asList(node("S", 0, 0, 0), node("A", 10, 0, 97), node("B", 20, 0, 94),
                node("C", 10, 90, 0), node("E", 30, 0, 0));
        Edge[] edges = {edge("S", "A", 1), edge("A", "B", 1), edge("B", "E", 1), edge("S", "C", 10), edge("C", "E", 10)};
        // Going forward, the move from type 97 into type 94 is closed, so the detour via C at cost
        // 20 beats the path that would cost 3.
        assertEquals(Arrays.asList("S", "C", "E"), ids(route(forward, edges)));
        // the other way round 94 may be left towards the steps
        List<MapNode> backward = Arrays.asList(forward.get(4), forward.get(1), forward.get(2), forward.get(3), forward.get(0));
        assertTrue(ids(route(backward, edges)).contains("B"));

        // 51 -> 50 is closed, 50 -> 51 open
        List<MapNode> gate = Arrays.asList(node("S", 0, 0, 51), node("G", 10, 50, 50), node("C", 10, 90, 0), node("E", 20, 0, 0));
        Edge[] gateEdges = {edge("S", "G", 1), edge("G", "E", 1), edge("S", "C", 10), edge("C", "E", 10)};
        // The start S is type 51 and G is type 50, so the cost 2 path through G is closed; in the
        // reversed list the route enters 51 from 50 and takes that short path.
        assertEquals(Arrays.asList("S", "C", "E"), ids(route(gate, gateEdges)));
        List<MapNode> gateBack = Arrays.asList(node("E", 20, 0, 0), node("G", 10, 50, 50), node("C", 10, 90, 0), node("S", 0, 0, 51));
        assertEquals(Arrays.asList("E", "G", "S"), ids(route(gateBack, gateEdges)));
    }

    @Test
    public void liftRunsKeepTheirEndsAndCountAsOneLift() {
        // three lift nodes (type 93) in a row: the middle one is dropped, the pair counts once
        List<MapNode> nodes = Arrays.asList(node("S", 0, 0, 0), node("L1", 0, 100, 93), node("L2", 0, 100, 93),
                node("L3", 0, 100, 93), node("E", 100, 100, 0));
        ArrayList<RouteNode> r = route(nodes, edge("S", "L1", 5), edge("L1", "L2", 5), edge("L2", "L3", 5), edge("L3", "E", 5));
        // The run L1-L2-L3 keeps only its end nodes, and countLifts counts the whole run as one
        // lift.
        assertEquals(Arrays.asList("S", "L1", "L3", "E"), ids(r));
        assertEquals(1, PathFinder.countLifts(r));
    }
}
