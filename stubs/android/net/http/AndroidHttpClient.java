/*
 * Replacement for android.net.http.AndroidHttpClient, Android's legacy HTTP client, which is not
 * in android-all. It is a thin wrapper over Apache HttpClient 4.5 with the given user agent.
 * The system property "androidhttpclient.server" (such as http://127.0.0.1:8080) sends every
 * request to that server instead, keeping the request's path and Host header: this is how runs
 * point the library's clients at a stand-in server on this machine.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends CloseableHttpClient {
	private final CloseableHttpClient mDelegate;

	private AndroidHttpClient(String userAgent) {
		mDelegate = HttpClients.custom().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		String server = System.getProperty("androidhttpclient.server");
		return mDelegate.execute(server == null ? target : HttpHost.create(server), request, context);
	}

	@Override
	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	@Override
	public void close() throws IOException {
		mDelegate.close();
	}
}
