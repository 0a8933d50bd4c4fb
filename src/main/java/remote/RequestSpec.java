package remote;

/**
 * Options for building a {@link RequestExecutor}; each executor kind has its own implementation.
 */
public interface RequestSpec {
}
