/*
 * Keeps the signed-in user's session, profile, credit and purchase list, mirrored into the private
 * "last_config.xml" preferences so restoreSession can reload them. getInstance creates one shared
 * instance and restores the saved session on first use. Each server call builds a GET URL and
 * queues a Volley JsonObjectRequest through NetworkManager. Most calls reject missing input by
 * calling the callback at once with code 3 and sending nothing. Responses come back through
 * success and error listeners that share one wrapper around the callback.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.net.NetworkManager;
import com.valrovo.reader.gui.logic.DeviceIdHelper;
import com.valrovo.reader.gui.logic.JsonUtils;
import com.valrovo.reader.gui.settings.StorageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public final class UserAccount {
	/**
	 * Created lazily by getInstance, then shared for the process lifetime.
	 */
	private static UserAccount userAccount = null;

	public int credit;
	public String name;
	public String email;
	public ArrayList<String> purchases;
	/**
	 * Only the context passed on the first getInstance call is kept; later calls return the
	 * existing instance and ignore theirs.
	 */
	Context context;
	/**
	 * Created on the thread that builds the instance, which therefore needs a Looper.
	 */
	Handler handler = new Handler();
	String session;
	private boolean loggedIn = false;

	private UserAccount(Context context) {
		this.context = context;
	}

	public static synchronized UserAccount getInstance(Context context) {
		if (userAccount == null) {
			userAccount = new UserAccount(context);
			// Loads any persisted session so isLoggedIn is correct right after the first
			// getInstance.
			userAccount.restoreSession();
		}
		return userAccount;
	}

	final void setUserInfo(String name, String tell, ResponseCallback responseCallback)
			throws UnsupportedEncodingException {
		if (name == null) {
			responseCallback.onResponse(3, null);
		} else {
			// The session is inserted as is, while name and phone are UTF-8 URL-encoded; a
			// non-null empty phone still adds an empty "&tell=".
			sendRequest("http://www.reader-service.example/index.php?r=soap/setuserinfo&session=" + this.session
					+ "&name=" + URLEncoder.encode(name, "utf-8")
					+ (tell != null ? "&tell=" + URLEncoder.encode(tell, "utf-8") : ""), responseCallback);
		}
	}

	final void sendRequest(String url, ResponseCallback responseCallback) {
		// A null callback means no request is sent at all.
		if (responseCallback != null) {
			// The same wrapper goes to both listeners, so the callback is reached on success and
			// on network error alike.
			SuccessListenerWrapper callbackWrapper = new SuccessListenerWrapper(this, responseCallback);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new SuccessListener(this, callbackWrapper),
					new ErrorListener(this, callbackWrapper));
			NetworkManager.getInstance(context).getRequestQueue().add(jsonObjectRequest);
		}
	}

	public final String getSession() {
		return this.session;
	}

	public final void setCredit(int newCredit) {
		this.credit = newCredit;
		// commit writes synchronously on the calling thread.
		this.context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().putInt("credit", newCredit)
				.commit();
	}

	public final void addReview(long bookId, String review, int rate, ResponseCallback resp)
			throws UnsupportedEncodingException {
		if (resp != null) {
			// Rejects null, "", a single space, bookId -1 and negative rates with code 3; other
			// blank strings such as two spaces pass.
			if (review == null || review.equals("") || review.equals(" ") || bookId == -1L || rate < 0) {
				resp.onResponse(3, null);
				return;
			}
			sendRequest(
					"http://www.reader-service.example/index.php?r=soap/addreview&session=" + this.session + "&bookId=" + bookId
							+ "&review=" + URLEncoder.encode(review, "utf-8")
							+ "&rate=" + rate,
					resp);
		}
	}

	public final void addComment(long newsId, String comment, ResponseCallback responseCallback)
			throws UnsupportedEncodingException {
		String deviceId = DeviceIdHelper.getDeviceId(this.context);
		// Unlike addReview, responseCallback is not checked for null and must be non-null here.
		if (comment == null || TextUtils.isEmpty(comment)) {
			responseCallback.onResponse(3, null);
			return;
		}
		sendRequest("http://www.reader-service.example/api/users.php?option=Msg&view=AddMsgCommentUser&user=guest_reader"
				+ "&libraryid=" + StorageHelper.getLibraryId()
				+ "&newsid=" + newsId
				+ "&review=" + URLEncoder.encode(comment, "utf-8")
				+ "&deviceId=" + URLEncoder.encode(deviceId, "utf-8"), responseCallback);
	}

	public final void showUserInfoDialog(Activity activity) {
		AlertDialog.Builder build = new AlertDialog.Builder(activity);		
		View dialogView = View.inflate(activity, R.layout.dialog_userinfo, null);
		dialogView.findViewById(R.id.textView1);
		dialogView.findViewById(R.id.textView2);
		final EditText name = dialogView.findViewById(R.id.editText1);
		final EditText phone = dialogView.findViewById(R.id.editText2);
		Button saveButton = dialogView.findViewById(R.id.reader_font_size_plus);
		ProgressBar progressBar = dialogView.findViewById(R.id.progressBar1);
		saveButton.setText(activity.getString(R.string.information));
		build.setView(dialogView);
		final AlertDialog dlg = build.create();
		// The animation is set before show so it applies when the dialog first appears.
		dlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dlg.show();
		// Read after show(), once the dialog has placed the view in its own layout, to clear that
		// container's padding.
		ViewGroup parent = (ViewGroup) dialogView.getParent();
		parent.setPadding(0, 0, 0, 0);
		// The listener gets the fields, progress bar and dialog so the response handler can reset
		// them and close the dialog.
		saveButton.setOnClickListener(new UserInfoClickListener(this, name, activity, progressBar, phone, dlg));
	}

	public final void checkCredit(ResponseCallback responseCallback) {
		if (responseCallback != null) {
			// CreditResponseHandler receives the reply before the caller's callback does.
			sendRequest("http://www.reader-service.example/index.php?r=soap/checkcredit&session=" + this.session,
					new CreditResponseHandler(this, responseCallback));
		}
	}

	public final void setName(String newName) {
		this.name = newName;
		this.context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().putString("name", newName)
				.commit();
	}

	public final void buyBook(String bookId, ResponseCallback responseCallback) {
		if (bookId == null) {
			responseCallback.onResponse(3, null);
			return;
		}
		// bookId is inserted without URL encoding.
		sendRequest(
				"http://www.reader-service.example/index.php?r=soap/buybook&session=" + this.session + "&bookId=" + bookId,
				responseCallback);
	}

	public final void login(String username, String password, ResponseCallback responseCallback) {
		if (username == null || password == null) {
			responseCallback.onResponse(3, null);
			return;
		}
		// The one-argument URLEncoder.encode uses the platform default charset, not the explicit
		// UTF-8 of the other methods.
		sendRequest("http://www.reader-service.example/index.php?r=soap/login&username=" + URLEncoder.encode(username)
				+ "&password=" + URLEncoder.encode(password),
				responseCallback);
	}

	/**
	 * deviceId and name are not null-checked, but URLEncoder.encode throws NullPointerException on
	 * null, so both must be non-null.
	 */
	public final void register(String email, String password, String deviceId, String name, ResponseCallback responseCallback)
			throws UnsupportedEncodingException {
		if (email == null || password == null) {
			responseCallback.onResponse(3, null);
			return;
		}
		sendRequest("http://www.reader-service.example/index.php?r=soap/register"
				+ "&email=" + URLEncoder.encode(email, "utf-8")
				+ "&password=" + URLEncoder.encode(password, "utf-8")
				+ "&deviceId=" + URLEncoder.encode(deviceId, "utf-8")
				+ "&name=" + URLEncoder.encode(name, "utf-8"), responseCallback);
	}


	public final void setPurchases(JSONArray jsonArray) {
		// Elements that throw JSONException are skipped with a stack trace; the list is then
		// serialized and saved under "purchase".
		this.purchases = new ArrayList(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				this.purchases.add((String) jsonArray.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences sharedPreferences = this.context.getSharedPreferences("last_config.xml",
				Context.MODE_PRIVATE);
		try {
			sharedPreferences.edit().putString("purchase", JsonUtils.serialize(this.purchases)).commit();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	public final void loadFromJson(JSONObject json) throws JSONException {
		SharedPreferences sharedPreferences = this.context.getSharedPreferences("last_config.xml",
				Context.MODE_PRIVATE);
		// loggedIn is set before parsing; if a key is missing, the JSONException propagates after
		// earlier fields have changed and before anything is saved.
		this.loggedIn = true;
		this.session = json.getString("session");
		this.name = json.getString("name");
		this.credit = json.getInt("credit");
		this.email = json.getString("email");
		// Stays empty, and is saved that way, if serialization throws IOException.
		String purchasesJson = "";
		try {
			JSONArray jsonArray = json.getJSONArray("purchase");
			this.purchases = new ArrayList(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				this.purchases.add((String) jsonArray.get(i));
			}
			purchasesJson = JsonUtils.serialize(this.purchases);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// All five values are written in one commit.
		sharedPreferences.edit().putString("session", this.session).putString("name", this.name)
				.putInt("credit", this.credit).putString("purchase", purchasesJson).putString("email", this.email).commit();
	}

	public final void markLoggedIn() {
		this.loggedIn = true;
	}

	public final boolean isLoggedIn() {
		return this.loggedIn;
	}

	public final void resetPassword(String email, ResponseCallback responseCallback) {
		if (email == null) {
			responseCallback.onResponse(3, null);
			return;
		}
		sendRequest("http://www.reader-service.example/index.php?r=soap/resetPass&email=" + URLEncoder.encode(email), responseCallback);
	}

	public final void activateUser(String email, String confirmationWord, ResponseCallback responseCallback) {
		if (email == null || confirmationWord == null) {
			responseCallback.onResponse(3, null);
		} else {
			sendRequest(
					"http://www.reader-service.example/index.php?r=soap/activeuser&id=" + URLEncoder.encode(email)
								+ "&puzzle=" + URLEncoder.encode(confirmationWord),
					responseCallback);
		}
	}

	public final void checkActiveUser(String email, String password, ResponseCallback responseCallback) {
		if (email == null || password == null) {
			responseCallback.onResponse(3, null);
		} else {
			sendRequest("http://www.reader-service.example/index.php?r=soap/isActiveUser&id=" + URLEncoder.encode(email)
						+ "&pass=" + URLEncoder.encode(password),
					responseCallback);
		}
	}

	@Override
	public final String toString() {
		String s = "[User] name: " + this.name + " email: " + this.email + " Credit: " + this.credit + " isLogin: "
				+ this.loggedIn + " purchase : ";
		if (this.purchases != null) {
			for (String purchase : this.purchases) {
				s = s + " " + String.valueOf(purchase);
			}
		}
		return s;
	}


	/**
	 * Returns true at once when session and email are both in memory. Otherwise it reloads from
	 * preferences if a "session" key exists and returns true only when session and email are both
	 * non-null after loading.
	 */
	public final boolean restoreSession() {
		if (this.session == null||this.email==null) {
			SharedPreferences sharedPreferences = this.context.getSharedPreferences("last_config.xml",
					Context.MODE_PRIVATE);
			if (sharedPreferences.contains("session")) {
				this.session = sharedPreferences.getString("session", null);
				this.name = sharedPreferences.getString("name", null);
				this.credit = sharedPreferences.getInt("credit", 0);
				this.email = sharedPreferences.getString("email", null);
				try {
					// On IOException the existing purchases list is kept.
					this.purchases = JsonUtils.deserialize(sharedPreferences.getString("purchase", ""));
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (this.session != null && this.email != null) {
					this.loggedIn = true;
					return true;
				}
			}
			return false;
		}
		this.loggedIn = true;
		return true;
	}

	public final void logout() {
		// The "purchase" key and the purchases field are left as they are; only session, name,
		// email and credit are cleared.
		this.context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().remove("session")
				.remove("name").remove("email").remove("credit").commit();
		this.name = null;
		this.session = null;
		this.email = null;
		this.credit = 0;
		this.loggedIn = false;
	}

	public final void changePassword(String oldPassword, String newPassword, ResponseCallback resp) {
		// With a null callback nothing happens; null passwords give code 3.
		if (resp != null) {

			if (oldPassword == null || newPassword == null) {
				resp.onResponse(3, null);
			} else {
				sendRequest(
						"http://www.reader-service.example/index.php?r=soap/changePass&session=" + this.session + "&oldPass="
								+ URLEncoder.encode(oldPassword) + "&newPass=" + URLEncoder.encode(newPassword),
						resp);
			}
		}
	}
}
