/*
 * Base for tokens that keep the raw server response. getRawResponse throws IllegalStateException
 * when none was given, so it never returns null.
 */
package oauth;

import java.io.Serializable;

public abstract class Token implements Serializable {
	private final String rawResponse;

	protected Token(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public String getRawResponse() {
		String response = this.rawResponse;
		if (response == null) {
			throw new IllegalStateException(
					"This token object was not constructed by ScribeJava and does not have a rawResponse");
		} else {
			return this.rawResponse;
		}
	}
}
