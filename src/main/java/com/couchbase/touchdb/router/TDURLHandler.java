package com.couchbase.touchdb.router;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens a TDURLConnection for URLs of the "touchdb" scheme.
 * 
 */
public class TDURLHandler extends URLStreamHandler {
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new TDURLConnection(u);
	}

}
