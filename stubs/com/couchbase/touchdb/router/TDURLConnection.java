/*
 * Stand-in for TouchDB's TDURLConnection: a small working replacement, written for this project.
 * An HttpURLConnection for touchdb://<server key>/<path> URLs: the request is answered in-process
 * by the TDRouter of the TDServer with that key.
 */
package com.couchbase.touchdb.router;

import com.couchbase.touchdb.TDServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TDURLConnection extends HttpURLConnection {

	private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
	private TDRouter.Response response;

	public TDURLConnection(URL url) {
		super(url);
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public OutputStream getOutputStream() {
		return requestBody;
	}

	private TDRouter.Response response() throws IOException {
		if (response == null) {
			TDServer server = TDServer.getServer(url.getHost());
			if (server == null)
				throw new IOException("No TouchDB server for " + url);
			response = server.getRouter().route(method, url.getFile().length() == 0 ? "/" : url.getFile(), requestBody.toByteArray());
		}
		return response;
	}

	@Override
	public int getResponseCode() throws IOException {
		return response().status;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (response().status >= 400)
			throw new FileNotFoundException(url.toString());
		return new ByteArrayInputStream(response.body);
	}

	@Override
	public InputStream getErrorStream() {
		return response != null && response.status >= 400 ? new ByteArrayInputStream(response.body) : null;
	}

	@Override
	public String getHeaderField(String name) {
		try {
			return name == null ? null : response().headers.get(name);
		} catch (IOException e) {
			return null;
		}
	}
}
