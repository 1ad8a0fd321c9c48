/*
 * Stand-in for TouchDB's TDServer: a small working replacement, written for this project.
 * Holds the databases kept under one directory, the HttpClientFactory used to reach remote
 * databases, and the router that answers CouchDB REST requests. touchdb: URLs name a server by
 * its key as host (touchdb://<key>/<db>/<doc>).
 */
package com.couchbase.touchdb;

import com.couchbase.touchdb.router.TDRouter;
import com.couchbase.touchdb.support.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TDServer {

	private static final Map<String, TDServer> SERVERS = new HashMap<String, TDServer>();
	private static int sCount;

	private final File directory;
	private final String key;
	private final Map<String, TDDatabase> databases = new HashMap<String, TDDatabase>();
	private final TDRouter router = new TDRouter(this);
	private HttpClientFactory httpClientFactory;

	public TDServer(String directoryName) throws IOException {
		directory = new File(directoryName);
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Unable to create directory " + directoryName);
		synchronized (SERVERS) {
			key = "server" + (++sCount);
			SERVERS.put(key, this);
		}
	}

	/** The open server with this key (the host of its touchdb: URLs), or null. */
	public static TDServer getServer(String key) {
		synchronized (SERVERS) {
			return SERVERS.get(key);
		}
	}

	public String getKey() {
		return key;
	}

	public TDRouter getRouter() {
		return router;
	}

	/** The database object for name, whether or not the database exists yet. */
	public synchronized TDDatabase getDatabaseNamed(String name) {
		TDDatabase db = databases.get(name);
		if (db == null) {
			db = new TDDatabase(new File(directory, name + ".touchdb"));
			databases.put(name, db);
		}
		return db;
	}

	public void setDefaultHttpClientFactory(HttpClientFactory factory) {
		httpClientFactory = factory;
	}

	public HttpClientFactory getDefaultHttpClientFactory() {
		return httpClientFactory;
	}

	public void close() {
		synchronized (SERVERS) {
			SERVERS.remove(key);
		}
	}
}
