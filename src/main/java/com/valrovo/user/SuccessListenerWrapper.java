package com.valrovo.user;

import org.json.JSONObject;

/**
 * Delivers an answer to the caller's callback on the main thread, through the account's handler.
 */
final class SuccessListenerWrapper implements ResponseCallback {
	final UserAccount owner;
	final ResponseCallback callback;

	SuccessListenerWrapper(UserAccount owner, ResponseCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public final void onResponse(final int errorCode, final JSONObject conf) {
		// Posted, so the callback runs on the handler's thread after this returns, never inside
		// the network callback.
		this.owner.handler.post(() -> this.callback.onResponse(errorCode, conf));
	}
}
