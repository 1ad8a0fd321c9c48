/*
 * Completion callback handed a result object and a Throwable together in one call.
 */
package com.couchbase.touchdb.support;

public interface TDRemoteRequestCompletionBlock {

    public abstract void onCompletion(Object result, Throwable e);

}
