/*
 * Drives HttpClientAsync against a local JDK HttpServer under Robolectric. It checks the order and
 * looper of the callbacks, the parsing of a JSON reply into a bean, and how a GET query and a POST
 * form are encoded. It also checks failures for an error status and an unknown host. The server
 * logs each request's method, raw query, Content-Type and body into seen, and chooses the status
 * and body from the path. A fresh test instance, and so a fresh seen, serves each test.
 */
package com.android.support.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientAsyncTest {

	/**
	 * Matches the /item reply, {"name":"pen","count":3}.
	 */
	public static class Item {
		private String name;
		private int count;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/** Records the events in order, with the thread each arrived on. */
	static class Recorder implements HttpCallBack {
		/**
		 * The concurrent list and volatile fields let the test thread read what callbacks wrote on
		 * another thread.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		volatile Object data;
		volatile Exception failure;

		private String thread() {
			// A thread without a looper gets null here and counts as "other".
			return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
		}

		public void onHttpStarted() {
			events.add("started on " + thread());
		}

		public void onHttpSuccess(Object data) {
			this.data = data;
			events.add("success on " + thread());
		}

		public void onHttpFailure(Exception ex) {
			this.failure = ex;
			events.add("failure on " + thread());
		}

		/**
		 * Waits up to 20 s for two events, the start plus a success or failure. Each 20 ms round
		 * idles Robolectric's main looper so callbacks posted to it run. On timeout it returns
		 * quietly and leaves the assertions to fail.
		 */
		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (events.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
		}
	}

	private HttpServer server;
	private String base;
	private final List<String> seen = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads until read returns -1 at the end of the body; an empty body leaves the buffer
			// empty.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// For GET /hello?q=a+b with no body this logs "GET q=a+b null ", because the missing
			// header prints as null and the empty body leaves a trailing space.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"));
			String path = exchange.getRequestURI().getPath();
			// Only /missing gets 404 with "no such page"; /item gets the JSON, and every other
			// path gets "hello".
			int status = path.equals("/missing") ? 404 : 200;
			byte[] reply = (path.equals("/item") ? "{\"name\":\"pen\",\"count\":3}"
					: status == 404 ? "no such page" : "hello").getBytes(StandardCharsets.UTF_8);
			// The declared length is the byte count of the UTF-8 reply.
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getWithParamsComesBackOnMainLooper() throws Exception {
		Recorder callback = new Recorder();
		HttpClientAsync.getInstance().get(base + "/hello", new HttpParams("q", "a b"), callback);
		callback.await();
		assertEquals("[started on main, success on main]", callback.events.toString());
		assertEquals("hello", callback.data);
		// The space in "a b" reaches the server encoded as +.
		assertEquals("GET q=a+b null ", seen.get(0));
	}

	@Test
	public void responseTypeIsParsed() throws Exception {
		Recorder callback = new Recorder();
		HttpClientAsync.getInstance().get(base + "/item", callback, Item.class);
		callback.await();
		Item item = (Item) callback.data;
		assertEquals("pen", item.getName());
		assertEquals(3, item.getCount());
	}

	@Test
	public void postSendsFormBodyOrNone() throws Exception {
		Recorder withParams = new Recorder();
		HttpClientAsync.getInstance().post(base + "/form", new HttpParams("k", "v&w"), withParams);
		withParams.await();
		// The & in the value arrives as %26, so it is not read as a pair separator.
		assertEquals("POST null application/x-www-form-urlencoded; charset=UTF-8 k=v%26w", seen.get(0));
		Recorder without = new Recorder();
		HttpClientAsync.getInstance().post(base + "/form", without);
		without.await();
		// With no params, the POST carries no Content-Type and an empty body.
		assertEquals("POST null null ", seen.get(1));
		assertEquals("hello", without.data);
	}

	@Test
	public void errorStatusFailsWithBody() throws Exception {
		Recorder callback = new Recorder();
		HttpClientAsync.getInstance().get(base + "/missing", null, callback);
		callback.await();
		assertEquals("[started on main, failure on main]", callback.events.toString());
		// The failure's message is the body of the 404 reply.
		assertEquals("no such page", callback.failure.getMessage());
		assertNull(callback.data);
	}

	@Test
	public void unknownHostFails() throws Exception {
		Recorder callback = new Recorder();
		// A name under .invalid is reserved and never resolves.
		HttpClientAsync.getInstance().get("http://no-such-host.invalid/", null, callback);
		callback.await();
		assertEquals("[started on main, failure on main]", callback.events.toString());
		assertTrue(callback.failure instanceof java.net.UnknownHostException);
	}
}
