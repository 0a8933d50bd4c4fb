package app.http.okhttp;

import ac.a0_2;
import ac.b0_2;
import ac.c0_2;
import ac.e_2;
import ac.s;
import ac.v_2;
import ac.x_2;

import ec.f_2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oauth.g_2;
import oauth.i_2;

public class OkHttpRequestAdapter implements u4.a_2 {

	/**
	 * Body content type used when the caller's headers have no "Content-Type" entry.
	 */
	private static final v_2 FORM_MEDIA_TYPE = v_2.d("application/x-www-form-urlencoded");

	private final x_2 client;

	/**
	 * A config without a builder gets a client built with defaults.
	 */
	public OkHttpRequestAdapter(OkHttpClientConfig config) {
		x_2.b_2 clientBuilder = config.getBuilder();
		if (clientBuilder == null) {
			client = new x_2();
		} else {
			client = clientBuilder.a();
		}
	}

	/**
	 * Header values go into a map keyed by name, so each name keeps a single entry.
	 */
	static g_2 toResponse(c0_2 response) {
		final s headers = response.s();
		Map<String, String> responseHeaders = new HashMap<String, String>();
		for (String name : headers.f()) {
			responseHeaders.put(name, headers.c(name));
		}
		return new g_2(response.g(), response.x(), responseHeaders, response.a().a());
	}

	private e_2 buildRequest(String userAgent, Map<String, String> headers, i_2 verb, String url, RequestBodyType bodyType, Object requestBody) {
		final a0_2.a_2 builder = new a0_2.a_2();
		builder.j(url);

		final String verbString = verb.name();
		b0_2 body = null;
		// A body is attached only when content is given and f_2.b accepts the verb; otherwise the
		// request is sent without a body and the content is dropped.
		if (requestBody != null && f_2.b(verbString)) {
			final v_2 type = headers.containsKey("Content-Type") ? v_2.d(headers.get("Content-Type")) : FORM_MEDIA_TYPE;
			body = bodyType.createBody(type, requestBody);
		}
		builder.f(verbString, body);

		for (final Map.Entry<String, String> entry : headers.entrySet()) {
			builder.a(entry.getKey(), entry.getValue());
		}
		// Applied after the caller's headers, so a null userAgent leaves any User-Agent from the
		// headers as given.
		if (userAgent != null) {
			builder.d("User-Agent", userAgent);
		}

		return client.v(builder.b());
	}

	private g_2 execute(String userAgent, Map<String, String> headers, i_2 verb, String url, RequestBodyType bodyType, Object requestBody) {
		final e_2 call = buildRequest(userAgent, headers, verb, url, bodyType, requestBody);
		return toResponse(call.f());
	}

	@Override
	public void close() {
		client.m().b().shutdown();
		client.h().d();
		client.c();
	}

	@Override
	public g_2 a(String userAgent, Map<String, String> headers, i_2 verb, String url, byte[] bytes) {
		return execute(userAgent, headers, verb, url, RequestBodyType.BYTE_ARRAY, bytes);
	}

	@Override
	public g_2 b(String userAgent, Map<String, String> headers, i_2 verb, String url, File file) {
		return execute(userAgent, headers, verb, url, RequestBodyType.FILE, file);
	}

	@Override
	public g_2 c(String userAgent, Map<String, String> headers, i_2 verb, String url, String string) {
		return execute(userAgent, headers, verb, url, RequestBodyType.STRING, string);
	}

	/**
	 * Each constant casts requestBody to its own type. The public methods pair each constant with
	 * an argument of that type, so the cast matches there.
	 */
	private enum RequestBodyType {

		BYTE_ARRAY {

			@Override
			b0_2 createBody(v_2 type, Object requestBody) {
				return b0_2.e(type, (byte[]) requestBody);
			}
		},
		STRING {

			@Override
			b0_2 createBody(v_2 type, Object requestBody) {
				return b0_2.d(type, (String) requestBody);
			}
		},
		FILE {

			@Override
			b0_2 createBody(v_2 type, Object requestBody) {
				return b0_2.c(type, (File) requestBody);
			}
		};

		abstract b0_2 createBody(v_2 type, Object requestBody);
	};
}
