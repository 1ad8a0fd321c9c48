package com.couchbase.touchdb.support;

import org.apache.http.client.HttpClient;

/**
 * Implementers of this interface will create new Apache HttpClient instances
 * 
 */
public interface HttpClientFactory {

    public HttpClient getHttpClient();

}
