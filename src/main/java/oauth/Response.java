/*
 * Wraps an HTTP status code, message, headers and body stream. The body is read on the first
 * getBody call and cached, and readBody unzips it when the Content-Encoding header is exactly
 * gzip.
 */
package oauth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.github.scribejava.core.utils.StreamUtils;

public class Response {
	private String body;
	private final int code;
	private final String message;
	private final Map<String, String> headers;
	private InputStream stream;

	private Response(int code, String message, Map<String, String>
			headers) {
		this.code = code;
		this.message = message;
		this.headers = headers;
	}

	private String readBody() throws IOException {
		if (stream == null) {
			return null;
		}
		// The header lookup is an exact map get, so a key stored in other letter case, such as
		// content-encoding, is not found.
		if ("gzip".equals(this.getHeader("Content-Encoding"))) {
			body = StreamUtils.getGzipStreamContents(stream);
		} else {
			body = StreamUtils.getStreamContents(stream);
		}
		return body;
	}

	public Response(int code, String message, Map<String, String> headers, InputStream stream) {
		this(code, message, headers);
		this.stream = stream;
	}

	public String getBody() throws IOException {
		// Reading consumes the stream, so later calls rely on the cached string; a null cache, as
		// with a null stream, starts another read on each call.
		String body = this.body;
		return body == null ? this.readBody() : body;
	}

	public final int getCode() {
		return this.code;
	}

	public String getHeader(String key) {
		return this.headers.get(key);
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public InputStream getStream() {
		return this.stream;
	}

	@Override
	public String toString() {
		// Shows the body only if getBody has already read it; it never reads the stream.
		return "Response{" +
				"code=" + code +
				", message='" + message + '\'' +
				", body='" + body + '\'' +
				", headers=" + headers +
				'}';
	}
}
