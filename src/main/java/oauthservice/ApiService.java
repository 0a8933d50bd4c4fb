package oauthservice;

import com.github.scribejava.core.model.OAuthRequest;

import java.io.IOException;
import java.util.Map;

import app.http.okhttp.OkHttpAdapterFactory;
import app.http.okhttp.OkHttpClientConfig;
import oauth.OAuthConfig;
import oauth.Response;
import oauth.Token;
import remote.RequestExecutor;
import remote.RequestSpec;

/**
 * Base of the OAuth services: holds the config and sends requests through the config's
 * RequestExecutor, or an OkHttp one when the config names none.
 */
public abstract class ApiService<T extends Token> {
    private final OAuthConfig config;
    private final RequestExecutor executor;

    public ApiService(OAuthConfig config) {
        this.config = config;
        RequestExecutor executor = config.getTimeoutStrategy();
        if (executor == null) {
            RequestSpec spec = config.getSignatureService();
            executor = new OkHttpAdapterFactory().create(spec != null ? spec : new OkHttpClientConfig());
        }
        this.executor = executor;
    }

    public OAuthConfig getConfig() {
        return config;
    }

    public Response execute(OAuthRequest request) throws IOException {
        Map<String, String> headers = request.getHeaders();
        String url = request.getCompleteUrl();
        String userAgent = config.getUserAgent();
        if (!request.getVerb().isPermitBody()) {
            return executor.sendBytes(userAgent, headers, request.getVerb(), url, null);
        } else if (request.getFilePayload() != null) {
            return executor.sendFile(userAgent, headers, request.getVerb(), url, request.getFilePayload());
        } else if (request.getStringPayload() != null) {
            return executor.sendString(userAgent, headers, request.getVerb(), url, request.getStringPayload());
        }
        return executor.sendBytes(userAgent, headers, request.getVerb(), url, request.getByteArrayPayload());
    }

    public void close() {
        executor.close();
    }
}
