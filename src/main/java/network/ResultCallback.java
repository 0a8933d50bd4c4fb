/*
 * Receives one of three results: body text, an HTTP status code, or an exception.
 */
package network;

public interface ResultCallback {

  void onSuccess(String response);

  void onStatus(int status, String response);

  void onError(Exception e);
}
