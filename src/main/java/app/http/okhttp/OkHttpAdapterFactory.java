package app.http.okhttp;

public class OkHttpAdapterFactory implements u4.c_2 {

	@Override
	public u4.a_2 a(u4.b_2 spec) {

		// A spec of any other type, or null, yields null instead of an adapter.
		if (spec instanceof OkHttpClientConfig) {
			return new OkHttpRequestAdapter((OkHttpClientConfig) spec);
		}

		return null;
	}
}
