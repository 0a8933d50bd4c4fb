package remote;

/**
 * Factory to create {@link RequestExecutor} instances.
 */
public interface RequestExecutorFactory {
    /**
     * Creates a RequestExecutor for requestSpec; its close() releases the connections.
     */
    RequestExecutor create(RequestSpec requestSpec);
}
