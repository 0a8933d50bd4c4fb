/*
 * Single-method logging sink taking a level and message text.
 */
package app.logging;

import java.util.logging.Level;

/** Receives log lines with a java.util.logging level (implemented by AppLogger). */
public interface Logger {
    void log(Level level, String message);
}
