/*
 * Stand-in for TouchDB's TDViewMapBlock: a small working replacement, written for this project.
 * A view's map function: called with each document, it emits the view's rows.
 */
package com.couchbase.touchdb;

import java.util.Map;

public interface TDViewMapBlock {

	void map(Map<String, Object> document, TDViewMapEmitBlock emitter);

}
