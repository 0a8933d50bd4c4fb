/*
 * Contract for types that expose the exhibit places they occupy.
 */
package app.model3;

import java.util.List;

public interface HasPlaces {

    List<Exhibit> getPlaces();
}
