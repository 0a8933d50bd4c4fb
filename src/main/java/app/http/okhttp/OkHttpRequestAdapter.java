/*
 * Sends HTTP requests synchronously through OkHttp. Each public send method tags its payload with
 * a RequestBodyType. execute has buildRequest assemble the call, runs it, and converts the result
 * with toResponse into an oauth Response with a case-insensitive header map and the raw body
 * stream. close shuts down the client's dispatcher, connection pool and cache.
 */
package app.http.okhttp;

import com.github.scribejava.core.model.Verb;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import oauth.Response;

public class OkHttpRequestAdapter implements remote.RequestExecutor {

	/**
	 * Used as the body type when the caller's headers give no "Content-Type".
	 */
	private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

	private final OkHttpClient client;

	public OkHttpRequestAdapter(OkHttpClientConfig config) {
		OkHttpClient.Builder clientBuilder = config.getBuilder();
		if (clientBuilder == null) {
			client = new OkHttpClient();
		} else {
			client = clientBuilder.build();
		}
	}

	/**
	 * Header values go into a map keyed by name, so each name keeps a single entry. Names match in any case, as in
	 * HTTP (servers and HTTP/2 send "content-type" as well as "Content-Type").
	 */
	static Response toResponse(okhttp3.Response response) {
		final Headers headers = response.headers();
		Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String name : headers.names()) {
			// OkHttp's Headers.get returns the last value of a repeated header, so of two
			// Set-Cookie headers only the second is kept.
			responseHeaders.put(name, headers.get(name));
		}
		// The body stream is passed on unread, so whoever holds the returned Response must read
		// and close it.
		return new Response(response.code(), response.message(), responseHeaders, response.body().byteStream());
	}

	private Call buildRequest(String userAgent, Map<String, String> headers, Verb verb, String url, RequestBodyType bodyType, Object requestBody) {
		final Request.Builder builder = new Request.Builder();
		builder.url(url);

		final String verbString = verb.name();
		RequestBody body = null;
		// A body is attached only when content is given and the verb permits a body; otherwise the
		// request is sent without a body and the content is dropped.
		if (requestBody != null && HttpMethod.permitsRequestBody(verbString)) {
			// This lookup is case-sensitive on the caller's map, so a "content-type" key is not
			// found here and the form type is used, though the header is still sent.
			final MediaType type = headers.containsKey("Content-Type") ? MediaType.parse(headers.get("Content-Type")) : FORM_MEDIA_TYPE;
			body = bodyType.createBody(type, requestBody);
		}
		// OkHttp rejects a null body for verbs that require one, such as POST or PUT, so these
		// fail when no content is given.
		builder.method(verbString, body);

		for (final Map.Entry<String, String> entry : headers.entrySet()) {
			builder.addHeader(entry.getKey(), entry.getValue());
		}
		if (userAgent != null) {
			// header() replaces any User-Agent from the caller's map, while addHeader above keeps
			// repeated names.
			builder.header("User-Agent", userAgent);
		}

		return client.newCall(builder.build());
	}

	private Response execute(String userAgent, Map<String, String> headers, Verb verb, String url, RequestBodyType bodyType, Object requestBody) throws IOException {
		final Call call = buildRequest(userAgent, headers, verb, url, bodyType, requestBody);
		// Blocks until the response headers arrive; network failures surface as IOException.
		return toResponse(call.execute());
	}

	@Override
	public void close() {
		// Stops the dispatcher's threads, then drops pooled connections, then closes the cache if
		// one exists; close errors from the cache are ignored.
		client.dispatcher().executorService().shutdown();
		client.connectionPool().evictAll();
		if (client.cache() != null) {
			try {
				client.cache().close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public Response sendBytes(String userAgent, Map<String, String> headers, Verb verb, String url, byte[] bytes) throws IOException {
		return execute(userAgent, headers, verb, url, RequestBodyType.BYTE_ARRAY, bytes);
	}

	@Override
	public Response sendFile(String userAgent, Map<String, String> headers, Verb verb, String url, File file) throws IOException {
		return execute(userAgent, headers, verb, url, RequestBodyType.FILE, file);
	}

	@Override
	public Response sendString(String userAgent, Map<String, String> headers, Verb verb, String url, String string) throws IOException {
		return execute(userAgent, headers, verb, url, RequestBodyType.STRING, string);
	}

	/**
	 * Each constant casts the untyped payload to its own type, so a payload of the wrong type
	 * throws ClassCastException.
	 */
	private enum RequestBodyType {

		BYTE_ARRAY {

			@Override
			RequestBody createBody(MediaType type, Object requestBody) {
				return RequestBody.create(type, (byte[]) requestBody);
			}
		},
		STRING {

			@Override
			RequestBody createBody(MediaType type, Object requestBody) {
				return RequestBody.create(type, (String) requestBody);
			}
		},
		FILE {

			@Override
			RequestBody createBody(MediaType type, Object requestBody) {
				return RequestBody.create(type, (File) requestBody);
			}
		};

		abstract RequestBody createBody(MediaType type, Object requestBody);
	};
}
