/*
 * Part of the reader web service stand-in (see ReaderServiceStub): the sync calls.
 */
package readerservice;

public final class SyncService {
	String answer(String call, String body) {
		return "{}";
	}
}
