package com.microsoft.xbox.smartglass.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/** The SmartGlass helpers the engine calls: its HTTP client, against a local server, and Random. */
public class HttpClientTest {
	@Test
	public void requestGivesStatusHeadersAndBodyAndCancelStopsIt() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/title", exchange -> {
			byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + " for "
					+ exchange.getRequestHeaders().getFirst("X-Xbl-Contract-Version")).getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Title", "nba");
			exchange.sendResponseHeaders(202, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/title";
			HttpClient client = new HttpClient();
			assertNull(client.initializeClient(url, "POST", 5000));
			assertNull(client.setRequestBody("h\u20acllo"));
			assertNull(client.addRequestHeader("X-Xbl-Contract-Version", "2"));
			assertNull(client.execute());
			// A second request runs while the first one's body is still unread.
			HttpClient second = new HttpClient();
			assertNull(second.initializeClient(url, "POST", 5000));
			assertNull(second.setRequestBody("again"));
			assertNull(second.execute());
			assertEquals(202, client.getStatusCode());
			String[] headers = new String[client.getResponseHeaderCount()];
			assertNull(client.getResponseHeaderArray(headers));
			assertTrue(Arrays.asList(headers).contains("X-title:nba"));
			String[] body = new String[1];
			assertNull(client.getResponseBody(body));
			assertEquals("got h\u20acllo for 2", body[0]);
			assertNull(second.getResponseBody(body));
			assertEquals("got again for null", body[0]);

			HttpClient cancelled = new HttpClient();
			assertNotNull(cancelled.initializeClient(url, "PUT", 5000));
			assertNull(cancelled.initializeClient(url, "GET", 5000));
			assertNotNull(cancelled.setRequestBody("x"));
			assertNull(cancelled.cancelRequest());
			assertNotNull(cancelled.execute());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void randomGivesTheBytesAskedFor() {
		Random random = new Random();
		byte[] key = random.generateBytes(32);
		assertEquals(32, key.length);
		assertNotEquals(Arrays.toString(key), Arrays.toString(random.generateBytes(32)));
	}
}
