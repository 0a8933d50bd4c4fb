package map.graph;

/**
 * Routing graph a map view may show in debug mode. The view keeps none (getGraph returns null).
 */
public class Graph {
}
