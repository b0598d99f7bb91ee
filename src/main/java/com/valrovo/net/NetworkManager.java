package com.valrovo.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public final class NetworkManager {
	private static NetworkManager instance;
	private final RequestQueue requestQueue;

	private NetworkManager(Context context) {
		// Keeping the application context means the queue holds no activity.
		this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized NetworkManager getInstance(Context context) {
		if (instance == null)
			instance = new NetworkManager(context);
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * Sync requests are not repeated: a repeated commit would store its rows twice.
	 */
	public static RetryPolicy getRetryPolicy() {
		// 30 s timeout and 0 retries. With no retry, the backoff multiplier never applies.
		return new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}
}
