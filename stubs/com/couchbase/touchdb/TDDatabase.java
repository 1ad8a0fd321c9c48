/*
 * Stand-in for TouchDB's TDDatabase: a small working replacement, written for this project.
 * One database is one JSON file: {"seq":n, "docs":{id:{"seq":n, "revs":[hash, parent hash...],
 * "doc":{"_id","_rev",...}}}, "local":{id:{...}}} ("local" holds _local documents, which are not
 * replicated, e.g. replication checkpoints). Only each document's winning revision is
 * kept, with its revision history; revisions are CouchDB's "generation-hash".
 */
package com.couchbase.touchdb;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class TDDatabase {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private final File file;
	private final Map<String, TDView> views = new HashMap<String, TDView>();
	private ObjectNode root;

	TDDatabase(File file) {
		this.file = file;
		try {
			if (file.exists())
				root = MAPPER.readValue(file, ObjectNode.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized TDView getViewNamed(String name) {
		TDView view = views.get(name);
		if (view == null) {
			view = new TDView(this);
			views.put(name, view);
		}
		return view;
	}

	/** The view registered under name ("designdoc/view"), or null. */
	public synchronized TDView getExistingView(String name) {
		return views.get(name);
	}

	public synchronized boolean exists() {
		return root != null;
	}

	/** Creates the empty database; false if it exists. */
	public synchronized boolean create() {
		if (root != null)
			return false;
		root = MAPPER.createObjectNode();
		root.put("seq", 0);
		root.putObject("docs");
		root.putObject("local");
		save();
		return true;
	}

	/** Deletes the database and its file; false if it does not exist. */
	public synchronized boolean delete() {
		if (root == null)
			return false;
		root = null;
		return file.delete();
	}

	/** Empties the database, leaving it in place. */
	public synchronized void clearDatabase() {
		delete();
		create();
	}

	public synchronized long getLastSequence() {
		return root.get("seq").getLongValue();
	}

	/** The stored record {"seq","revs","doc"} of id, deleted or not, or null. */
	public synchronized ObjectNode getRecord(String id) {
		return (ObjectNode) root.get("docs").get(id);
	}

	/** Documents that are not deleted, by id. */
	public synchronized List<ObjectNode> getDocuments() {
		List<ObjectNode> docs = new ArrayList<ObjectNode>();
		for (JsonNode rec : root.get("docs"))
			if (!rec.get("doc").path("_deleted").getBooleanValue())
				docs.add((ObjectNode) rec.get("doc"));
		Collections.sort(docs, new Comparator<ObjectNode>() {
			public int compare(ObjectNode a, ObjectNode b) {
				return a.get("_id").getTextValue().compareTo(b.get("_id").getTextValue());
			}
		});
		return docs;
	}

	/** Records changed after sequence since, in sequence order. */
	public synchronized List<ObjectNode> getChangesSince(long since) {
		List<ObjectNode> recs = new ArrayList<ObjectNode>();
		for (JsonNode rec : root.get("docs"))
			if (rec.get("seq").getLongValue() > since)
				recs.add((ObjectNode) rec);
		Collections.sort(recs, new Comparator<ObjectNode>() {
			public int compare(ObjectNode a, ObjectNode b) {
				return Long.valueOf(a.get("seq").getLongValue()).compareTo(b.get("seq").getLongValue());
			}
		});
		return recs;
	}

	/**
	 * Stores body as the next revision of id when prevRev is its current revision (null for a
	 * new or deleted document). Returns the new revision, or null on a conflict.
	 */
	public synchronized String put(String id, JsonNode body, String prevRev, boolean deleted) {
		ObjectNode rec = getRecord(id);
		JsonNode cur = rec == null ? null : rec.get("doc");
		String curRev = cur == null ? null : cur.get("_rev").getTextValue();
		if (prevRev == null ? cur != null && !cur.path("_deleted").getBooleanValue() : !prevRev.equals(curRev))
			return null;
		ObjectNode doc = MAPPER.createObjectNode();
		for (Iterator<Map.Entry<String, JsonNode>> it = body.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			if (!field.getKey().startsWith("_"))
				doc.put(field.getKey(), field.getValue());
		}
		String hash = md5(curRev + deleted + id + doc);
		doc.put("_id", id);
		doc.put("_rev", (curRev == null ? 1 : generation(curRev) + 1) + "-" + hash);
		if (deleted)
			doc.put("_deleted", true);
		ArrayNode revs = MAPPER.createArrayNode();
		revs.add(hash);
		if (rec != null)
			revs.addAll((ArrayNode) rec.get("revs"));
		store(doc, revs);
		return doc.get("_rev").getTextValue();
	}

	/**
	 * Stores a revision made elsewhere, keeping its id, revision and history (_revisions), as
	 * CouchDB's new_edits=false does. Of two conflicting revisions CouchDB's winner is kept.
	 */
	public synchronized void putExisting(ObjectNode doc) {
		String rev = doc.get("_rev").getTextValue();
		JsonNode history = doc.remove("_revisions");
		ArrayNode revs = MAPPER.createArrayNode();
		if (history != null)
			revs.addAll((ArrayNode) history.get("ids"));
		else
			revs.add(rev.substring(rev.indexOf('-') + 1));
		ObjectNode rec = getRecord(doc.get("_id").getTextValue());
		if (rec != null) {
			JsonNode cur = rec.get("doc");
			String curRev = cur.get("_rev").getTextValue();
			if (hasRevision(rec.get("revs"), curRev, rev))
				return;
			if (!hasRevision(revs, rev, curRev)) {
				boolean deleted = doc.path("_deleted").getBooleanValue();
				if (deleted != cur.path("_deleted").getBooleanValue() ? deleted
						: generation(rev) != generation(curRev) ? generation(rev) < generation(curRev)
						: rev.compareTo(curRev) < 0)
					return;
			}
		}
		store(doc, revs);
	}

	/** Whether revision rev of id is stored (as the current revision or in its history). */
	public synchronized boolean hasRevision(String id, String rev) {
		ObjectNode rec = getRecord(id);
		return rec != null && hasRevision(rec.get("revs"), rec.get("doc").get("_rev").getTextValue(), rev);
	}

	/** The local document _local/id, or null. */
	public synchronized JsonNode getLocalDocument(String id) {
		return root.get("local").get(id);
	}

	/** Stores doc as the local document _local/id, with revisions "0-1", "0-2"...; returns the revision. */
	public synchronized String putLocalDocument(String id, ObjectNode doc) {
		JsonNode old = getLocalDocument(id);
		String rev = "0-" + (old == null ? 1 : Integer.parseInt(old.get("_rev").getTextValue().substring(2)) + 1);
		doc.put("_id", "_local/" + id);
		doc.put("_rev", rev);
		((ObjectNode) root.get("local")).put(id, doc);
		save();
		return rev;
	}

	private void store(ObjectNode doc, ArrayNode revs) {
		long seq = root.get("seq").getLongValue() + 1;
		root.put("seq", seq);
		ObjectNode rec = ((ObjectNode) root.get("docs")).putObject(doc.get("_id").getTextValue());
		rec.put("seq", seq);
		rec.put("revs", revs);
		rec.put("doc", doc);
		save();
	}

	private void save() {
		try {
			File tmp = new File(file.getPath() + ".tmp");
			MAPPER.writeValue(tmp, root);
			if (!tmp.renameTo(file))
				throw new IOException("Unable to write " + file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether rev is in the history revs (newest first) that ends with revision last. */
	private static boolean hasRevision(JsonNode revs, String last, String rev) {
		int i = generation(last) - generation(rev);
		return i >= 0 && i < revs.size() && rev.endsWith("-" + revs.get(i).getTextValue());
	}

	public static int generation(String rev) {
		return Integer.parseInt(rev.substring(0, rev.indexOf('-')));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
