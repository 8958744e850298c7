/*
 * Exercises HttpConnection's Get and PostMultipart against a loopback HttpServer. The server
 * echoes the request line, the custID header and the body, always adds an agentKey response
 * header, and answers 404 for /missing and 200 otherwise.
 */
package com.calvodex.eum.url.httpclient;

import static com.calvodex.eum.TestSupport.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpConnectionTest {

	static HttpServer server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String body = new String(readAll(ex.getRequestBody()));
				// The first echoed line holds the method, the URI with its query, and the custID
				// header value (null when absent). The body follows after a newline.
				String answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("custID") + "\n" + body;
				ex.getResponseHeaders().add("agentKey", "K1");
				byte[] out = answer.getBytes("UTF-8");
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getSendsQueryAndHeadersAndReadsHeadersInAnyCase() throws Exception {
		HttpConnection con = new HttpConnection(base + "/plus/x");
		// The connection URL's /plus/x path does not appear in the echoed URI. The request goes to
		// the path passed to Get, the query is appended after ? exactly as given, trailing &
		// included, and the NVPair becomes the custID header.
		Response r = con.Get("/plus/ProbeConfigRequest", "custID=c&agentUniqueID=a&", new NVPair[] { new NVPair("custID", "c9") });
		assertEquals(200, r.getStatusCode());
		// The server set agentKey, so finding it as AGENTKEY shows header names match regardless
		// of case. An absent header gives null.
		assertEquals("K1", r.getHeader("AGENTKEY"));
		assertNull(r.getHeader("UPDATE_CONFIG"));
		assertTrue(new String(r.getData()).startsWith("GET /plus/ProbeConfigRequest?custID=c&agentUniqueID=a& c9"));
	}

	@Test
	public void errorStatusIsAResponseAndRefusedConnectionThrows() throws Exception {
		Response r = new HttpConnection(base).Get("/missing", null, null);
		assertEquals(404, r.getStatusCode());
		try {
			// With no listener on loopback port 1, the refused connect is expected to surface as a
			// ConnectException instead of a Response.
			new HttpConnection("http://127.0.0.1:1").Get("/", null, null);
			throw new AssertionError("no exception");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void multipartCarriesFieldsAndFile() throws Exception {
		File f = File.createTempFile("s24_", ".zip");
		FileWriter w = new FileWriter(f);
		w.write("payload-123");
		w.close();
		Response r = new HttpConnection(base).PostMultipart("/plus/FileCollector", new NVPair[] { new NVPair("action", "DATA_COLLECTION_ZIP") },
				new MultipartNVPair[] { new MultipartNVPair("ZIP_FILE", f) }, null);
		String body = new String(r.getData());
		// The part header names the field ZIP_FILE and the file's base name. The file content and
		// the action field travel in the same echoed body.
		assertTrue(body, body.contains("name=\"ZIP_FILE\"; filename=\"" + f.getName() + "\""));
		assertTrue(body, body.contains("payload-123") && body.contains("DATA_COLLECTION_ZIP"));
		f.delete();
	}
}
