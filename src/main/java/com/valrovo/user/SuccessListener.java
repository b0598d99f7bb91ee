package com.valrovo.user;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Hands the code of the service's answer, and the answer, on to the callback.
 */
final class SuccessListener implements Response.Listener<JSONObject> {
	final ResponseCallback callback;

	SuccessListener(UserAccount owner, ResponseCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onResponse(JSONObject response) {
		// An answer without an error field counts as FAILED, but the answer is still passed on.
		this.callback.onResponse(response.optInt("error", ErrorListener.FAILED), response);
	}
}
