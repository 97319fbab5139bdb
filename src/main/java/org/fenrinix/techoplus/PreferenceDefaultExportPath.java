/*
 * Edits the export directory, kept under DEFAULTEXPORTPATH as a path relative to external storage.
 * The constructor loads the saved value twice: originPath keeps the last committed value and
 * defaultpath is the working copy. The dialog shows the full resulting path, an edit field and a
 * reset button. On confirm, the typed path gets a trailing slash and its directory is created if
 * absent. The value is committed only when that directory then exists; otherwise the working copy
 * falls back to originPath and a toast reports why.
 */
package org.fenrinix.techoplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PreferenceDefaultExportPath extends DialogPreference {

	Context ctx;
	private TextView pref_defaultexportpath_dialog_tv;
	int tvbgcolor;
	int tvfontcolor;

	/**
	 * Last successfully committed path, used to restore defaultpath when saving fails.
	 */
	private String originPath;
	/**
	 * Working path shown in the dialog and replaced by the edit field's text on confirm.
	 */
	private String defaultpath;
	private EditText pref_defaultexportpath_dialog_et;
	private Button pref_defaultexportpath_button_default;

	public PreferenceDefaultExportPath(Context context, AttributeSet attrs) {
		super(context, attrs);

		ctx = context;

		SharedPreferences pref = ctx.getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		originPath = pref.getString("DEFAULTEXPORTPATH", "");
		defaultpath = pref.getString("DEFAULTEXPORTPATH", "");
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
				R.layout.preference_exportpath_dialog, null);

		pref_defaultexportpath_dialog_tv = (TextView) view
				.findViewById(R.id.textViewPrefExportPath);
		pref_defaultexportpath_dialog_et = (EditText) view
				.findViewById(R.id.editTextPrefExportPath);
		pref_defaultexportpath_button_default = (Button) view
				.findViewById(R.id.buttonPrefExportPathDefault);
		pref_defaultexportpath_button_default
				.setOnClickListener(new View.OnClickListener() {
					// Clears the field and the working path; nothing is stored unless the dialog
					// is then confirmed.
					@Override
					public void onClick(View view) {
						pref_defaultexportpath_dialog_et.setText("");
						defaultpath = "";
					}
				});

		// For storage root "/storage/emulated/0" and path "docs/", the text ends with
		// "/storage/emulated/0/docs/".
		pref_defaultexportpath_dialog_tv.setText(ctx.getResources().getString(
				R.string.pref_info_defaultexportpathinstruction)
				+ "\n"
				+ Environment.getExternalStorageDirectory().getPath()
				+ "/"
				+ this.defaultpath);
		pref_defaultexportpath_dialog_et.setText(defaultpath);

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			this.defaultpath = pref_defaultexportpath_dialog_et.getText()
					.toString();

			// Appends a slash when missing: "exports" becomes "exports/", "exports/" stays as is,
			// and paths of one character or fewer are left unchanged.
			if (defaultpath != null && defaultpath.length() > 1 && !defaultpath.substring(defaultpath.length() - 1).equals("/")){
				this.defaultpath = this.defaultpath+"/";
			}
			try {
				String dstr = "";
				dstr = Environment.getExternalStorageDirectory().getPath() + "/"
						+ this.defaultpath;
				File savepath = new File(dstr);

				// mkdirs also creates missing parent directories; its return value is not used
				// because the exists check below decides the outcome.
				if (!savepath.exists()) {
					savepath.mkdirs();
				}

				// Only a directory that exists after the creation attempt is saved.
				if (savepath.exists()) {
					SharedPreferences pref = getSharedPreferences();
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("DEFAULTEXPORTPATH", this.defaultpath);
					editor.commit();
					// Moves the fallback forward so a later failed save reverts to this path.
					originPath = this.defaultpath;
					Toast.makeText(
							ctx,
							ctx.getResources().getString(
									R.string.pref_info_defaultexportpathdone)
									+ this.defaultpath, Toast.LENGTH_LONG)
							.show();
					updateInputValue();
				} else {
					this.defaultpath = originPath;
					Toast.makeText(
							ctx,
							ctx.getResources().getString(
									R.string.pref_info_defaultexportpathabort),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				this.defaultpath = originPath;
				Toast.makeText(ctx,
						ctx.getResources().getString(R.string.sdcarderror),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}

	private void updateInputValue() {
	}
}
