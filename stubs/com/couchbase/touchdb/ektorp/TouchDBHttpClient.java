/*
 * Stand-in for TouchDB's TouchDBHttpClient: a small working replacement, written for this project.
 * Ektorp's HttpClient for an in-process TDServer: each request goes to touchdb://<server key>/<path>
 * through TDURLConnection.
 */
package com.couchbase.touchdb.ektorp;

import com.couchbase.touchdb.TDServer;
import com.couchbase.touchdb.router.TDURLHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.ektorp.DbAccessException;
import org.ektorp.http.HttpClient;
import org.ektorp.http.HttpResponse;

public class TouchDBHttpClient implements HttpClient {

	private static final TDURLHandler HANDLER = new TDURLHandler();

	private final TDServer server;

	public TouchDBHttpClient(TDServer server) {
		this.server = server;
	}

	public HttpResponse get(String uri) {
		return execute("GET", uri, null);
	}

	public HttpResponse getUncached(String uri) {
		return execute("GET", uri, null);
	}

	public HttpResponse head(String uri) {
		return execute("HEAD", uri, null);
	}

	public HttpResponse delete(String uri) {
		return execute("DELETE", uri, null);
	}

	public HttpResponse put(String uri) {
		return execute("PUT", uri, null);
	}

	public HttpResponse put(String uri, String content) {
		return execute("PUT", uri, utf8(content));
	}

	public HttpResponse put(String uri, InputStream data, String contentType, long contentLength) {
		return execute("PUT", uri, data);
	}

	public HttpResponse post(String uri, String content) {
		return execute("POST", uri, utf8(content));
	}

	public HttpResponse postUncached(String uri, String content) {
		return execute("POST", uri, utf8(content));
	}

	public HttpResponse post(String uri, InputStream content) {
		return execute("POST", uri, content);
	}

	public void shutdown() {
	}

	/** Sends the request (body, if any, is read and closed) and reads the whole reply. */
	private HttpResponse execute(String method, final String uri, InputStream body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(null, "touchdb://" + server.getKey() + uri, HANDLER).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				IOUtils.copy(body, connection.getOutputStream());
				body.close();
			}
			final int code = connection.getResponseCode();
			final byte[] content = IOUtils.toByteArray(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
			final String contentType = connection.getContentType();
			return new HttpResponse() {
				public boolean isSuccessful() {
					return code < 300;
				}

				public int getCode() {
					return code;
				}

				public String getRequestURI() {
					return uri;
				}

				public String getContentType() {
					return contentType;
				}

				public int getContentLength() {
					return content.length;
				}

				public InputStream getContent() {
					return new ByteArrayInputStream(content);
				}

				public void releaseConnection() {
				}

				public void abort() {
				}
			};
		} catch (IOException e) {
			throw new DbAccessException(e);
		}
	}

	private static InputStream utf8(String text) {
		return new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
	}
}
