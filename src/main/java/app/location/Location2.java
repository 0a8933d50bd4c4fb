/*
 * Minimal contract for route endpoints, implemented by graph nodes.
 */
package app.location;

/**
 * A place a route can start or end at: an id and the KNOTEN / element type.
 */
public interface Location2 {
    String getId();

    int getType();
}
