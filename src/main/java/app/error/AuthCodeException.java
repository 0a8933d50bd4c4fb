/*
 * Unchecked exception with a message and an optional cause, which is null when omitted.
 */
package app.error;

public class AuthCodeException extends RuntimeException {

	public AuthCodeException(final String message, final Exception e) {
		super(message, e);
	}

	public AuthCodeException(final String message) {
		super(message, null);
	}

}
