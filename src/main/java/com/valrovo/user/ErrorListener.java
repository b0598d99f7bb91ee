package com.valrovo.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Hands a failed request on to the callback: the code FAILED and no answer.
 */
final class ErrorListener implements Response.ErrorListener {
	/** The code of a request that got no answer from the service. */
	static final int FAILED = -1;
	final ResponseCallback callback;

	ErrorListener(UserAccount owner, ResponseCallback callback) {
		// The owner is not kept.
		this.callback = callback;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		// The callback gets no detail of the VolleyError: every failure is FAILED with a null
		// answer.
		this.callback.onResponse(FAILED, null);
	}
}
