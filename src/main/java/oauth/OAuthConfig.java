/*
 * Bundles the settings an OAuth client needs: credentials, callback, scope, state, response type,
 * user agent, an output stream, and a RequestSpec and RequestExecutor. The deprecated constructor
 * delegates to the main one and then also stores a ClientCredentialLocation. Values are stored as
 * given and read back through getters.
 */
package oauth;

import java.io.OutputStream;

import oauth2.ClientCredentialLocation;
import remote.RequestExecutor;
import remote.RequestSpec;

public class OAuthConfig {
	private final String apiKey;
	private final String apiSecret;
	private final String callback;
	private final String scope;
	private final OutputStream outputStream;
	private final String userAgent;
	private final String responseType;
	private final String state;
	private RequestSpec signatureService;
	private RequestExecutor timeoutStrategy;
	@Deprecated
	private ClientCredentialLocation httpClient;

	@Deprecated
	public OAuthConfig(String apiKey, String apiSecret, String callback,
					   ClientCredentialLocation httpClient, String scope, OutputStream outputStream, String state, String responseType, String userAgent, RequestSpec signatureService, RequestExecutor timeoutStrategy) {
		this(apiKey, apiSecret, callback, scope, outputStream, state,
				responseType, userAgent, signatureService, timeoutStrategy);
		// httpClient is set after delegation because this() must come first; when the main
		// constructor is used it stays null.
		this.httpClient = httpClient;
	}

	public OAuthConfig(String apiKey, String apiSecret, String callback,
					   String scope, OutputStream outputStream, String state, String responseType,
					   String userAgent, RequestSpec signatureService, RequestExecutor timeoutStrategy) {
		// No argument is checked, so any of them may be null and the matching getter then returns
		// null.
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.callback = callback;
		this.scope = scope;
		this.outputStream = outputStream;
		this.userAgent = userAgent;
		this.responseType = responseType;
		this.state = state;
		this.signatureService = signatureService;
		this.timeoutStrategy = timeoutStrategy;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public String getApiSecret() {
		return this.apiSecret;
	}

	public String getCallback() {
		return this.callback;
	}

	public RequestExecutor getTimeoutStrategy() {
		return this.timeoutStrategy;
	}

	public RequestSpec getSignatureService() {
		return this.signatureService;
	}

	public String getResponseType() {
		return this.responseType;
	}

	public String getScope() {
		return this.scope;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public String getState() {
		return this.state;
	}
}
