/*
 * Callbacks a pull replication task invokes, and the CouchDatabase they use.
 */
package com.lorririo.provider;

import org.codehaus.jackson.JsonNode;

public interface TouchPullReplicator {

	void onDataTypeMatch(JsonNode item);
	void onFinally();
	void onPoster(Boolean ret);
	void onBgCleanup() throws InterruptedException;
	CouchDatabase getCdb();

}
