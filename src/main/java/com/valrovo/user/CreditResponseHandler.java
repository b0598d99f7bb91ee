package com.valrovo.user;

import org.json.JSONObject;

/**
 * Stores the credit that the service answers, then calls the caller's callback.
 */
final class CreditResponseHandler implements ResponseCallback {
	final UserAccount owner;
	final ResponseCallback callback;

	CreditResponseHandler(UserAccount owner, ResponseCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void onResponse(int errorCode, JSONObject conf) {
		// Only an answer that has a credit changes it. The callback hears every answer, null
		// included.
		if (conf != null && conf.has("credit"))
			this.owner.setCredit(conf.optInt("credit"));
		this.callback.onResponse(errorCode, conf);
	}
}
