/*
 * Callback that reports a caller-typed tag together with an integer hint and a result code.
 */
package app.util;

public interface OperationCallback<OPERATION_TAG> {

    void onOperationResult(OPERATION_TAG tag, int hint, int resultCode);
}
