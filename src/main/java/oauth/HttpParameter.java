/*
 * An immutable key and value pair used for OAuth requests. It sorts by key, then by value, and
 * renders itself as key=value with both parts encoded by OAuthEncoder.
 */
package oauth;

import com.github.scribejava.core.utils.OAuthEncoder;

public class HttpParameter implements Comparable<HttpParameter> {
	private final String key;
	private final String value;

	public HttpParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public int compareTo(HttpParameter o) {
		int ret = this.key.compareTo(o.getKey());
		// Equal keys fall back to value, e.g. (a,2) sorts after (a,1); a null key or value throws
		// NullPointerException.
		return ret == 0 ? this.value.compareTo(o.getValue()) : ret;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else if (obj == this) {
			result = true;
		} else if (!(obj instanceof HttpParameter)) {
			result = false;
		} else {
			HttpParameter other = (HttpParameter) obj;
			result = other.getKey().equals(key) && other.getValue().equals(value);
		}
		return result;
	}

	public String toEncodedString() {
		return OAuthEncoder.encode(key).concat("=").concat(OAuthEncoder.encode(value));
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public int hashCode() {
		// Summing the two hashes keeps equal pairs equal in hash, as equals requires; swapped
		// pairs such as (a,b) and (b,a) collide.
		return key.hashCode() + value.hashCode();
	}
}
