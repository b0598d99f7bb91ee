package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;

import java.io.UnsupportedEncodingException;

final class UserInfoClickListener implements View.OnClickListener {
	final UserAccount owner;
	final EditText nameField;
	final Activity activity;
	final ProgressBar progressBar;
	final EditText passwordField;
	final AlertDialog dialog;

	UserInfoClickListener(UserAccount owner, EditText nameField, Activity activity, ProgressBar progressBar,
			EditText passwordField, AlertDialog dialog) {
		this.owner = owner;
		this.nameField = nameField;
		this.activity = activity;
		this.progressBar = progressBar;
		this.passwordField = passwordField;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		String name = this.nameField.getText().toString();
		if (name.equals("")) {
			Toast.makeText(this.activity, R.string.full_name, Toast.LENGTH_LONG).show();
			return;
		}
		this.progressBar.setVisibility(View.VISIBLE);
		this.nameField.setEnabled(false);
		this.passwordField.setEnabled(false);
		String tell = this.passwordField.getText().toString();
		try {
			this.owner.setUserInfo(name, tell, new RegisterResponseHandler(this, name));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
