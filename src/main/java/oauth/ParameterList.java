/*
 * Collects HttpParameter pairs in insertion order and renders them as an encoded query string,
 * which can also be appended to a URL.
 */
package oauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.github.scribejava.core.utils.Preconditions;

public class ParameterList {
	private final List<HttpParameter> params;

	public ParameterList() {
		this.params = new ArrayList<>();
	}

	public String appendTo(String url) {
		Preconditions.checkNotNull(url, "Cannot append to null URL");
		String queryString = toQueryString();
		// With no parameters the URL comes back unchanged. Otherwise '?' starts the query, or '&'
		// if the URL already has one, e.g. x?a=1 plus b=2 gives x?a=1&b=2.
		if (queryString.equals("")) {
			return url;
		}
		return url + (url.indexOf('?') == -1 ? '?' : '&') + queryString;
	}

	public String toQueryString() {
		if (params.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (HttpParameter p : params) {
			// Every pair is prefixed with &, and substring(1) drops the first one.
			builder.append("&").append(p.toEncodedString());
		}
		return builder.substring(1);
	}

	public ParameterList(Map<String, String> map) {
		this();
		// A null or empty map gives an empty list. Entries follow the map's iteration order.
		if (map != null && !map.isEmpty()) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.add(new HttpParameter(entry.getKey(), entry.getValue()));
			}
		}
	}

	public void add(String key, String value) {
		params.add(new HttpParameter(key, value));
	}
}
