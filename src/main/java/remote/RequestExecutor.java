package remote;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.github.scribejava.core.model.Verb;
import oauth.Response;

/**
 * Abstraction for executing HTTP requests.
 */
public interface RequestExecutor {

    /**
     * Send a request whose body is a string.
     *
     * @param userAgent User-Agent header, or null
     * @param options   Header options
     * @param verb      HTTP verb
     * @param url       Request URL
     * @param data    Request body
     * @return Response
     */
    Response sendString(String userAgent, Map<String, String> options,
                        Verb verb, String url, String data)
            throws IOException;

    /**
     * Send a request whose body is a byte array.
     *
     * @param userAgent User-Agent header, or null
     * @param options   Header options
     * @param verb      HTTP verb
     * @param url       Request URL
     * @param data    Request body
     * @return response
     */
    Response sendBytes(String userAgent, Map<String, String> options,
                       Verb verb, String url, byte[] data)
            throws IOException;

    /**
     * Send a request whose body is a file.
     *
     * @param userAgent  User-Agent header, or null
     * @param options    Header options
     * @param verb       HTTP verb
     * @param url        Request URL
     * @param uploadFile File to upload
     * @return response
     */
    Response sendFile(String userAgent, Map<String, String> options,
                      Verb verb, String url, File uploadFile) throws IOException;

    /**
     * Close the connections.
     */
    void close();
}
