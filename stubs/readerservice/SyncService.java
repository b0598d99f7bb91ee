/*
 * Part of the reader web service stand-in (see ReaderServiceStub): the sync calls, rebuilt small
 * but for real. Per account (the one that the request's session signed in) and table it keeps the
 * rows with their server ids and devices, a version that each commit raises, and which rows were
 * deleted. Commit stores pushed rows and answers their server ids; UpdateV2 answers what changed
 * after the client's version, in pages by server id (lastScopeId). A session that signed in no
 * account is refused.
 */
package readerservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class SyncService {
	static final int PAGE_SIZE = 10;

	private static final class Row {
		JSONArray content;
		String device;
		String globalId;
		int version;
		boolean deleted;
	}

	private static final class Table {
		int version;
		final TreeMap<Integer, Row> rows = new TreeMap<>();
	}

	private final AccountService accounts;
	private final Map<String, Table> tables = new HashMap<>();
	private int nextId = 1;

	SyncService(AccountService accounts) {
		this.accounts = accounts;
	}

	synchronized String answer(String call, String body) throws JSONException {
		JSONObject request = new JSONObject(body);
		AccountService.Account account = accounts.signedIn(request.getString("session"));
		if (account == null)
			throw new IllegalArgumentException("no account signed in under this session");
		String key = account.email + "/" + request.getInt("tableType");
		Table table = tables.computeIfAbsent(key, k -> new Table());
		if (call.equals("Commit"))
			return commit(table, request).toString();
		if (call.equals("UpdateV2"))
			return update(table, request).toString();
		throw new IllegalArgumentException("no sync call " + call);
	}

	/** A pushed row: server id (0 when new), state (1 live), device, local id, then its values. */
	private JSONObject commit(Table table, JSONObject request) throws JSONException {
		// a client that hasn't seen every earlier change keeps its version, so that its next
		// UpdateV2 still brings them
		int answered = request.getInt("clientVersion") < table.version ? request.getInt("clientVersion") : table.version + 1;
		table.version++;
		JSONArray rows = request.getJSONArray("rows");
		JSONArray globalIds = request.optJSONArray("globalIds");
		JSONArray newIds = new JSONArray();
		JSONArray updatedIds = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONArray pushed = rows.getJSONArray(i);
			int sentId = pushed.optInt(0);
			String globalId = globalIds != null && !globalIds.isNull(i) ? globalIds.getString(i) : null;
			int serverId = table.rows.containsKey(sentId) ? sentId : 0;
			if (serverId == 0 && globalId != null) // the same thing pushed by another device
				for (Map.Entry<Integer, Row> e : table.rows.entrySet())
					if (globalId.equals(e.getValue().globalId) && !e.getValue().deleted) {
						serverId = e.getKey();
						break;
					}
			if (serverId == 0)
				serverId = nextId++;
			if (serverId == sentId)
				updatedIds.put(serverId);
			else // the client knows the row by its local id (negated) or by a server id this server lacks
				newIds.put(new JSONArray().put(sentId > 0 ? sentId : pushed.getInt(3)).put(serverId));
			Row row = table.rows.computeIfAbsent(serverId, k -> new Row());
			pushed.put(0, serverId);
			row.content = pushed;
			row.device = pushed.optString(2);
			row.globalId = globalId;
			row.version = table.version;
			row.deleted = pushed.optInt(1, 1) == 0;
		}
		return new JSONObject().put("newIds", newIds).put("updatedIds", updatedIds).put("version", answered);
	}

	private JSONObject update(Table table, JSONObject request) throws JSONException {
		int clientVersion = request.getInt("clientVersion");
		int lastScopeId = request.optInt("lastScopeId");
		JSONArray deletedIds = new JSONArray();
		JSONArray updateRows = new JSONArray();
		int total = 0;
		int last = lastScopeId;
		boolean remained = false;
		for (Map.Entry<Integer, Row> e : table.rows.entrySet()) {
			Row row = e.getValue();
			if (row.version <= clientVersion)
				continue;
			if (row.deleted) {
				if (lastScopeId == 0)
					deletedIds.put(e.getKey());
				continue;
			}
			total++;
			if (e.getKey() <= lastScopeId)
				continue;
			if (updateRows.length() == PAGE_SIZE) {
				remained = true;
				continue;
			}
			updateRows.put(new JSONObject().put("ScopeId", e.getKey()).put("Device", row.device)
					.put("Content", row.content.toString()));
			last = e.getKey();
		}
		return new JSONObject().put("deletedIds", deletedIds).put("updateRows", updateRows).put("version", table.version)
				.put("lastScopeId", last).put("remained", remained).put("total", total);
	}
}
