package com.valrovo.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the server's id pairs that matched no local row, for the log and a later look.
 */
final class ConflictTracker {
	/** Each entry: table type, local or server id, new server id, version. */
	static final List<int[]> conflicts = new ArrayList<int[]>();

	/**
	 * Synchronized because ArrayList is not thread-safe and each table's sync may run on a thread
	 * of its own.
	 */
	static synchronized void record(int tableType, int id, int serverId, int version) {
		System.out.println("### sync conflict: table " + tableType + " id " + id + " server id " + serverId + " version " + version);
		conflicts.add(new int[] { tableType, id, serverId, version });
	}
}
