/*
 * Stand-in for the PlayStation Network services the companion library signs in with (a sign-in
 * service), as one HTTP server on 127.0.0.1. Point android.net.http.AndroidHttpClient at it with
 * the system property "androidhttpclient.server"; the library's hosts stay as they are.
 *  - GET .../sign-in.html?redirectURL=...&client_id=... : the browser page. It signs in the
 *    account named by the "onlineId" the user enters (the first account when none) and redirects
 *    to redirectURL?authCode=<a code it makes>. The sign-out page forgets the browser's sign-in and
 *    goes on to the sign-in page.
 *  - POST .../oauth/token : exchanges its authorization codes (once) and refresh tokens for new
 *    tokens; anything else gets 400 with {"error":...,"error_code":...}.
 *  - GET .../users/me/info (X-NP-ACCESS-TOKEN) : the account of one of its access tokens.
 *  - GET .../baseUrls/<group> (Bearer) : the base URL of an API group; more than
 *    BASE_URL_LIMIT lookups per token get 429 with X-RateLimit-Next-Available.
 *  - GET /<group>/v1/<path> (Bearer) : the API itself, answering with the account and what was asked.
 * Unknown tokens get 401 with {"error":{"code":...,"message":...}}.
 */
package psn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SigninServer implements Closeable {
	public static final int BASE_URL_LIMIT = 3;
	private static final String[] GROUPS = { "userProfile", "trophy", "activity" };

	private final HttpServer mServer;
	private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();
	private final String mFirstOnlineId;
	private final Map<String, String> mCodes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mAccessTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> mBaseUrlLookups = new ConcurrentHashMap<String, Integer>();

	/** A server with the accounts it knows, by online id: {online id, account id, region}... */
	public SigninServer(String[]... accounts) throws IOException {
		for (String[] account : accounts) {
			mAccounts.put(account[0], account);
		}
		mFirstOnlineId = accounts[0][0];
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The server's address, for the "androidhttpclient.server" setting. */
	public String address() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private String account(String token) {
		return token == null ? null : mAccessTokens.get(token.replaceFirst("^Bearer ", ""));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		try {
			if (path.endsWith("/sign-in.html")) {
				String onlineId = params.containsKey("onlineId") ? params.get("onlineId") : mFirstOnlineId;
				String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
				mCodes.put(code, onlineId);
				exchange.getResponseHeaders().add("Location", params.get("redirectURL") + "?authCode=" + code);
				exchange.sendResponseHeaders(302, -1);
			} else if (path.endsWith("/token/signout")) {
				exchange.getResponseHeaders().add("Location",
						"/regcam/mobile/sign-in.html?" + exchange.getRequestURI().getRawQuery());
				exchange.sendResponseHeaders(302, -1);
			} else if (path.endsWith("/oauth/token")) {
				token(exchange);
			} else if (path.endsWith("/users/me/info")) {
				String onlineId = account(exchange.getRequestHeaders().getFirst("X-NP-ACCESS-TOKEN"));
				if (onlineId == null) {
					send(exchange, 401, error("2105", "Invalid access token"));
				} else {
					String[] account = mAccounts.get(onlineId);
					send(exchange, 200, new JSONObject().put("onlineId", account[0]).put("mAccountId", account[1])
							.put("region", account[2]));
				}
			} else if (path.contains("/baseUrls/")) {
				baseUrl(exchange, path.substring(path.lastIndexOf('/') + 1));
			} else {
				api(exchange, path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void token(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String onlineId = null;
		if ("authorization_code".equals(form.get("grant_type"))) {
			onlineId = mCodes.remove(String.valueOf(form.get("code")));
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			onlineId = mRefreshTokens.remove(String.valueOf(form.get("refresh_token")));
		}
		if (onlineId == null || form.get("client_id") == null || form.get("duid") == null) {
			send(exchange, 400, new JSONObject().put("error", "invalid_grant")
					.put("error_description", "Invalid authorization code or refresh token").put("error_code", "4165"));
			return;
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		mAccessTokens.put(access, onlineId);
		mRefreshTokens.put(refresh, onlineId);
		send(exchange, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
				.put("token_type", "bearer").put("expires_in", "3599").put("scope", form.get("scope")));
	}

	private void baseUrl(HttpExchange exchange, String group) throws IOException, JSONException {
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		if (account(token) == null) {
			send(exchange, 401, error("2105", "Invalid access token"));
			return;
		}
		int lookups = mBaseUrlLookups.merge(token, 1, Integer::sum);
		if (lookups > BASE_URL_LIMIT) {
			exchange.getResponseHeaders().add("X-RateLimit-Next-Available", String.valueOf(System.currentTimeMillis() / 1000 + 60));
			send(exchange, 429, error("2107", "Too many requests"));
		} else if (!java.util.Arrays.asList(GROUPS).contains(group)) {
			send(exchange, 404, error("2104", "Unknown API group " + group));
		} else {
			send(exchange, 200, new JSONObject().put("url", "https://" + group + ".api.np.game-portal.example/" + group + "/v1"));
		}
	}

	private void api(HttpExchange exchange, String path) throws IOException, JSONException {
		String onlineId = account(exchange.getRequestHeaders().getFirst("Authorization"));
		if (onlineId == null) {
			send(exchange, 401, error("2105", "Invalid access token"));
		} else {
			send(exchange, 200, new JSONObject().put("onlineId", onlineId).put("path", path));
		}
	}
}
