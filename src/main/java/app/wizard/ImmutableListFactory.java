/*
 * Copies an array into a new list that cannot be modified, throwing NullPointerException at the
 * first null element.
 */
package app.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableListFactory {
  public static <T> List<T> unmodifiableListOf(T[] elements) {
    List<T> list = new ArrayList<>(elements.length);

    for (T element : elements) {
      Objects.requireNonNull(element);

      list.add(element);
    }

    return Collections.unmodifiableList(list);
  }
}
