package com.valrovo.reader.gui.logic;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings as JSON text, and back.
 */
public final class JsonUtils {
	public static String serialize(List<String> list) throws IOException {
		return new JSONArray(list).toString();
	}

	/** The list that the text holds; empty text (nothing stored) is an empty list. */
	public static ArrayList<String> deserialize(String text) throws IOException {
		ArrayList<String> list = new ArrayList<>();
		// text must not be null. An empty string gives an empty list.
		if (text.isEmpty())
			return list;
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
			// A JSON error leaves as an IOException, the only checked exception declared.
			throw new IOException(e);
		}
		return list;
	}
}
