/*
 * Runs AsyncHttpClient against an in-process HttpServer acting as a proxy that does the NTLM
 * handshake itself. The handler answers a Type 1 message with a Type 2 challenge and keeps it in
 * the shared static challenge field for the next request. It accepts a Type 3 message only when
 * the user is bob and the LMv2 response matches one recomputed from that challenge and s3cret.
 * Every other request gets 407. get() builds a new client for each call, with proxy keys that
 * point at this server.
 */
package com.calvodex.eum.async;

import static com.calvodex.eum.TestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * AsyncHttpClient through a proxy on 127.0.0.1 that asks for NTLM: the Type 1/3 messages come
 * from NTLMAuthEngine, and the proxy checks the Type 3 answer against the password.
 */
public class AsyncHttpClientTest {

	static HttpServer proxy;
	static Type2Message challenge;

	@BeforeClass
	public static void start() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
				// Byte 8 of an NTLM message is the low byte of its type, which follows the 8-byte
				// signature. A missing or non-NTLM header becomes an empty array and falls through
				// to the plain 407 branch.
				byte[] msg = auth != null && auth.startsWith("NTLM ") ? Base64.decode(auth.substring(5)) : new byte[0];
				if (msg.length > 8 && msg[8] == 1) {
					challenge = new Type2Message(new Type1Message(msg), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "TESTDOM");
					ex.getResponseHeaders().add("Proxy-Authenticate", "NTLM " + Base64.encode(challenge.toByteArray()));
					reply(ex, 407, "");
				} else if (msg.length > 8 && msg[8] == 3) {
					Type3Message answer = new Type3Message(msg);
					byte[] lm = answer.getLMResponse();
					// The last 8 of the 24 LMv2 bytes are the client challenge. Recomputing with
					// them reproduces the client's response only if the client used the same
					// password.
					byte[] expected = Type3Message.getLMv2Response(challenge, answer.getDomain(), answer.getUser(), "s3cret",
							Arrays.copyOfRange(lm, 16, 24));
					if ("bob".equals(answer.getUser()) && Arrays.equals(lm, expected)) {
						reply(ex, 200, "proxied " + ex.getRequestURI());
					} else {
						ex.getResponseHeaders().add("Proxy-Authenticate", "NTLM");
						reply(ex, 407, "");
					}
				} else {
					ex.getResponseHeaders().add("Proxy-Authenticate", "NTLM");
					reply(ex, 407, "");
				}
			}
		});
		proxy.start();
	}

	@AfterClass
	public static void stop() {
		proxy.stop(0);
	}

	@Test
	public void ntlmProxyAuthenticationWithRightAndWrongPassword() throws Exception {
		HttpResponse response = get("s3cret");
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertTrue(EntityUtils.toString(response.getEntity()).startsWith("proxied http://127.0.0.1:9/status"));

		assertEquals(407, get("wrong").getStatusLine().getStatusCode());
	}

	private static HttpResponse get(String password) throws Exception {
		HashMap config = new HashMap();
		config.put("proxyNeeded", "true");
		config.put("proxyHost", "127.0.0.1");
		config.put("proxyPort", String.valueOf(proxy.getAddress().getPort()));
		config.put("proxyUserName", "bob");
		config.put("proxyPassword", password);
		AsyncHttpClient client = new AsyncHttpClient(config);
		try {
			AsyncRequest request = new AsyncRequest();
			request.constructGetRequest("http://127.0.0.1:9/status");
			HttpResponse response = client.execute(request);
			// The body is copied into memory before shutdown() runs in the finally block, so the
			// caller can still read it after the client is closed.
			if (response.getEntity() != null) {
				response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(response.getEntity())));
			}
			return response;
		} finally {
			client.shutdown();
		}
	}
}
