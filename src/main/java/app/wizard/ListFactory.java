package app.wizard;

import java.util.List;

public final class ListFactory {
  /**
   * Returns an immutable list containing {@code element}.
   */
  public static List singletonList(Object element) {
    // The element must be non-null, otherwise a NullPointerException is thrown.
    return ImmutableListFactory.unmodifiableListOf(new Object[]{element});

  }
}
