/*
 * Callback whose single onResponseReady method takes no arguments and returns nothing.
 */
package com.couchbase.touchdb.router;

public interface TDRouterCallbackBlock {

    public abstract void onResponseReady();

}
