package com.calvodex.eum.url.httpclient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.calvodex.eum.util.EUMLog;

/**
 * HTTP(S) client of the agent, built on Apache HttpClient. Request paths are taken relative to
 * the scheme, host and port of the URL given to the constructor, unless they are absolute URLs.
 * Connections and cookies live in named contexts shared by all instances ("default" unless
 * setContext is called) until shutdown(name) closes the context. HTTPS uses the JVM default
 * SSL settings (javax.net.ssl.* properties). Any status code is returned as a Response; only
 * transport failures throw.
 */
public class HttpConnection implements HttpClientInterface {

	private static final String MODULE = "HTTPCLIENT";
	private static final String DEFAULT_CONTEXT = "default";
	private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	private static final int DEFAULT_SO_TIMEOUT = 60000;
	private static final int DEFAULT_REDIRECTION_LIMIT = 50;

	/**
	 * Open contexts by name. Guarded by itself, as is the bookkeeping inside each context.
	 */
	private static final Map<String, SharedContext> CONTEXTS = new HashMap<String, SharedContext>();

	private String baseUrl = null;
	private String contextName = DEFAULT_CONTEXT;
	private int soTimeout = DEFAULT_SO_TIMEOUT;
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private boolean handleRedirection = true;
	private int redirectionLimit = DEFAULT_REDIRECTION_LIMIT;
	private boolean readContent = true;
	private NVPair[] defaultHeaders = null;
	private Properties connectionProperties = null;
	private HttpHost proxy = null;
	private final CredentialsProvider credentials = new BasicCredentialsProvider();

	/**
	 * @param url scheme://host[:port][/path]; only scheme, host and port are kept
	 * @throws IllegalArgumentException if url is not a valid URL
	 */
	public HttpConnection(String url) {
		setURL(url);
	}

	@Override
	public void setURL(String url) {
		try {
			URL u = new URL(url);
			baseUrl = u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL: " + url, e);
		}
	}

	/**
	 * @param timeOut read timeout in seconds
	 */
	@Override
	public void setSOTimeOut(int timeOut) {
		// Seconds become milliseconds, so 90 gives 90000. Values above 2147483 do not fit an int
		// after the multiplication.
		soTimeout = timeOut * 1000;
	}

	/**
	 * @param timeout connect timeout in milliseconds (also the longest wait for a pooled
	 * connection)
	 */
	@Override
	public void setTimeout(long timeout) {
		// Clamped into int range, so 5000000000 becomes 2147483647.
		connectTimeout = (int) Math.min(timeout, Integer.MAX_VALUE);
	}

	/**
	 * Sends the requests through this proxy; user and password are used when the proxy asks
	 * for authentication. A null or empty host means no proxy.
	 */
	@Override
	public void setProxyDetails(String proxyHost, int proxyPort, String proxyUserName, String proxyPassword) {
		if (proxyHost == null || proxyHost.trim().length() == 0) {
			proxy = null;
			return;
		}
		// The same trimmed host is used for the proxy and its AuthScope so the credentials match
		// the proxy route.
		proxy = new HttpHost(proxyHost.trim(), proxyPort);
		// Without a user name, credentials stored for an earlier proxy stay in the provider.
		if (proxyUserName != null && proxyUserName.length() > 0) {
			credentials.setCredentials(new AuthScope(proxyHost.trim(), proxyPort),
					createCredentials(proxyUserName, proxyPassword));
		}
	}

	/**
	 * Credentials (basic, digest or NTLM, as the server asks) for the given host and port; a
	 * port of -1 matches any port. A user given as DOMAIN\\user carries its NTLM domain.
	 */
	@Override
	public void setTargetAuthDetails(String host, int port, String userName, String password) {
		// A port of -1 matches any port of the host.
		credentials.setCredentials(new AuthScope(host, port), createCredentials(userName, password));
	}

	/**
	 * Every entry is sent as a request header, unless the request sets that header itself.
	 */
	@Override
	public void setConnectionProperties(Properties properties) {
		connectionProperties = properties;
	}

	@Override
	public void setHandleRedirection(boolean handleRedirection) {
		this.handleRedirection = handleRedirection;
	}

	@Override
	public void setRedirectionLimit(int redirectionLimit) {
		this.redirectionLimit = redirectionLimit;
	}

	/**
	 * When false the response body is not read and Response.getData() is empty.
	 */
	@Override
	public void setReadContent(boolean readContent) {
		this.readContent = readContent;
	}

	/**
	 * Headers sent with every request, unless the request sets that header itself.
	 */
	@Override
	public void setDefaultHeaders(NVPair[] headers) {
		defaultHeaders = headers;
	}

	/**
	 * Selects the shared context (connection pool and cookie store) used by this instance;
	 * null or empty selects "default".
	 */
	@Override
	public void setContext(String name) {
		contextName = (name == null || name.length() == 0) ? DEFAULT_CONTEXT : name;
	}

	/**
	 * Closes the named context: its pooled connections and cookies are dropped. Requests still
	 * running on it finish first; later requests get a fresh context of that name.
	 */
	@Override
	public void shutdown(String name) {
		SharedContext context;
		boolean closeNow;
		synchronized (CONTEXTS) {
			// Removing the context before marking it closed means a later acquire under the same
			// name builds a fresh context instead of reusing this one.
			context = CONTEXTS.remove(name);
			if (context == null) {
				return;
			}
			context.closed = true;
			closeNow = context.active == 0;
		}
		// The client is closed outside the lock so that other threads can still acquire and
		// release contexts while it closes. If requests are still active, the last release closes
		// it instead.
		if (closeNow) {
			context.close();
		}
	}

	@Override
	public Response Get(String url, String data, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		// data is appended as the query string exactly as given, without encoding.
		return execute(new HttpGet(toURI(url, data)), headers, null);
	}

	@Override
	public Response Head(String url, String data, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		return execute(new HttpHead(toURI(url, data)), headers, null);
	}

	/**
	 * Posts data as the body, typed application/x-www-form-urlencoded (UTF-8) unless the headers
	 * give a Content-Type. The interface names the first two parameters the other way round;
	 * callers pass the URL first.
	 */
	@Override
	public Response Post(String url, String data, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		return Post(url, data, headers, null);
	}

	/**
	 * As Post(url, data, headers), also sending the cookies in a Cookie header.
	 */
	@Override
	public Response Post(String url, String data, NVPair[] headers, NVPair[] cookies)
			throws ConnectException, SocketTimeoutException, Exception {
		HttpPost post = new HttpPost(toURI(url, null));
		// A null body is sent as an empty entity.
		post.setEntity(new StringEntity(data == null ? "" : data,
				ContentType.create("application/x-www-form-urlencoded", StandardCharsets.UTF_8)));
		return execute(post, headers, cookies);
	}

	/**
	 * Posts the pairs as a UTF-8 application/x-www-form-urlencoded form.
	 */
	@Override
	public Response Post(String url, NVPair[] data, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		return Post(url, data, headers, null);
	}

	/**
	 * As Post(url, form, headers), also sending the cookies in a Cookie header.
	 */
	@Override
	public Response Post(String url, NVPair[] data, NVPair[] headers, NVPair[] cookies)
			throws ConnectException, SocketTimeoutException, Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		if (data != null) {
			for (NVPair pair : data) {
				// Pairs with a null name are skipped.
				if (pair != null && pair.getName() != null) {
					form.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
				}
			}
		}
		HttpPost post = new HttpPost(toURI(url, null));
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		return execute(post, headers, cookies);
	}

	/**
	 * Posts xmlData as a text/xml (UTF-8) body.
	 */
	@Override
	public Response PostXml(String url, String xmlData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		HttpPost post = new HttpPost(toURI(url, null));
		post.setEntity(new StringEntity(xmlData == null ? "" : xmlData,
				ContentType.create("text/xml", StandardCharsets.UTF_8)));
		return execute(post, headers, null);
	}

	/**
	 * Posts a multipart/form-data body: params as UTF-8 text parts, then each file as a part
	 * named after its part name with the file's own name. files may be null.
	 * @return the response, or null (after logging) if the request failed
	 */
	@Override
	public Response PostMultipart(String url, NVPair[] params, MultipartNVPair[] files, NVPair[] headers) {
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(StandardCharsets.UTF_8);
			ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
			if (params != null) {
				for (NVPair pair : params) {
					if (pair != null && pair.getName() != null) {
						// A null value is sent as an empty text part.
						builder.addTextBody(pair.getName(), pair.getValue() == null ? "" : pair.getValue(), text);
					}
				}
			}
			if (files != null) {
				for (MultipartNVPair part : files) {
					if (part != null && part.getFile() != null) {
						builder.addBinaryBody(part.getPartName(), part.getFile(),
								ContentType.DEFAULT_BINARY, part.getFile().getName());
					}
				}
			}
			HttpPost post = new HttpPost(toURI(url, null));
			post.setEntity(builder.build());
			return execute(post, headers, null);
		} catch (Exception e) {
			EUMLog.log(MODULE, "PostMultipart to " + url + " (base " + baseUrl + ") failed: " + e);
			return null;
		}
	}

	/**
	 * Sends the request in this instance's context and reads the whole response. A connect
	 * timeout is reported as SocketTimeoutException, a refused connection as ConnectException.
	 */
	private Response execute(HttpRequestBase request, NVPair[] headers, NVPair[] cookies) throws IOException {
		addHeaders(request, headers, cookies);
		request.setConfig(createRequestConfig());

		HttpClientContext httpContext = HttpClientContext.create();
		// Credentials belong to this instance, while the pool and cookies belong to the shared
		// context.
		httpContext.setCredentialsProvider(credentials);
		// Acquired before the try, so release only ever pairs with a successful acquire and the
		// count cannot go negative.
		SharedContext context = acquire(contextName);
		try {
			// The cookie store is shared by every instance in the same context. Cookies set in a
			// response to one instance are sent by the others.
			httpContext.setCookieStore(context.cookieStore);
			CloseableHttpResponse response = context.client.execute(request, httpContext);
			try {
				byte[] data = null;
				HttpEntity entity = response.getEntity();
				if (entity != null && readContent) {
					// The whole body is held in memory.
					data = EntityUtils.toByteArray(entity);
				}
				return new Response(response.getStatusLine(), response.getAllHeaders(), data);
			} finally {
				// Frees the pooled connection even when the body was not read or reading it threw.
				response.close();
			}
		} catch (ConnectTimeoutException e) {
			SocketTimeoutException timeout = new SocketTimeoutException(e.getMessage());
			timeout.initCause(e);
			throw timeout;
		} finally {
			release(context);
		}
	}

	/**
	 * Request headers first; default headers and connection properties only for names the
	 * request does not set; cookies joined into one Cookie header.
	 */
	private void addHeaders(HttpRequestBase request, NVPair[] headers, NVPair[] cookies) {
		if (headers != null) {
			for (NVPair header : headers) {
				if (header != null && header.getName() != null) {
					request.addHeader(header.getName(), header.getValue());
				}
			}
		}
		List<NVPair> defaults = new ArrayList<NVPair>();
		if (defaultHeaders != null) {
			for (NVPair header : defaultHeaders) {
				defaults.add(header);
			}
		}
		if (connectionProperties != null) {
			for (String name : connectionProperties.stringPropertyNames()) {
				defaults.add(new NVPair(name, connectionProperties.getProperty(name)));
			}
		}
		for (NVPair header : defaults) {
			// Defaults are added before connection properties. A default header therefore wins
			// over a property of the same name, because containsHeader is then already true.
			if (header != null && header.getName() != null && !request.containsHeader(header.getName())) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		if (cookies != null) {
			StringBuilder cookie = new StringBuilder();
			for (NVPair pair : cookies) {
				if (pair != null && pair.getName() != null) {
					if (cookie.length() > 0) {
						cookie.append("; ");
					}
					// Pairs are joined as "a=1; b=". A null value becomes empty and a null name is
					// skipped.
					cookie.append(pair.getName()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
				}
			}
			if (cookie.length() > 0) {
				request.addHeader("Cookie", cookie.toString());
			}
		}
	}

	private RequestConfig createRequestConfig() {
		// connectTimeout also bounds the wait for a free pooled connection.
		RequestConfig.Builder config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout)
				.setSocketTimeout(soTimeout)
				.setRedirectsEnabled(handleRedirection)
				.setMaxRedirects(redirectionLimit);
		if (proxy != null) {
			config.setProxy(proxy);
		}
		return config.build();
	}

	/**
	 * The request URI: url itself when it is absolute (has a scheme), else url as a path on the
	 * constructor's scheme://host:port; a non-empty query is appended after '?' (or '&' when
	 * the URL already has a query).
	 */
	private URI toURI(String url, String query) throws URISyntaxException, MalformedURLException {
		String target;
		// An absolute URL needs a scheme followed by "://". (?s) lets the match span line breaks,
		// since matches() tests the whole string.
		if (url != null && url.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*://.*")) {
			target = url;
		} else {
			String path = url == null ? "" : url;
			// Relative paths get one leading slash, so "a/b" and "/a/b" both give baseUrl +
			// "/a/b".
			target = baseUrl + (path.startsWith("/") ? "" : "/") + path;
		}
		if (query != null && query.length() > 0) {
			// With "x?y=1" and query "z=2" the target becomes "x?y=1&z=2".
			target = target + (target.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		try {
			return new URI(target);
		} catch (URISyntaxException e) {
			// Characters not allowed in a URI (spaces and the like): let URI quote them.
			URL u = new URL(target);
			// The multi-argument URI constructor quotes the illegal characters. The fragment is
			// dropped.
			return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
		}
	}

	private static NTCredentials createCredentials(String userName, String password) {
		String user = userName == null ? "" : userName;
		String domain = null;
		int separator = user.indexOf('\\');
		if (separator > 0) {
			domain = user.substring(0, separator);
			user = user.substring(separator + 1);
		}
		return new NTCredentials(user, password == null ? "" : password, null, domain);
	}

	private static SharedContext acquire(String name) {
		synchronized (CONTEXTS) {
			SharedContext context = CONTEXTS.get(name);
			if (context == null) {
				context = new SharedContext(name);
				CONTEXTS.put(name, context);
			}
			context.active++;
			return context;
		}
	}

	/**
	 * Once a context is closed and out of the map, no acquire can raise its count again. So
	 * exactly one thread sees the count reach zero and closes the context.
	 */
	private static void release(SharedContext context) {
		boolean closeNow;
		synchronized (CONTEXTS) {
			context.active--;
			closeNow = context.closed && context.active == 0;
		}
		if (closeNow) {
			context.close();
		}
	}

	/**
	 * One named context: a pooled client and the cookie store its requests share.
	 */
	private static final class SharedContext {
		final String name;
		final CloseableHttpClient client;
		final BasicCookieStore cookieStore = new BasicCookieStore();
		/**
		 * active and closed are read and written only while holding CONTEXTS.
		 */
		int active = 0;
		boolean closed = false;

		SharedContext(String name) {
			this.name = name;
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", SSLConnectionSocketFactory.getSystemSocketFactory())
					.build();
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
			// Each context has its own pool: at most 50 connections in total and 10 per route.
			manager.setMaxTotal(50);
			manager.setDefaultMaxPerRoute(10);
			client = HttpClients.custom().setConnectionManager(manager).build();
		}

		void close() {
			try {
				client.close();
			} catch (IOException e) {
				EUMLog.log(MODULE, "Closing HTTP context " + name + " failed: " + e);
			}
		}
	}
}
