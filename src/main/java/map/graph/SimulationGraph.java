package map.graph;

/**
 * Graph for a simulated walk along a path. The view ignores it (setSimulationGraph does nothing).
 */
public class SimulationGraph extends Graph {
}
