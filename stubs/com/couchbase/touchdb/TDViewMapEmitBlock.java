/*
 * Stand-in for TouchDB's TDViewMapEmitBlock: a small working replacement, written for this
 * project. Receives the rows (key, value) a map function emits.
 */
package com.couchbase.touchdb;

public interface TDViewMapEmitBlock {

	void emit(Object key, Object value);

}
