/*
 * Part of the reader web service stand-in (see ReaderServiceStub): the account calls.
 */
package readerservice;

import java.util.Map;

public final class AccountService {
	String answer(String path, Map<String, String> query) {
		return "{}";
	}
}
