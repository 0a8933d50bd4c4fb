/*
 * Contract for objects that can return a label string.
 */
package app.model2;

public interface Labeled {
    String getLabel();
}
