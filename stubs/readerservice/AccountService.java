/*
 * Part of the reader web service stand-in (see ReaderServiceStub): the account calls. Accounts, their
 * sessions, reviews and comments live in memory. Sign-in is plain (no real auth service is rebuilt), and
 * nothing is paid here: credit is 0 until a test's own giveCredit call, so buybook answers unpaid.
 * Every answer is a JSON object whose "error" is the code that the app hands to its callback.
 */
package readerservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AccountService {
	/** The answers' codes; MISSING is also what the app answers itself for a missing argument. */
	public static final int OK = 0, WRONG = 1, EXISTS = 2, MISSING = 3, UNPAID = 4, INFO_SAVED = 5, NOT_ACTIVE = 6;
	/** What one book costs, in credit. */
	static final int PRICE = 1;

	public static final class Account {
		public String email, password, name, tell;
		/** The confirmation word that the real service mails on register. */
		public String puzzle = UUID.randomUUID().toString().substring(0, 6);
		public boolean active;
		int credit;
		final List<String> purchases = new ArrayList<>();
	}

	/** Accounts by email. */
	public final Map<String, Account> users = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	/** The query of every review and comment kept, as sent. */
	public final List<Map<String, String>> reviews = new ArrayList<>();
	public final List<Map<String, String>> comments = new ArrayList<>();

	/** Only tests call this: the stand-in takes no payment. */
	public synchronized void giveCredit(String email, int amount) {
		users.get(email).credit += amount;
	}

	synchronized String answer(String path, Map<String, String> query) throws JSONException {
		JSONObject answer = new JSONObject();
		if (path.equals("/index.php") && query.containsKey("r"))
			answer.put("error", call(query.get("r").replace("soap/", ""), query, answer));
		else if (path.equals("/api/users.php") && "AddMsgCommentUser".equals(query.get("view"))) {
			boolean complete = has(query, "newsid", "review", "deviceId");
			if (complete)
				comments.add(query);
			answer.put("error", complete ? OK : MISSING);
		} else
			throw new IllegalArgumentException("no such call: " + path);
		return answer.toString();
	}

	private int call(String call, Map<String, String> q, JSONObject answer) throws JSONException {
		Account account;
		switch (call) {
		case "register":
			if (!has(q, "email", "password"))
				return MISSING;
			if (users.containsKey(q.get("email")))
				return EXISTS;
			account = new Account();
			account.email = q.get("email");
			account.password = q.get("password");
			account.name = q.getOrDefault("name", "");
			users.put(account.email, account);
			return OK;
		case "activeuser":
			account = users.get(q.get("id"));
			if (account == null || !account.puzzle.equals(q.get("puzzle")))
				return WRONG;
			account.active = true;
			return OK;
		case "isActiveUser":
			account = signIn(q.get("id"), q.get("pass"));
			return account == null ? WRONG : account.active ? OK : NOT_ACTIVE;
		case "login":
			account = signIn(q.get("username"), q.get("password"));
			if (account == null)
				return WRONG;
			String session = UUID.randomUUID().toString();
			sessions.put(session, account);
			answer.put("session", session).put("name", account.name).put("credit", account.credit)
					.put("email", account.email).put("purchase", new JSONArray(account.purchases));
			return OK;
		case "resetPass":
			account = users.get(q.get("email"));
			if (account == null)
				return WRONG;
			account.password = UUID.randomUUID().toString().substring(0, 8); // the real service mails it
			return OK;
		}
		// the other calls act for the account signed in under the session
		account = signedIn(q.get("session"));
		if (account == null)
			return WRONG;
		switch (call) {
		case "changePass":
			if (!account.password.equals(q.get("oldPass")) || !has(q, "newPass"))
				return WRONG;
			account.password = q.get("newPass");
			return OK;
		case "setuserinfo":
			if (!has(q, "name"))
				return MISSING;
			account.name = q.get("name");
			account.tell = q.get("tell");
			return INFO_SAVED;
		case "checkcredit":
			answer.put("credit", account.credit);
			return OK;
		case "buybook":
			if (!has(q, "bookId"))
				return MISSING;
			if (account.credit < PRICE)
				return UNPAID;
			account.credit -= PRICE;
			account.purchases.add(q.get("bookId"));
			answer.put("credit", account.credit);
			return OK;
		case "addreview":
			if (!has(q, "bookId", "review", "rate"))
				return MISSING;
			q.put("email", account.email);
			reviews.add(q);
			return OK;
		}
		throw new IllegalArgumentException("no such call: " + call);
	}

	/** The account signed in under this session, or null. */
	synchronized Account signedIn(String session) {
		return sessions.get(session);
	}

	private Account signIn(String email, String password) {
		Account account = users.get(email);
		return account != null && account.password.equals(password) ? account : null;
	}

	private static boolean has(Map<String, String> query, String... names) {
		for (String name : names)
			if (query.get(name) == null || query.get(name).isEmpty())
				return false;
		return true;
	}
}
