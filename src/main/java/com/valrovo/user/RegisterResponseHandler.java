/*
 * Receives the server reply to the user-info dialog's save request. It always re-enables both
 * fields and hides the progress bar. Code 5 shows a success toast, saves the name through
 * UserAccount.setName and closes the dialog; any other code only shows an error toast.
 */
package com.valrovo.user;

import android.view.View;
import android.widget.Toast;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;

import org.json.JSONObject;

final class RegisterResponseHandler implements ResponseCallback {
	final UserInfoClickListener parent;
	final String fullName;

	RegisterResponseHandler(UserInfoClickListener parent, String name) {
		this.parent = parent;
		this.fullName = name;
	}

	@Override
	public final void onResponse(int errorCode, JSONObject conf) {
		this.parent.nameField.setEnabled(true);
		this.parent.phoneField.setEnabled(true);
		this.parent.progressBar.setVisibility(View.INVISIBLE);
		// Only 5 counts as success; 3, which setUserInfo sends for a null name, ends in the error
		// toast.
		if (errorCode == 5) {
			Toast.makeText(this.parent.activity, R.string.information_was_registered_successfully,
					Toast.LENGTH_LONG).show();
			this.parent.owner.setName(this.fullName);
			this.parent.dialog.cancel();
			return;
		}
		Toast.makeText(this.parent.activity, R.string.problem_in_registerd_information, Toast.LENGTH_LONG).show();
	}
}
