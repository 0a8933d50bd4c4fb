/*
 * An AuthCodeException that carries an OAuth error code, description, error URI and raw response;
 * the raw response also goes to the parent constructor, and a null error code is rejected.
 */
package oauth;

import java.net.URI;

import app.error.AuthCodeException;

public class OAuthResponseException extends AuthCodeException {
	public static enum ErrorCode {
		invalid_request, invalid_client, invalid_grant,
		unauthorized_client, unsupported_grant_type, invalid_scope
	}
	private final ErrorCode errorCode;
	private final String errorDescription;
	private final URI errorUri;
	private final String rawResponse;
	
	public OAuthResponseException(ErrorCode errorCode, String
			errorDescription, URI errorUri, String rawResponse) {
		super(rawResponse);
		if (errorCode == null) {
			throw new IllegalArgumentException(
					"errorCode must not be null");
		} else {
			this.errorCode = errorCode;
			this.errorDescription = errorDescription;
			this.errorUri = errorUri;
			this.rawResponse = rawResponse;
		}
	}
}
