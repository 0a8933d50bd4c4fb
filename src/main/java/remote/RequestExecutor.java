package remote;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import oauth.HttpVerb;
import oauth.Response;

/**
 * Abstraction for executing HTTP requests.
 */
public interface RequestExecutor {

    /**
     * Send a request whose body is a string.
     *
     * @param url     Request URL
     * @param options Header options
     * @param verb    HTTP verb
     * @param charset Character set
     * @param data    Request body
     * @return Response
     */
    Response sendString(String url, Map<String, String> options,
                        HttpVerb verb, String charset, String data)
            throws IOException;

    /**
     * Send a request whose body is a byte array.
     *
     * @param url     Request URL
     * @param options Header options
     * @param verb    HTTP verb
     * @param charset Character set
     * @param data    Request body
     * @return response
     */
    Response sendBytes(String url, Map<String, String> options,
                       HttpVerb verb, String charset, byte[] data)
            throws IOException;

    /**
     * Send a request whose body is a file.
     *
     * @param url        Request URL
     * @param options    Header options
     * @param verb       HTTP verb
     * @param charset    Character set
     * @param uploadFile File to upload
     * @return response
     */
    Response sendFile(String url, Map<String, String> options,
                      HttpVerb verb, String charset, File uploadFile);

    /**
     * Close the connections.
     */
    void close();
}
