/*
 * Sets, changes or clears the app password, held in ISPASSWORDREQUIRED and PASSWORD. The
 * constructor loads both values from the app's preferences file into working fields. Two buttons
 * inside the dialog change only those fields, and each first checks the old-password box against
 * the current working password. Confirming the dialog commits both fields. Cancelling reloads them
 * from preferences and shows an undo toast, so nothing done with the buttons persists unless the
 * dialog is confirmed.
 */
package org.fenrinix.techoplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PreferencePassword extends DialogPreference {

	Context ctx;
	private int defaultcolor;

	private EditText pref_et_origin_pw;
	private EditText pref_et_new_pw;
	private EditText pref_et_new_pw2;

	/**
	 * Working flag changed by the buttons; written to preferences only on a confirmed close.
	 */
	private boolean isPasswordRequired;
	/**
	 * Working password compared against the old-password box and replaced by the enable button.
	 */
	private String password;

	private TextView pref_tv_origin_pw;
	private TextView pref_tv_new_pw;
	private TextView pref_tv_new_pw2;
	private Button pref_password_button_ok;
	private Button pref_password_button_cancel;


	public PreferencePassword(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;

		SharedPreferences pref = ctx.getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		isPasswordRequired = pref.getBoolean("ISPASSWORDREQUIRED", false);
		password = pref.getString("PASSWORD", "");
	}

	@Override
	protected void onBindView(View view) {
		SharedPreferences pref = getSharedPreferences();
		updateInputValue();

		super.onBindView(view);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(
				R.layout.preference_password_dialog, null);

		pref_et_origin_pw = (EditText)view.findViewById(R.id.editTextPrefPasswordOldPassword);
		pref_et_new_pw = (EditText)view.findViewById(R.id.editTextPrefPasswordNewPassword);
		pref_et_new_pw2 = (EditText)view.findViewById(R.id.editTextPrefPasswordNewPasswordRepeat);
		
		pref_password_button_ok = (Button) view.findViewById(R.id.buttonPrefPasswordEnablePassword);
		pref_password_button_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Setting a new password needs the old box to equal the current password and the
				// new box to be non-empty. This same path also changes an existing password.
				if (pref_et_origin_pw.getText().toString().equals(password) && !pref_et_new_pw.getText().toString().equals("")){
					// For new "abc" and repeat "abd" the mismatch toast is shown and neither field
					// changes.
					if (pref_et_new_pw.getText().toString().equals(pref_et_new_pw2.getText().toString())){
						password = pref_et_new_pw.getText().toString();
						// Turns the requirement on even when it was already on, so a password
						// change keeps protection enabled.
						isPasswordRequired = true;
						Toast.makeText(ctx, ctx.getResources().getString(R.string.password_enabled), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ctx, ctx.getResources().getString(R.string.password_not_match), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ctx, ctx.getResources().getString(R.string.password_wrong), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		pref_password_button_cancel = (Button) view.findViewById(R.id.buttonPrefPasswordDisablePassword);
		pref_password_button_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				// Disabling needs only the old password to match; the three boxes are then cleared
				// so no typed text remains.
				if (pref_et_origin_pw.getText().toString().equals(password)){
					isPasswordRequired = false;
					password = "";
					pref_et_origin_pw.setText("");
					pref_et_new_pw.setText("");
					pref_et_new_pw2.setText("");
					Toast.makeText(ctx, ctx.getResources().getString(R.string.password_disabled), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ctx, ctx.getResources().getString(R.string.password_wrong), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Restores both working fields from stored preferences, discarding any button actions
		// taken in this dialog.
		if (!positiveResult){
			isPasswordRequired = getSharedPreferences().getBoolean("ISPASSWORDREQUIRED", false);
			password = getSharedPreferences().getString("PASSWORD", "");
			Toast.makeText(ctx, ctx.getResources().getString(R.string.password_undo), Toast.LENGTH_LONG).show();
		} else {
			SharedPreferences pref = getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			// Both values are written in one editor and committed synchronously, so they are saved
			// together.
			editor.putBoolean("ISPASSWORDREQUIRED", this.isPasswordRequired);
			editor.putString("PASSWORD", this.password);
			editor.commit();
			updateInputValue();
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}

	private void updateInputValue() {
	}
}
