/*
 * Creates an OkHttpRequestAdapter when the spec is an OkHttpClientConfig and returns null for any
 * other spec.
 */
package app.http.okhttp;

public class OkHttpAdapterFactory implements remote.RequestExecutorFactory {

	@Override
	public remote.RequestExecutor create(remote.RequestSpec spec) {

		if (spec instanceof OkHttpClientConfig) {
			return new OkHttpRequestAdapter((OkHttpClientConfig) spec);
		}

		return null;
	}
}
