/*
 * Contract for objects that can return a name string.
 */
package app.model2;

public interface Named {
    String getName();
}
