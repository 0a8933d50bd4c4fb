/*
 * Carries an optional OkHttp client builder; when it is null, the adapter uses a default client.
 */
package app.http.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpClientConfig implements remote.RequestSpec {

	private OkHttpClient.Builder builder;

	public OkHttpClient.Builder getBuilder() {
		return builder;
	}
}
