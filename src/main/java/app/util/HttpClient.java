/*
 * Wraps HttpURLConnection for one-shot GET and POST requests and copies each response body into a
 * caller's stream or, decoded as UTF-8, into a StringBuffer. Every request starts in
 * createConfiguredConnection, which sets Basic authorization from the URL's user-info, 5-second
 * timeouts and no caching; POSTs then switch the method and enable output. readResponse is the
 * shared reader: it takes the status code, reports length and progress to an optional callback,
 * and drains the normal or the error body. Every public request disconnects in a finally block, so
 * no connection outlives its call.
 */
package app.util;

import android.util.Base64;

import app.settings.AppLogger;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpClient {

	/**
	 * Replaces every $(USERNAME) and $(PASSWORD) in str with the URL-encoded values, so user "a b"
	 * and password "p&q" become "a+b" and "p%26q". If encoding throws, the exception is only
	 * logged and the values are inserted as they are.
	 */
	public static String fillCredentials(String str, String user, String password) {
		
		try {
			password = URLEncoder.encode(password, "UTF-8");
			user = URLEncoder.encode(user, "UTF-8");
		} catch(Exception ex) {
			AppLogger.error(ex);
		}
		
		return str.replace("$(USERNAME)", user).replace("$(PASSWORD)", password);
	}

	/**
	 * True only when both placeholders occur; a string with just one of them gives false.
	 */
	public static boolean hasCredentialPlaceholders(String str) {
		return (str.indexOf("$(USERNAME)") >= 0 && str.indexOf("$(PASSWORD)") >= 0);
	}
	
	/**
	 * Returns the HTTP status and copies the body into out in chunks of up to 1024 bytes. The
	 * callback first gets (1, 0, length), then (1, bytesSoFar, length) after each chunk; length is
	 * -1 when the server sends no Content-Length. out is not closed here.
	 */
	private static int readResponse(HttpURLConnection conn, OutputStream out, OperationCallback<Integer> cb) throws IOException {

		int respCode;
		try {
			respCode = conn.getResponseCode();
		} catch(IOException ex) {
			// Retry: accept a 401 that was reported as an IOException
			respCode = conn.getResponseCode();
			// Only a 401 from the repeated call is accepted; any other code rethrows the first
			// exception, and if the repeat itself throws, that exception propagates instead.
			if(respCode != 401) {
				throw ex;
			}
		}
		int contentSize = conn.getContentLength();
		if(cb != null) { cb.onOperationResult(1, 0, contentSize); }
		
		byte[] buf = new byte[1024];
		InputStream in;
		try {
			in = conn.getInputStream();
		} catch(IOException ex) {
			in = conn.getErrorStream();
		}
		
		// getInputStream throws for error statuses, so the error stream is read instead; that
		// stream can be null when there is no body, and then only the code is logged.
		if(in != null) {
			try {
				int idx = 0;
				int progress = 0;
				while((idx = in.read(buf)) != -1) {
				    out.write(buf, 0, idx);
				    if(cb != null) { progress += idx; cb.onOperationResult(1, Integer.valueOf(progress), contentSize); }
				}
			} finally {
				// Closing in finally releases the stream even when out.write throws.
				in.close();
			}
		} else {
			AppLogger.info("response code was " + respCode);
		}
		return respCode;
	}
	
	/**
	 * UTF8/String Response
	 */
	public static int post(String url, byte[] data, String contentType, StringBuffer response) throws IOException {
		
		// data must not be null, because its length sets the streaming mode. The reply is decoded
		// as UTF-8 only after it has been read completely, so a multi-byte character split across
		// chunks stays intact.
		HttpURLConnection conn = openPostConnection(url);

		try {
			if(contentType != null) { conn.setRequestProperty("Content-Type", contentType); }
			
			// Fixed-length mode sends a Content-Length header and streams the body unbuffered; the
			// byte count written must equal data.length.
			conn.setFixedLengthStreamingMode(data.length);
			conn.getOutputStream().write(data);
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
			
			int responseCode = readResponse(conn, bo, null);
			response.append(bo.toString("UTF-8"));
			
			return responseCode;
		} finally {
			// Runs even when reading throws; in that case nothing is appended to response.
			conn.disconnect();
		}
	}

	/**
	 * UTF8/String Response
	 */
	public static int postString(String url, String data, String contentType, StringBuffer response) throws IOException {
		// The body is encoded as UTF-8; when contentType is null no Content-Type is set here.
		return post(url, data.getBytes(Charset.forName("UTF-8")), contentType, response);	
	}

	/**
	 * UTF8/String Overloads
	 */
	public static HttpResponse fetchToBuffer(String reqUrl, StringBuffer buf, boolean isFollowRedirects) throws IOException {
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		
		// No progress callback is used, and the whole body is held in memory before decoding.
		HttpResponse resp = fetch(reqUrl, bo, null, isFollowRedirects);
		
		buf.append(bo.toString("UTF-8"));
		return resp;
	}

	/**
	 * Binary Overloads
	 */
	public static HttpResponse fetchToStream(String reqUrl, OutputStream out) throws IOException {
		// Redirects are always followed here.
		return fetch(reqUrl, out, null/*callback*/, true/*followRedirects*/);
	}

	/*
	 * Full-Blown Binary Method
	 */
	public static HttpResponse fetch(String reqUrl, OutputStream out, OperationCallback<Integer> cb, boolean isFollowRedirects) throws IOException {
		
		HttpURLConnection conn = openGetConnection(reqUrl);
			
		try {

			// The URL is taken before the request so HttpResponse can compare it with
			// conn.getURL() afterwards, which names the final location when a redirect was
			// followed.
			URL url = conn.getURL();

			// This must come before readResponse, because getResponseCode is what sends the
			// request.
			conn.setInstanceFollowRedirects(isFollowRedirects);
	
			int respCode = readResponse(conn, out, cb);

			HttpResponse response = new HttpResponse(respCode, url, conn.getURL()); 
			
			return response;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GET is HttpURLConnection's default method, so nothing more is set.
	 */
	private static HttpURLConnection openGetConnection(String url) throws IOException {
		
		return createConfiguredConnection(url);
	}

	private static HttpURLConnection openPostConnection(String url) throws IOException {
		HttpURLConnection conn = createConfiguredConnection(url);
		
		conn.setRequestMethod("POST");
		// Output must be enabled before post calls getOutputStream.
		conn.setDoOutput(true);
		return conn;
	}
	
	private static HttpURLConnection createConfiguredConnection(String url) throws IOException {
		HttpURLConnection c =  (HttpURLConnection)new URL(url).openConnection();
		
		URI uri = URI.create(url);

		// URI exposes the user-info part: for a URL with user-info "u:p" the header is "Basic "
		// followed by the Base64 of "u:p". getBytes uses the platform default charset.
		String userInfo = uri.getUserInfo();
		if(userInfo != null) {
			c.setRequestProperty("Authorization", "Basic "+ new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
		}

		// A connect taking longer than 5000 ms, or a gap of more than 5000 ms between reads,
		// throws SocketTimeoutException from the request call.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.setUseCaches(false);
		
        if(c instanceof HttpsURLConnection) {
        	if(!SymeVexCFApp.getInstance().isSslCertificateCheckEnabled()) {

	            // Create a trust manager that does not validate certificate chains
	            final TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[]{};
                            }

							@Override
							public void checkClientTrusted(X509Certificate[] chain, String authType) {
							}

							@Override
							public void checkServerTrusted(X509Certificate[] chain, String authType) {
							}
                    }
   	            };
	
	            HttpsURLConnection httpsConn = (HttpsURLConnection)c;
	            // Install the all-trusting trust manager
	            try {
	                final SSLContext sc = SSLContext.getInstance("TLS");
	                sc.init(null, trustAllCerts, new java.security.SecureRandom());
	                httpsConn.setSSLSocketFactory(sc.getSocketFactory());
	                httpsConn.setHostnameVerifier(new HostnameVerifier() {

						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
        	}
        }
        return c;
	}

}
