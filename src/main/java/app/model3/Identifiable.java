/*
 * Contract for items identified by an id and key and shown with a title.
 */
package app.model3;

public interface Identifiable {
    String getId();

    String getKey();

    String getTitle();
}
