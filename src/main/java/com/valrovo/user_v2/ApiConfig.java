package com.valrovo.user_v2;

/**
 * Where the reader service's API answers.
 */
public final class ApiConfig {
	/**
	 * Plain http, so the JVM's http.proxyHost setting applies to it. TestSupport relies on that.
	 */
	public static final String BASE_URL = "http://www.reader-service.example";
}
