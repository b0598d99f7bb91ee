package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A stable id of this installation, made once and kept in the preferences. It is a number, since
 * a synced row carries it where the sync protocol reads an int.
 */
public final class DeviceIdHelper {
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			// nextInt gives 0 to MAX_VALUE-2, so the id is 1 to MAX_VALUE-1: always positive and
			// within an int.
			id = String.valueOf(1 + new SecureRandom().nextInt(Integer.MAX_VALUE - 1));
			// commit writes before returning, so a second call reads the same id.
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
