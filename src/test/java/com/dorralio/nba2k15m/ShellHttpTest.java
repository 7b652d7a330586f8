package com.dorralio.nba2k15m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorralio.engine.Calls;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** getHTTPContent/postHTTPContent against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShellHttpTest {
	private HttpServer server;
	private volatile Headers requestHeaders;
	private final CountDownLatch release = new CountDownLatch(1);
	private CDAndroidBoot boot;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stream", exchange -> {
			requestHeaders = exchange.getRequestHeaders();
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.getResponseHeaders().add("X-Score", "98");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 5000; i++) {
					out.write('a' + i % 26);
				}
			}
		});
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[100]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length + 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write('[');
				out.write(body);
				out.write(']');
			}
		});
		server.start();
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private int port() {
		return server.getAddress().getPort();
	}

	@Test
	public void getStreamsTheBodyInChunksThenTheStatusAndHeaders() throws Exception {
		boot.getHTTPContent(1L, "127.0.0.1", "stream", port(), false, "", "GET", 0);
		Object[] last = Calls.await("deliverHTTPResults", a -> !a[2].equals(199));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object[] args : Calls.of("deliverHTTPResults")) {
			if (args[2].equals(199)) {
				assertEquals(1L, args[0]);
				body.write((byte[]) args[1]);
			}
		}
		assertEquals(5000, body.size());
		assertEquals('z', body.toByteArray()[25]);
		assertTrue(Calls.of("deliverHTTPResults").size() > 2);
		assertEquals(List.of(1L, 200, "OK", "text/plain"), List.of(last[0], last[2], last[3], last[5]));
		assertNull(last[1]);
		assertTrue(((String) last[4]).contains("X-score:98"));
	}

	@Test
	public void defaultHeadersAndTheAcceptListFollowTheOptions() throws Exception {
		boot.getHTTPContent(2L, "127.0.0.1", "/stream", port(), false, "User-Agent:Mine\nX-Game:nba", "GET", 8 | 64);
		Calls.await("deliverHTTPResults", a -> a[0].equals(2L) && !a[2].equals(199));
		assertEquals("application/json, text/*", requestHeaders.getFirst("Accept"));
		assertEquals("Mine", requestHeaders.getFirst("User-Agent"));
		assertEquals("nba", requestHeaders.getFirst("X-Game"));
		assertEquals("no-cache", requestHeaders.getFirst("Cache-Control"));
		assertEquals("UTF-8", requestHeaders.getFirst("Accept-Charset"));
		boot.getHTTPContent(3L, "127.0.0.1", "/stream", port(), false, "", "GET", 0);
		Calls.await("deliverHTTPResults", a -> a[0].equals(3L) && !a[2].equals(199));
		assertEquals("application/json, image/*, application/octet-stream, text/*", requestHeaders.getFirst("Accept"));
		assertEquals("GameClient", requestHeaders.getFirst("User-Agent"));
	}

	@Test
	public void postSendsTheBodyAndDeliversTheWholeAnswer() throws Exception {
		boot.postHTTPContent(4L, "127.0.0.1", "echo", port(), false, "{\"a\":1}".getBytes("UTF-8"), "", "POST", 0);
		Object[] result = Calls.await("deliverHTTPResults", a -> a[0].equals(4L));
		assertArrayEquals("[{\"a\":1}]".getBytes("UTF-8"), (byte[]) result[1]);
		assertEquals(List.of(200, "OK", "application/json"), List.of(result[2], result[3], result[5]));
	}

	@Test
	public void aRefusedConnectionGivesItsErrorCode() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		boot.getHTTPContent(5L, "127.0.0.1", "x", closedPort, false, "", "GET", 0);
		assertEquals(1016, Calls.await("deliverHTTPResults", a -> a[0].equals(5L))[2]);
		// An error status comes through as itself, with its headers.
		boot.getHTTPContent(9L, "127.0.0.1", "missing", port(), false, "", "GET", 0);
		Object[] missing = Calls.await("deliverHTTPResults", a -> a[0].equals(9L) && !a[2].equals(199));
		assertEquals(404, missing[2]);
		assertEquals("Not Found", missing[3]);
		assertTrue(((String) missing[4]).contains("Content-Type:text/html"));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's trust manager, which reads javax.net.ssl.trustStore
	public void ignoringInvalidCertificatesLetsOnlyAnExpiredOneThroughAndOnlyForItsOwnRequest() throws Exception {
		// The server's certificate expired in January 2026; its issuer is in src/test/tls/trust.p12 only.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("src/test/tls/server.p12"), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/stream", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		https.start();
		Object defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			boot.getHTTPContent(7L, "127.0.0.1", "stream", https.getAddress().getPort(), true, "", "GET", 4);
			assertEquals(1010, Calls.await("deliverHTTPResults", a -> a[0].equals(7L))[2]);
			assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
			System.setProperty("javax.net.ssl.trustStore", "src/test/tls/trust.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			boot = (CDAndroidBoot) Start.launch(null).get();
			boot.getHTTPContent(8L, "127.0.0.1", "stream", https.getAddress().getPort(), true, "", "GET", 4);
			assertEquals(200, Calls.await("deliverHTTPResults", a -> a[0].equals(8L))[2]);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.stop(0);
		}
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception {
		boot.getHTTPContent(6L, "127.0.0.1", "slow", port(), false, "", "GET", 0);
		Calls.await("deliverHTTPResults", a -> a[2].equals(199));
		Object task = Calls.of("setHTTPProcessInstance").get(0)[1];
		boot.cancelHTTPProcess(task, true);
		release.countDown();
		Calls.await("setHTTPProcessInstance", a -> a[1] == null);
		Thread.sleep(100);
		Calls.idle();
		assertEquals(1, Calls.of("deliverHTTPResults").size());
	}
}
