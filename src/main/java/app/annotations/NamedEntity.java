/*
 * Declares a source that also has a name, returned by getName.
 */
package app.annotations;

import declarations.Source;

public interface NamedEntity extends Source {

    String getName();
}
