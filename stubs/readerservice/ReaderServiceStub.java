/*
 * Stand-in for the reader web service (www.reader-service.example), which can't be had here: one
 * small HTTP server on 127.0.0.1 that answers the account calls (AccountService) and the sync
 * calls (SyncService). The app reaches it through the JVM's http.proxyHost / http.proxyPort, so
 * each request line carries the full address of the real service.
 * Run alone: java -cp <classpath> readerservice.ReaderServiceStub [port]
 */
package readerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ReaderServiceStub {
	public final AccountService accounts = new AccountService();
	public final SyncService sync = new SyncService(accounts);
	private HttpServer server;

	/** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			Map<String, String> query = parseQuery(uri.getRawQuery());
			String body = readAll(exchange.getRequestBody());
			answer = path.startsWith("/api/sync/") ? sync.answer(path.substring("/api/sync/".length()), body)
					: accounts.answer(path, query);
		} catch (Exception e) {
			status = 500;
			answer = "{\"error\":\"" + e + "\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return query;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = new ReaderServiceStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("reader service stand-in on 127.0.0.1:" + port
				+ " (start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}
}
