package app.http.okhttp;

import ac.x_2;

/**
 * getBuilder returns null until a builder is assigned, and the adapter then uses a default client.
 */
public class OkHttpClientConfig implements u4.b_2 {

	private x_2.b_2 builder;

	public x_2.b_2 getBuilder() {
		return builder;
	}
}
