/*
 * Exercises the account client against the test account service. Each call reports an error code
 * through one shared callback, which queues the codes in order and keeps the last answer. await
 * idles until a code arrives and takes the oldest one. signIn registers and then logs in, so each
 * test that needs an account uses its own email. The tests cover registration, activation,
 * passwords, user info through its dialog, credit, reviews, failed and refused requests, and the
 * session kept across instances.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.valrovo.TestSupport;
import com.valrovo.reader.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import readerservice.AccountService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {
	private final Context context = MyApplication.appContext;
	private AccountService service;
	private UserAccount account;
	private final List<Integer> codes = new ArrayList<>();
	private final JSONObject[] answer = { null };
	private final ResponseCallback callback = (errorCode, conf) -> {
		codes.add(errorCode);
		answer[0] = conf;
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// The service's accounts give the tests direct access to stored users, reviews and
		// comments.
		service = TestSupport.service().accounts;
		account = UserAccount.getInstance(context);
	}

	private int await() throws InterruptedException {
		TestSupport.idleUntil(() -> !codes.isEmpty());
		// Removing the oldest code keeps later answers queued in the order they arrived.
		return codes.remove(0);
	}

	private void signIn(String email) throws Exception {
		account.register(email, "pass", "device", "Reader", callback);
		// Registration must answer OK, so signIn fails for an email that is already registered.
		assertEquals(AccountService.OK, await());
		account.login(email, "pass", callback);
		assertEquals(AccountService.OK, await());
		account.loadFromJson(answer[0]);
	}

	@Test
	public void registerActivateAndCheckReachTheService() throws Exception {
		account.register("new+1@example.org", "pass", "device", "New Reader", callback);
		assertEquals(AccountService.OK, await());
		assertEquals("New Reader", service.users.get("new+1@example.org").name);
		account.register("new+1@example.org", "other", "device", "Other", callback);
		// A second register for the same address answers EXISTS, and the user stays not active
		// until activateUser gets the puzzle the service stored.
		assertEquals(AccountService.EXISTS, await());
		account.checkActiveUser("new+1@example.org", "pass", callback);
		assertEquals(AccountService.NOT_ACTIVE, await());
		account.activateUser("new+1@example.org", service.users.get("new+1@example.org").puzzle, callback);
		assertEquals(AccountService.OK, await());
		account.checkActiveUser("new+1@example.org", "pass", callback);
		assertEquals(AccountService.OK, await());
	}

	@Test
	public void loginThenChangeAndResetPassword() throws Exception {
		account.login("login+1@example.org", "pass", callback);
		// Logging in before registering answers WRONG.
		assertEquals(AccountService.WRONG, await());
		signIn("login+1@example.org");
		assertTrue(account.isLoggedIn());
		account.changePassword("pass", "s&c+t #1", callback);
		assertEquals(AccountService.OK, await());
		// The new password contains characters that have a meaning in URLs and forms, and it must
		// reach the service unchanged.
		assertEquals("s&c+t #1", service.users.get("login+1@example.org").password);
		account.resetPassword("login+1@example.org", callback);
		assertEquals(AccountService.OK, await());
		// resetPassword replaces the stored password.
		assertNotEquals("s&c+t #1", service.users.get("login+1@example.org").password);
	}

	@Test
	public void missingArgumentsAnswer3AtOnce() throws Exception {
		account.register(null, "pass", "device", "Reader", callback);
		account.activateUser("a@example.org", null, callback);
		account.checkActiveUser(null, "pass", callback);
		account.login("a@example.org", null, callback);
		account.resetPassword(null, callback);
		account.changePassword(null, "new", callback);
		account.setUserInfo(null, "0912", callback);
		account.buyBook(null, callback);
		account.addReview(7, "", 4, callback);
		account.addReview(7, " ", 4, callback);
		account.addReview(-1, "Good", 4, callback);
		account.addReview(7, "Good", -1, callback);
		account.addComment(7, "", callback);
		// All thirteen calls answer 3 without any idling, so these checks answer synchronously;
		// empty or blank text and a negative id or rating count as missing.
		assertEquals(Collections.nCopies(13, 3), codes);
		assertNull(answer[0]);
	}

	@Test
	public void userInfoDialogSendsTheNameAndPhone() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		account.showUserInfoDialog(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.editText1);
		// With an empty name the send button only shows the full_name toast, and the field stays
		// enabled.
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		assertEquals(activity.getString(R.string.full_name), ShadowToast.getTextOfLatestToast());
		assertTrue(name.isEnabled());

		name.setText("Dialog Reader"); // not signed in: the service refuses
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		// While the request is in flight the name field is disabled; it is enabled again when the
		// refusal arrives, and the dialog stays open.
		assertFalse(name.isEnabled());
		TestSupport.idleUntil(name::isEnabled);
		assertEquals(activity.getString(R.string.problem_in_registerd_information), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		signIn("dialog@example.org");
		((EditText) dialog.findViewById(R.id.editText2)).setText("0912");
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		// Once signed in, sending closes the dialog, updates the local name and stores both name
		// and phone in the service.
		TestSupport.idleUntil(() -> !dialog.isShowing());
		assertEquals(activity.getString(R.string.information_was_registered_successfully),
				ShadowToast.getTextOfLatestToast());
		assertTrue(name.isEnabled());
		assertEquals("Dialog Reader", account.name);
		assertEquals("0912", service.users.get("dialog@example.org").tell);
		assertEquals("Dialog Reader", service.users.get("dialog@example.org").name);
	}

	@Test
	public void aRequestWithoutAnswerGivesFailedAndNoConf() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Requests go through a proxy on port 1, where nothing answers, so the call gives FAILED
		// and no conf; the property is restored in finally.
		System.setProperty("http.proxyPort", "1");
		try {
			account.resetPassword("a@example.org", callback);
			assertEquals(ErrorListener.FAILED, await());
			assertNull(answer[0]);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void creditIsStoredAndBuyingWithoutItIsRefused() throws Exception {
		signIn("credit@example.org");
		account.buyBook("7", callback);
		// A new account has no credit, so buying answers UNPAID.
		assertEquals(AccountService.UNPAID, await());
		service.giveCredit("credit@example.org", 3);
		account.checkCredit(callback);
		assertEquals(AccountService.OK, await());
		assertEquals(3, account.credit);
		// checkCredit stores the new credit both in the field and in last_config.xml.
		assertEquals(3, context.getSharedPreferences("last_config.xml", 0).getInt("credit", 0));
	}

	@Test
	public void reviewAndCommentReachTheService() throws Exception {
		signIn("review@example.org");
		account.addReview(7, "Good book", 4, callback);
		assertEquals(AccountService.OK, await());
		account.addComment(12, "Thanks", callback);
		assertEquals(AccountService.OK, await());
		assertEquals("Good book", service.reviews.get(service.reviews.size() - 1).get("review"));
		// The service keeps the text of a review and of a comment under the same review key.
		assertEquals("Thanks", service.comments.get(service.comments.size() - 1).get("review"));
	}

	@Test
	public void sessionIsKeptForANewInstanceUntilLogout() throws Exception {
		assertFalse(account.isLoggedIn());
		account.loadFromJson(new JSONObject(
				"{session:'s1', name:'Reader', credit:7, email:'r@example.org', purchase:['b1','b2']}"));
		account.setPurchases(new JSONArray("['b3']"));
		account.setName("Other");
		account.setCredit(9);
		// A new instance after the reset must read back the session and the setter changes;
		// setPurchases has replaced b1 and b2 with b3.
		TestSupport.resetSingletons();
		UserAccount restored = UserAccount.getInstance(context);
		assertEquals("[User] name: Other email: r@example.org Credit: 9 isLogin: true purchase :  b3",
				restored.toString());
		assertEquals("s1", restored.getSession());
		assertEquals(Arrays.asList("b3"), restored.purchases);

		restored.logout();
		assertFalse(restored.isLoggedIn());
		// The logout is kept as well, so a later instance also starts logged out.
		TestSupport.resetSingletons();
		assertFalse(UserAccount.getInstance(context).isLoggedIn());
	}
}
