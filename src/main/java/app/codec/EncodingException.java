/*
 * Checked exception carrying the cause of a failed text encoding.
 */
package app.codec;

/** Thrown when text cannot be encoded (e.g. its charset is not supported). */
public class EncodingException extends Exception {

    public EncodingException(Throwable cause) {
        super(cause);
    }
}
