package app.ui.list;

import app.adapter.BaseRowAdapter;

public final class ListUtils {

  /**
   * Tells whether fast scrolling can be enabled for the given adapter.
   */
  public static boolean shouldEnableFastScroll(BaseRowAdapter adapter) {
    int count = adapter.getCount();
    // Needs non-null sections and at least 20 rows. With integer division, 19 / 2 = 9, which
    // fails.
    return adapter.getSections() != null &&
           adapter.getSections().length > 0 &&
           count / 2 >= 10;
  }

}
