package com.calvodex.eum.url.httpclient;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * The result of one HttpConnection request: status line, response headers and the body read in
 * full. The body is never null (empty when the response had none or it was not read).
 */
public class Response {
	private final String protocol;
	private final int statusCode;
	private final String httpMessage;
	private final Header[] headers;
	private final byte[] data;

	Response(StatusLine statusLine, Header[] headers, byte[] data) {
		this.protocol = String.valueOf(statusLine.getProtocolVersion());
		this.statusCode = statusLine.getStatusCode();
		this.httpMessage = statusLine.getReasonPhrase() == null ? "" : statusLine.getReasonPhrase();
		this.headers = headers == null ? new Header[0] : headers;
		this.data = data == null ? new byte[0] : data;
	}

	public byte[] getData() {
		return data;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The reason phrase of the status line, e.g. "OK".
	 */
	public String getHttpMessage() {
		return httpMessage;
	}

	/**
	 * The value of the first header with this name, compared without regard to case; null if
	 * the response has no such header.
	 */
	public String getHeader(String name) {
		if (name == null) {
			return null;
		}
		for (Header header : headers) {
			if (name.equalsIgnoreCase(header.getName())) {
				return header.getValue();
			}
		}
		return null;
	}

	/**
	 * The Content-Length the server announced, or the number of body bytes read when it sent
	 * none (or an unusable one).
	 */
	public long getContentLength() {
		String length = getHeader("Content-Length");
		if (length != null) {
			try {
				return Long.parseLong(length.trim());
			} catch (NumberFormatException e) {
				// fall back to the body length
			}
		}
		return data.length;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append(' ').append(statusCode).append(' ').append(httpMessage).append('\n');
		for (Header header : headers) {
			sb.append(header.getName()).append(": ").append(header.getValue()).append('\n');
		}
		sb.append('\n').append(new String(data, getCharset()));
		return sb.toString();
	}

	/**
	 * The charset named in the Content-Type header, UTF-8 when there is none or it is unknown.
	 */
	private Charset getCharset() {
		String contentType = getHeader("Content-Type");
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				param = param.trim();
				if (param.regionMatches(true, 0, "charset=", 0, 8)) {
					String name = param.substring(8).trim().replace("\"", "");
					try {
						return Charset.forName(name);
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
