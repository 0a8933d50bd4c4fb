package app.search2;

/**
 * The loaders here set it once a loaded talk has positive max participants.
 */
public interface HasFlag {
  /**
   * Returns whether this loader has a flag.
   * @return <code>true</code>, if this loader has an associated flag.
   */
  public boolean isFlagged();
}
