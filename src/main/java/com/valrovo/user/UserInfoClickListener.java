package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;

import java.io.UnsupportedEncodingException;

/**
 * Handles the save button of the user-info dialog. A blank name only shows a toast. Otherwise it
 * shows progress, disables both fields and sends the name and phone through
 * UserAccount.setUserInfo. RegisterResponseHandler reads the fields kept here to restore the
 * dialog when the reply arrives.
 */
final class UserInfoClickListener implements View.OnClickListener {
	final UserAccount owner;
	final EditText nameField;
	final Activity activity;
	final ProgressBar progressBar;
	final EditText phoneField;
	final AlertDialog dialog;

	UserInfoClickListener(UserAccount owner, EditText nameField, Activity activity, ProgressBar progressBar,
			EditText phoneField, AlertDialog dialog) {
		this.owner = owner;
		this.nameField = nameField;
		this.activity = activity;
		this.progressBar = progressBar;
		this.phoneField = phoneField;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		String name = this.nameField.getText().toString();
		// Only the exact empty string is rejected; a name of spaces is sent.
		if (name.equals("")) {
			Toast.makeText(this.activity, R.string.full_name, Toast.LENGTH_LONG).show();
			return;
		}
		this.progressBar.setVisibility(View.VISIBLE);
		this.nameField.setEnabled(false);
		this.phoneField.setEnabled(false);
		String phone = this.phoneField.getText().toString();
		try {
			// The phone is never null here, so an empty phone is still sent as an empty value.
			this.owner.setUserInfo(name, phone, new RegisterResponseHandler(this, name));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
