package com.valrovo.reader;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
	/**
	 * The application context, set once the application is created; read by the helpers that have
	 * no context of their own.
	 */
	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Null until onCreate runs, so helpers reading it earlier get null.
		appContext = getApplicationContext();
	}
}
