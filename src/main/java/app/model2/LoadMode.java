/*
 * The two load modes that repositories pass on to their queries and row readers.
 */
package app.model2;

public enum LoadMode {LIST, DETAIL}
