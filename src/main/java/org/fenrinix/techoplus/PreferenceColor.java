/*
 * Lets the user pick a color index for the current record with a seek bar, previewing it on a
 * sample text view. The constructor reads the record number from the "CURRENT" preferences file
 * and loads that record from TechoLiteDatabase. Building the dialog seeds the slider and the
 * preview from the record's attr3. Each slider move writes the new index straight into the
 * in-memory record. Confirming stores the index as DEFAULTCOLOR and writes the whole record back,
 * while cancelling reloads the record to drop the edits.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressLint("Recycle")
public class PreferenceColor extends DialogPreference {

	Context ctx;
	private SeekBar pref_color_dialog_sb;
	private int defaultcolor;
	private TextView pref_color_dialog_tv;
	/**
	 * Record number read once at construction; cancelling rereads the record by this same number.
	 */
	private int currentnumber;
	private TechoLiteDatabase tldb;
	int tvbgcolor;
	int tvfontcolor;
	/**
	 * Edited in place by the slider; attr3 holds the color index as a decimal string.
	 */
	private TechoLiteRecord tlr;
	/**
	 * Parallel to bgcolors: one slider position picks the entry at the same index in both arrays.
	 */
	private TypedArray fontcolors;
	private TypedArray bgcolors;

	public PreferenceColor(Context context, AttributeSet attrs) {
		super(context, attrs);

		ctx = context;
		tldb = new TechoLiteDatabase(ctx);
		SharedPreferences pref = ctx.getSharedPreferences("CURRENT", 0);
		currentnumber = pref.getInt("CURRENTNUMBER", 0);
		tlr = tldb.readRecord(currentnumber, 0);
		fontcolors = ctx.getResources().obtainTypedArray(R.array.font_color_values);
		bgcolors = ctx.getResources().obtainTypedArray(R.array.bg_color_values);
	}

	@Override
	protected void onBindView(View view) {
		SharedPreferences pref = getSharedPreferences();

		updateInputValue();

		super.onBindView(view);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.preference_color_dialog, null);

		pref_color_dialog_tv = (TextView) view.findViewById(R.id.pref_color_dialog_tv1);
		pref_color_dialog_sb = (SeekBar) view.findViewById(R.id.pref_color_dialog_sb1);
		
		// attr3 must parse as an int or this throws NumberFormatException; for "5", both arrays
		// are read at index 5, and getColor yields 0 if that entry is not a color.
		tvbgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		tvfontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		// The listener is attached only after this and setMax, so seeding the slider does not
		// write back into the record.
		pref_color_dialog_sb.setProgress(Integer.parseInt(tlr.attr3));
		defaultcolor = Integer.parseInt(tlr.attr3);
		
		pref_color_dialog_tv.setText(ctx.getResources().getString(R.string.app_name));
		pref_color_dialog_tv.setBackgroundColor(tvbgcolor);
		pref_color_dialog_tv.setTextColor(tvfontcolor);
		// Slider positions run 0 to 26, and each one indexes both color arrays.
		pref_color_dialog_sb.setMax(26);
		pref_color_dialog_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The record is changed at once, before any confirmation, which is why a cancelled
				// dialog must reload it.
				defaultcolor = progress;
				tlr.attr3 = Integer.toString(progress);
				tvbgcolor = bgcolors.getColor(progress, 0);
				tvfontcolor = fontcolors.getColor(progress, 0);
				pref_color_dialog_tv.setBackgroundColor(tvbgcolor);
				pref_color_dialog_tv.setTextColor(tvfontcolor);
			}
		});

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			SharedPreferences pref = getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();

			editor.putInt("DEFAULTCOLOR", this.defaultcolor);
			editor.commit();

			// Writes every field of the record back, with the changed attr3 and an empty update
			// date.
			tlr.updatedate = "";
			tldb.updateRecordForTechoLite(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex,
					tlr.coordinatey, tlr.content1, tlr.content2, tlr.attr1, tlr.attr2, tlr.attr3,
					tlr.attr4, tlr.attr5, tlr.attr6, tlr.updatedate);

			updateInputValue();
		} else {
			// Discards the attr3 changes made while dragging the slider.
			tlr = tldb.readRecord(currentnumber, 0);
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Closes the database opened in the constructor.
		tldb.closeDB();
	}

	private void updateInputValue() {
	}
}
