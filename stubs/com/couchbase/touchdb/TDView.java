/*
 * Stand-in for TouchDB's TDView: a small working replacement, written for this project.
 * A view of one database: its rows are computed from the registered map block over the current
 * documents (design documents left out) each time they are asked for, so no index is kept.
 */
package com.couchbase.touchdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ObjectNode;

public class TDView {

	private final TDDatabase db;
	private TDViewMapBlock mapBlock;

	TDView(TDDatabase db) {
		this.db = db;
	}

	/** Sets the map function; reduce functions are not supported (callers pass null). */
	public void setMapReduceBlocks(TDViewMapBlock map, Object reduce, String version) {
		mapBlock = map;
	}

	/** All rows {"id","key","value"}, ordered by key, then document id. */
	@SuppressWarnings("unchecked")
	public List<ObjectNode> getRows() {
		final List<ObjectNode> rows = new ArrayList<ObjectNode>();
		for (final ObjectNode doc : db.getDocuments()) {
			if (mapBlock == null || doc.get("_id").getTextValue().startsWith("_design/"))
				continue;
			mapBlock.map(TDDatabase.MAPPER.convertValue(doc, Map.class), new TDViewMapEmitBlock() {
				public void emit(Object key, Object value) {
					ObjectNode row = TDDatabase.MAPPER.createObjectNode();
					row.put("id", doc.get("_id"));
					row.put("key", TDDatabase.MAPPER.valueToTree(key));
					row.put("value", TDDatabase.MAPPER.valueToTree(value));
					rows.add(row);
				}
			});
		}
		Collections.sort(rows, new Comparator<ObjectNode>() {
			public int compare(ObjectNode a, ObjectNode b) {
				int c = a.get("key").toString().compareTo(b.get("key").toString());
				return c != 0 ? c : a.get("id").getTextValue().compareTo(b.get("id").getTextValue());
			}
		});
		return rows;
	}
}
