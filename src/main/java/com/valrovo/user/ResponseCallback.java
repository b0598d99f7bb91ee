package com.valrovo.user;

import org.json.JSONObject;

/**
 * Gets the answer of a call to the reader service: its code, and the answer itself (null when there is none).
 */
public interface ResponseCallback {
	/**
	 * errorCode is FAILED (-1) when there was no answer or the answer had no error field.
	 */
	void onResponse(int errorCode, JSONObject conf);
}
