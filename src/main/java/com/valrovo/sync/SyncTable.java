package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.DeviceIdHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One table of the library database as the sync sees it. The versions table links each local row
 * (table_type, id) to its server row (server_id), with the server version it was last synced at
 * and whether it changed since. A pushed row is: its server id (0 while it has none), its state
 * (1 live, 0 deleted), this device's id, its local id (negated while it has no server id), then the
 * table's columns. A column that holds local ids of another synced table travels as that table's
 * server ids.
 */
public abstract class SyncTable {
	private final int type;
	private final String table;
	private final String[] columns;
	/** Per column, the table type whose ids it holds, or -1. */
	private final int[] refTypes;

	SyncTable(int type, String table, String[] columns, int[] refTypes) {
		this.type = type;
		this.table = table;
		this.columns = columns;
		this.refTypes = refTypes;
	}

	/**
	 * Types 0 to 5 each name a table; any other type, 6 included, gives notes_labels.
	 */
	static SyncTable forType(int type) {
		switch (type) {
		case 0: return new HighlightTable();
		case 1: return new NoteTable();
		case 2: return new FavoriteBookTable();
		case 3: return new Book();
		case 4: return new SearchTable();
		case 5: return new NoteCategoryTable();
		default: return new NoteCategoryItemTable();
		}
	}

	public final int tableType() {
		return type;
	}

	/** The cursor column of an id that names the row on every device, or -1 when there is none. */
	public int globalIdColumn() {
		// Default: this table has no column that names a row on every device.
		return -1;
	}

	/** The rows to push: new, changed and deleted ones, in the pushed layout. */
	public final Cursor queryModified(SQLiteDatabase db) {
		// The type is bound as text, as all the bind arguments here are strings.
		String tableType = String.valueOf(type);
		// a row without a versions row is new: it gets one, marked modified
		db.execSQL("insert into versions (table_type, id, version, modified, server_id) select ?, _id, 0, 1, 0 from " + table
				+ " where _id not in (select id from versions where table_type = ?)", new String[] { tableType, tableType });
		ArrayList<String> args = new ArrayList<String>();
		// Binds the third selected column; every pushed row carries this device's id.
		args.add(URLEncoder.encode(DeviceIdHelper.getDeviceId(MyApplication.appContext)));
		ArrayList<String> whereArgs = new ArrayList<String>();
		whereArgs.add(tableType);
		// Example: local row 12 with no server id yet goes as server id 0 and local id -12.
		StringBuilder sql = new StringBuilder("select v.server_id, t._id is not null, ?, case when v.server_id > 0 then v.id else -v.id end");
		// a row deleted before it ever reached the server is left out, and so is a row that points
		// at a row that hasn't reached the server yet: it waits for a later push
		StringBuilder where = new StringBuilder(" where v.table_type = ? and v.modified = 1 and (t._id is not null or v.server_id > 0)");
		for (int i = 0; i < columns.length; i++) {
			if (refTypes[i] < 0) {
				sql.append(", t.").append(columns[i]);
				continue;
			}
			// Gives the referenced row's server id: 0 while it is still unpushed, null when it has
			// no link.
			String serverId = "(select server_id from versions where table_type = ? and id = t." + columns[i] + ")";
			sql.append(", ").append(serverId);
			// The where clause holds a row back only when its reference points at an existing row
			// with no server id. A null reference, or one to a row that is gone, is sent.
			args.add(String.valueOf(refTypes[i]));
			where.append(" and not (ifnull(t.").append(columns[i]).append(" in (select _id from ").append(forType(refTypes[i]).table)
					.append("), 0) and ifnull(").append(serverId).append(", 0) = 0)");
			whereArgs.add(String.valueOf(refTypes[i]));
		}
		// A left join, so a deleted row (a link with no row) still comes, with state 0 and null
		// columns.
		sql.append(" from versions v left join ").append(table).append(" t on t._id = v.id").append(where);
		// Placeholders bind in text order. The select's come first (the device id, then one type
		// per referring column), then the where's (the table type, then one type per referring
		// column).
		args.addAll(whereArgs);
		return db.rawQuery(sql.toString(), args.toArray(new String[0]));
	}

	/**
	 * Writes a server row here: over the local row linked to scopeId, else over this device's own
	 * row that returns, else over a matching local row, else as a new row. Returns non-null, and
	 * writes nothing, while a row it points at is not here yet.
	 */
	public Object applyRow(JSONArray values, SQLiteDatabase db, int scopeId, int version, int localId, String device)
			throws JSONException {
		ContentValues row = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			// A JSON null stays null, also in a reference column.
			if (values.isNull(i)) {
				row.putNull(columns[i]);
			} else if (refTypes[i] < 0) {
				// A plain value is put as a string, and the column's SQLite affinity decides how
				// it is stored.
				row.put(columns[i], values.getString(i));
			} else {
				// Maps the referenced server id back to a local id. With no link yet, nothing is
				// written, and the return names the column and id, e.g. "book_id 42".
				long ref = localId(db, refTypes[i], values.getInt(i));
				if (ref < 0)
					return columns[i] + " " + values.getInt(i);
				row.put(columns[i], ref);
			}
		}
		// scopeId is this row's server id. A linked row is always the one overwritten.
		long id = localId(db, type, scopeId);
		// When markDeleted answers true, the row is this device's own: a local id pushed as -12
		// comes back as -12 and is written to row 12.
		if (id < 0 && SyncManager.markDeleted(localId, device, scopeId, type, version, table))
			id = -localId;
		// Subclasses may match an unlinked local row here. The base gives -1, which leads to an
		// insert.
		if (id < 0)
			id = findExisting(db, row);
		if (id < 0)
			id = db.insert(table, null, row);
		else
			db.update(table, row, "_id = ?", new String[] { String.valueOf(id) });
		ContentValues link = new ContentValues();
		link.put("server_id", scopeId);
		link.put("version", version);
		link.put("modified", 0);
		// modified 0 keeps this write from being pushed back. When no link is updated for this
		// local id, a new link is inserted.
		if (db.update("versions", link, "table_type = ? and id = ?", new String[] { String.valueOf(type), String.valueOf(id) }) == 0) {
			link.put("table_type", type);
			link.put("id", id);
			db.insert("versions", null, link);
		}
		// null means the row was written.
		return null;
	}

	/** The local row, not yet linked, that stands for the same thing as this server row, or -1. */
	long findExisting(SQLiteDatabase db, ContentValues row) {
		return -1;
	}

	/** Deletes the local rows of these server rows, with their links. */
	public void deleteRows(SQLiteDatabase db, JSONArray serverIds) throws JSONException {
		// Server ids with no local link are skipped.
		for (int i = 0; i < serverIds.length(); i++) {
			long id = localId(db, type, serverIds.getInt(i));
			if (id >= 0) {
				db.delete(table, "_id = ?", new String[] { String.valueOf(id) });
				// Once the link is gone, localId no longer maps this server id to the removed row.
				db.delete("versions", "table_type = ? and id = ?", new String[] { String.valueOf(type), String.valueOf(id) });
			}
		}
	}

	/**
	 * Returns -1 when no link exists. If several links match, the first one wins.
	 */
	private static long localId(SQLiteDatabase db, int tableType, int serverId) {
		Cursor cursor = db.rawQuery("select id from versions where table_type = ? and server_id = ?",
				new String[] { String.valueOf(tableType), String.valueOf(serverId) });
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}
}
