package map.util;

/**
 * Receives the map library's debug lines (tile loading, map switches).
 */
public interface Logger {
    void log(String message);
}
