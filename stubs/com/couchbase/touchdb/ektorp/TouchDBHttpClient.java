/*
 * Stand-in for TouchDB's TouchDBHttpClient: a small working replacement, written for this project.
 * Ektorp's HttpClient for an in-process TDServer: each request goes to touchdb://<server key>/<path>
 * through TDURLConnection.
 */
package com.couchbase.touchdb.ektorp;

import com.couchbase.touchdb.TDServer;
import com.couchbase.touchdb.router.TDURLHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
		return execute("PUT", uri, read(data));
	}

	public HttpResponse post(String uri, String content) {
		return execute("POST", uri, utf8(content));
	}

	public HttpResponse postUncached(String uri, String content) {
		return execute("POST", uri, utf8(content));
	}

	public HttpResponse post(String uri, InputStream content) {
		return execute("POST", uri, read(content));
	}

	public void shutdown() {
	}

	private HttpResponse execute(String method, final String uri, byte[] body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(null, "touchdb://" + server.getKey() + uri, HANDLER).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(body);
			}
			final int code = connection.getResponseCode();
			final byte[] content = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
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

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			throw new DbAccessException(e);
		}
	}

	private static byte[] read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new DbAccessException(e);
		}
	}
}
