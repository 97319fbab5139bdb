/*
 * Receives plain text shared from other apps and lets the user add it to an existing note, replace
 * a note's text with it, or save it as a new note, then opens TechoLite. onCreate runs a one-time
 * data migration, may start the Dropbox sync service and, when auto-sync applies, syncs on a
 * worker thread that posts to a handler to reload the view. onResume loads the saved position from
 * the "CURRENT" preferences into fields and wires the seek bar, which previews the record at each
 * position. onPause writes the position and display settings back, so the position fields and
 * those preferences mirror each other across visits.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@SuppressLint("SdCardPath")
public class TechoLiteIntentReceiver extends Activity implements View.OnClickListener {
	/**
	 * Replace is handled by its own listener; add and create-new go through this activity's
	 * onClick; ircok and irccancel belong to the replace confirmation dialog.
	 */
	private Button addbutton, replacebutton, createbutton, ircok, irccancel;
	private EditText iret;
	private SeekBar irsb;
	private CheckBox ircb;
	/**
	 * When true, replace writes at once with no confirmation dialog; it is saved in onPause and
	 * read again in onResume.
	 */
	private boolean dontshowagain;
	private TextView irtv;
	/**
	 * Current record position; loaded from "CURRENT" in onResume and refresh, and written back in
	 * onPause from the record at currentnumber.
	 */
	private int currentnotebooknumber, currentnumber, currentline, currentcolumn,
			currentpagenumber, fontsize;
	private boolean isshortcuton, isdisplaypreviewinshortcut;

	private TechoLiteDatabase tldb;
	int tvbgcolor, tvfontcolor;
	private TypedArray fontcolors, bgcolors;
	private int techolitesum, defaultcolor;
	/**
	 * updatedatestr is the date taken in onResume (or update) and stamped on every record this
	 * screen writes.
	 */
	String type, action, updatedatestr;
	private LayoutInflater inflater;
	private View layout;
	private AlertDialog.Builder adb;
	private AlertDialog ad;
	private TechoLiteRecord tlr;
	/**
	 * Read from preferences in onCreate; together they decide whether the sync service is started
	 * and whether an auto-sync runs.
	 */
	private boolean israndomcolor, isOneDirectionSync, isSyncDone,
			isDropboxSyncOn, isAutoSyncDropbox;
	Intent intent;
	ProgressDialog dropboxSyncProgressDialog;
	ConnectivityManager conMgr;
	private DbxAccountManager mDbxAcctMgr;
	private DbxFileSystem dbxFs;
	/**
	 * Set only when an auto-sync starts; onDestroy joins it when it is not null.
	 */
	private Thread syncThread;

	@SuppressLint("Recycle")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.techoliteintentreceiver);
		tldb = new TechoLiteDatabase(getApplicationContext());
		// This marker file exists once update has finished, so the migration runs only on the
		// first launch without it.
		File update = new File(
				"/data/data/org.fenrinix.techoplus/updated.dat");
		if (!update.exists()) {
			update();
		}
		// Both arrays are indexed by a record's attr3 parsed as an int, so a record's stored color
		// index selects its background and font color together.
		fontcolors = getResources().obtainTypedArray(R.array.font_color_values);
		bgcolors = getResources().obtainTypedArray(R.array.bg_color_values);
		SharedPreferences pref = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		israndomcolor = pref.getBoolean("ISRANDOMCOLOR", false);
		defaultcolor = pref.getInt("DEFAULTCOLOR", 0);
		isAutoSyncDropbox = pref.getBoolean("ISAUTOSYNCDROPBOX", false);
		isOneDirectionSync = pref.getBoolean("ISONEDIRECTIONSYNC", false);

		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", 0);
		isSyncDone = currenttecholiteinfo.getBoolean("ISSYNCDONE", false);
		Log.d("TECHOPLUS_DROPBOX", "get isSyncDone: " + isSyncDone);
		isDropboxSyncOn = currenttecholiteinfo.getBoolean("ISDROPBOXSYNCON",
				false);

		// start TechopPlus SyncDropbox Service
		if (isOneDirectionSync == false && isDropboxSyncOn == true) {
			if (!isTechoPlusSyncDropboxServiceRunning()) {
				startService(new Intent(this, TechoPlusSyncDropboxService.class));
			}
		}

		// auto sync dropbox
		// only works when isOneDirectionSync == false &&
		// isDropboxSyncOn==true && isAutoSyncDropbox==true
		if (isOneDirectionSync == false && isDropboxSyncOn == true
				&& isAutoSyncDropbox == true) {
			// check network connection avaliable
			conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo can return null when no network is up, so null counts as
			// offline, just like a network that is neither connected nor connecting.
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			boolean isNetworkAvaliable = false;
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				isNetworkAvaliable = true;
			}
			if (isNetworkAvaliable) {
				mDbxAcctMgr = DbxAccountManager.getInstance(
						getApplicationContext(),
						"YOUR_DROPBOX_APP_KEY",
						"YOUR_DROPBOX_APP_SECRET");
				// With no linked account no sync runs and nothing is shown; only a missing network
				// gives the error toast.
				if (mDbxAcctMgr.hasLinkedAccount()) {
					try {
						dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
								.getLinkedAccount());
						dropboxSyncProgressDialog = new ProgressDialog(this);
						dropboxSyncProgressDialog
								.setTitle(getResources()
										.getString(
												R.string.dropboxsyncprogressdialogtitle));
						dropboxSyncProgressDialog.setMessage(getResources()
								.getString(
										R.string.dropboxsyncprogressdialogmessage));
						dropboxSyncProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dropboxSyncProgressDialog.setCancelable(false);
						dropboxSyncProgressDialog.show();

						// The worker does the blocking Dropbox calls off the UI thread while the
						// non-cancelable spinner is shown.
						syncThread = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									SharedPreferences currenttecholiteinfo = TechoLiteIntentReceiver.this
											.getSharedPreferences("CURRENT", 0);
									SharedPreferences.Editor editor = currenttecholiteinfo
											.edit();
									// ISSYNCDONE false marks a sync in progress for anyone reading
									// the "CURRENT" preferences until the worker sets it back to
									// true.
									editor.putBoolean("ISSYNCDONE", false);
									Log.d("TECHOPLUS_DROPBOX",
											"set isSyncDone to false");
									editor.commit();
									if (dbxFs != null) {

										// A full wait happens only when the file system has not
										// completed a sync yet; otherwise the worker goes straight
										// to the conversion.
										if (dbxFs.hasSynced() == false) {
											dbxFs.syncNowAndWait();
										}

										// Turns the synced files into database records, which can
										// change the record count checked next.
										tldb.convertLocalFilesToDBRecords(dbxFs);
										// Syncing can shrink the notebook, leaving the saved index
										// past the end. In that case the position falls back to
										// record 0 and that record's coordinates are saved in its
										// place. The saved index is read here, since onResume may
										// not have loaded it yet.
										if (currenttecholiteinfo.getInt("CURRENTNUMBER", 0) > tldb
												.getTechoLiteCount(currenttecholiteinfo.getInt("CURRENTNOTEBOOKNUMBER", 0))) {
											currentnumber = 0;

											TechoLiteRecord tlrdt = tldb
													.readRecord(currentnumber,
															0);
											editor = TechoLiteIntentReceiver.this
													.getSharedPreferences(
															"CURRENT", 0)
													.edit();

											editor.putInt(
													"CURRENTNOTEBOOKNUMBER",
													tlrdt.notebooknumber);
											editor.putInt("CURRENTPAGENUMBER",
													tlrdt.pagenumber);
											editor.putInt("CURRENTLINE",
													tlrdt.coordinatex);
											editor.putInt("CURRENTCOLUMN",
													tlrdt.coordinatey);
											editor.putInt("CURRENTNUMBER",
													currentnumber);
											editor.putBoolean("ISSYNCDONE", true);
											Log.d("TECHOPLUS_DROPBOX",
													"set isSyncDone to true");
											editor.commit();
										}
									}
									// ISSYNCDONE is set to true here even when the clamp branch
									// already did so, and even when dbxFs was null.
									editor = TechoLiteIntentReceiver.this
											.getSharedPreferences("CURRENT", 0)
											.edit();
									editor.putBoolean("ISSYNCDONE", true);
									Log.d("TECHOPLUS_DROPBOX",
											"set isSyncDone to true");
									editor.commit();
								} catch (Exception e) {
									e.printStackTrace();
									// a toast can only be shown from the UI thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													TechoLiteIntentReceiver.this,
													getResources().getString(
															R.string.err_nodataconnection),
													Toast.LENGTH_LONG).show();
										}
									});
								}
								// The handler was created with the activity on the main thread, so
								// the message makes refresh run on the UI thread after the sync.
								dropboxSyncProgressDialog.dismiss();
								handler.sendEmptyMessage(0);
							}
						});
						syncThread.start();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				// Auto-sync is on but there is no network, so the user is told once and the screen
				// uses the local data.
				Toast.makeText(TechoLiteIntentReceiver.this,
						getResources().getString(R.string.err_nodataconnection),
						Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Taken once per resume, so all writes made from this screen share one date.
		updatedatestr = Util.getCurrentDate();
		intent = getIntent();
		action = intent.getAction();
		type = intent.getType();
		SharedPreferences pref = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		isshortcuton = pref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = pref.getBoolean("ISDISPPREVIEW", false);
		// FONTSIZE is stored as a string, matching the string onPause writes, and is parsed here
		// with "20" as the default.
		fontsize = Integer
				.parseInt(pref.getString("FONTSIZE", "20"));
		dontshowagain = pref.getBoolean("DONTSHOWAGAIN", false);
		israndomcolor = pref.getBoolean("ISRANDOMCOLOR", false);
		defaultcolor = pref.getInt("DEFAULTCOLOR", 0);
		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", 0);
		currentnotebooknumber = currenttecholiteinfo.getInt(
				"CURRENTNOTEBOOKNUMBER", 0);
		currentpagenumber = currenttecholiteinfo
				.getInt("CURRENTPAGENUMBER", 0);
		currentline = currenttecholiteinfo.getInt("CURRENTLINE", 0);
		currentcolumn = currenttecholiteinfo.getInt("CURRENTCOLUMN", 0);
		currentnumber = currenttecholiteinfo.getInt("CURRENTNUMBER", 0);
		// Loads the record at the saved index to show its text and colors before the user moves
		// the seek bar.
		tlr = tldb.readRecord(currentnumber, 0);
		techolitesum = tldb.getTechoLiteCount(currentnotebooknumber);
		tvbgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		tvfontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		irsb = (SeekBar) findViewById(R.id.ir_sb1);
		// The seek bar runs from 0 to the record count, e.g. 5 records give positions 0 to 5, and
		// the bar starts at the saved index.
		irsb.setMax(techolitesum);
		irsb.setProgress(currentnumber);
		irsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each move, by drag or by code, previews the record at that position.
				updateTecho(progress);
			}

		});
		iret = (EditText) findViewById(R.id.ir_et1);
		// Only an ACTION_SEND with type text/plain prefills the input; any other intent leaves it
		// empty.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent);
			}
		}
		irtv = (TextView) findViewById(R.id.ir_tv1);
		irtv.setText(tlr.content1);
		irtv.setBackgroundColor(tvbgcolor);
		irtv.setTextColor(tvfontcolor);
		replacebutton = (Button) findViewById(R.id.ir_replace);
		replacebutton.setOnClickListener(this);
		// This listener replaces the one set just above, so replace never reaches the activity's
		// onClick.
		replacebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Keeps the chosen position so onPause saves the record the user picked.
				currentnumber = irsb.getProgress();
				if (dontshowagain == true) {
					tlr = tldb.readRecord(irsb.getProgress(), 0);
					// Replace: the typed text becomes the record's new content, and its previous
					// content1 is passed as the next argument.
					tldb.updateRecordForTechoLite(0, tlr.pagenumber, 0, 0,
							iret.getText().toString(), tlr.content1, tlr.attr1,
							tlr.attr2, tlr.attr3, tlr.attr4, "1", tlr.attr6,
							updatedatestr);
					Intent intent = new Intent();
					intent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
					startActivity(intent);
					finish();
				} else {
					// The confirmation layout is inflated fresh on each press, with a checkbox
					// that can turn off later confirmations.
					inflater = LayoutInflater.from(TechoLiteIntentReceiver.this);
					layout = inflater.inflate(R.layout.techoliteintentreceiverconfirm,
							(ViewGroup) findViewById(R.id.ircll1));
					ircb = (CheckBox) layout.findViewById(R.id.irccb1);
					ircb.setOnClickListener(TechoLiteIntentReceiver.this);
					ircok = (Button) layout.findViewById(R.id.ircbtn1);
					ircok.setOnClickListener(TechoLiteIntentReceiver.this);
					ircok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The checkbox state is kept in dontshowagain, so once onPause saves
							// it, later replaces skip this dialog.
							dontshowagain = ircb.isChecked();
							tlr = tldb.readRecord(irsb.getProgress(), 0);
							tldb.updateRecordForTechoLite(0, tlr.pagenumber, 0, 0,
									iret.getText().toString(), tlr.content1,
									tlr.attr1, tlr.attr2, tlr.attr3, tlr.attr4,
									"1", tlr.attr6, updatedatestr);
							Intent intent = new Intent();
							intent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
							startActivity(intent);
							finish();
							ad.dismiss();
						}
					});
					irccancel = (Button) layout.findViewById(R.id.ircbtn2);
					irccancel.setOnClickListener(TechoLiteIntentReceiver.this);
					irccancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Cancel only closes the dialog; the text stays in the input and no
							// record is written.
							ad.dismiss();
						}
					});
					adb = new AlertDialog.Builder(TechoLiteIntentReceiver.this);
					adb.setView(layout);
					ad = adb.create();
					ad.show();
				}
			}
		});
		addbutton = (Button) findViewById(R.id.ir_add);
		addbutton.setOnClickListener(this);
		createbutton = (Button) findViewById(R.id.ir_createnew);
		createbutton.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Derives the saved coordinates from the record at currentnumber, so the notebook, page,
		// line and column always match the saved index.
		tlr = tldb.readRecord(currentnumber, 0);
		currentnotebooknumber = tlr.notebooknumber;
		currentpagenumber = tlr.pagenumber;
		currentline = tlr.coordinatex;
		currentcolumn = tlr.coordinatey;
		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", 0);
		SharedPreferences.Editor ed = currenttecholiteinfo.edit();
		ed.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
		ed.putInt("CURRENTPAGENUMBER", currentpagenumber);
		ed.putInt("CURRENTLINE", currentline);
		ed.putInt("CURRENTCOLUMN", currentcolumn);
		ed.putInt("CURRENTNUMBER", currentnumber);
		ed.commit();
		SharedPreferences pref = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		SharedPreferences.Editor ped = pref.edit();
		ped.putBoolean("ISSHORTCUTON", isshortcuton);
		ped.putBoolean("ISDISPPREVIEW", isdisplaypreviewinshortcut);
		// Saved as a string to match how onResume parses it.
		ped.putString("FONTSIZE", "" + fontsize);
		ped.putBoolean("DONTSHOWAGAIN", dontshowagain);
		ped.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sync worker must end before the database closes; its refresh is then dropped.
		if (syncThread != null) {
			try {
				syncThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.removeMessages(0);
		}
		tldb.closeDB();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving with the home key finishes the activity, so a later share starts a fresh
		// instance with the new intent.
		finish();
	}

	private void handleSendText(Intent intent) {
		// A send intent with no text leaves the input unchanged.
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			iret.setText(sharedText);
		}
	}

	/**
	 * Runs after a sync and reloads the position from preferences, since the worker may have reset
	 * it to record 0.
	 */
	private void refresh() {
		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", 0);
		currentnotebooknumber = currenttecholiteinfo.getInt(
				"CURRENTNOTEBOOKNUMBER", 0);
		currentpagenumber = currenttecholiteinfo
				.getInt("CURRENTPAGENUMBER", 0);
		currentline = currenttecholiteinfo.getInt("CURRENTLINE", 0);
		currentcolumn = currenttecholiteinfo.getInt("CURRENTCOLUMN", 0);
		currentnumber = currenttecholiteinfo.getInt("CURRENTNUMBER", 0);
		tlr = tldb.readRecord(currentnumber, 0);
		techolitesum = tldb.getTechoLiteCount(currentnotebooknumber);
		tvbgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		tvfontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		irsb.setMax(techolitesum);
		irsb.setProgress(currentnumber);
		irtv.setText(tlr.content1);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", 0);
		SharedPreferences.Editor ed = currenttecholiteinfo.edit();
		switch (v.getId()) {
		case R.id.ir_add: {
			// Add appends: the existing content, a newline, then the typed text, e.g. "milk" plus
			// "eggs" becomes "milk\neggs".
			tlr = tldb.readRecord(irsb.getProgress(), 0);
			tldb.updateRecordForTechoLite(
					0,
					tlr.pagenumber,
					0,
					0,
					tlr.content1 + "\n" + iret.getText().toString(),
					tlr.content1,
					tlr.attr1,
					tlr.attr2,
					tlr.attr3,
					tlr.attr4,
					"1",
					tlr.attr6,
					updatedatestr);
			// Set to the chosen position so onPause saves the record that was just changed.
			currentnumber = irsb.getProgress();
			// DONTSYNC is stored in "CURRENT" before TechoLite is opened.
			ed.putBoolean("DONTSYNC", true);
			ed.commit();
			Intent intent = new Intent();
			intent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.ir_createnew: {
			String randomcolor = "";
			if (israndomcolor) {
				Random random = new Random();
				// A random int reduced modulo 25 gives the color index, e.g. 53 becomes 3;
				// otherwise the preferred default color is used.
				randomcolor = Integer.toString(Math.abs(random.nextInt())
						% 25);
			} else {
				randomcolor = Integer.toString(defaultcolor);
			}
			tldb.addRecord(
					0,
					tldb.getTechoLiteMaxPagenumber(0) + 1,
					0,
					0,
					0,
					0,
					iret.getText().toString(),
					"",
					getResources().getString(R.string.untitled),
					"",
					"0",
					"0",
					"20",
					randomcolor,
					"0",
					"0",
					"0", "", "", "", "", updatedatestr, updatedatestr);
			// The count after the insert becomes the current index, so onPause saves the new note
			// as the current position.
			currentnumber = tldb.getTechoLiteCount(currentnotebooknumber);
			ed.putBoolean("DONTSYNC", true);
			ed.commit();
			Intent intent = new Intent();
			intent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
			startActivity(intent);
			finish();
			break;
		}
		}
	}

	private void update() {
		updatedatestr = Util.getCurrentDate();
		// Settings from the old "SET" preferences are the source for the two notes created below.
		SharedPreferences old = getSharedPreferences("SET", 0);
		int oldversion = old.getInt("VERSION", 0);
		String oldcontent = old.getString("CONTENT", "");
		String oldcontent2 = old.getString("CONTENT2", "");
		String oldclearedcontent = old.getString("CLEAREDCONTENT", "");
		String oldclearedcontent2 = old.getString("CLEAREDCONTENT2", "");
		int oldbgcolor = old.getInt("COLOR", 0);
		int oldbgcolor2 = old.getInt("COLOR2", 0);
		int oldclearstate = old.getInt("CLEAR", 0);
		int oldclearstate2 = old.getInt("CLEAR2", 0);
		SharedPreferences pref = this.getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		// Stores below 182 move their two background colors into COLORTHEME1 and COLORTHEME2, get
		// a font size of 20 and are marked as 182, so this step runs once per store.
		if (oldversion < 182) {
			if (old.getInt("ISSHORTCUTON", 0) == 1) {
				isshortcuton = true;
			}
			int oldcolortheme1 = oldbgcolor;
			int oldcolortheme2 = oldbgcolor2;
			oldversion = 182;
			SharedPreferences.Editor ped = pref.edit();
			ped.putInt("COLORTHEME1", oldcolortheme1);
			ped.putInt("COLORTHEME2", oldcolortheme2);
			ped.putString("FONTSIZE", "20");
			ped.putBoolean("ISSHORTCUTON", isshortcuton);
			ped.putBoolean("ISDISPPREVIEW", isdisplaypreviewinshortcut);
			ped.commit();
			SharedPreferences.Editor oldeditor = old.edit();
			oldeditor.putInt("VERSION", oldversion);
			oldeditor.commit();
		}
		// Reloaded from the preferences just written, so the migrated values are the ones saved
		// again in onPause.
		isshortcuton = pref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = pref.getBoolean("ISDISPPREVIEW", false);
		// Turns the old first and second notes into records on pages 0 and 1, each with its color
		// theme and clear state.
		tldb.addRecord(0, 0, 0, 0, 0, 0, oldcontent, oldclearedcontent,
				getResources().getString(R.string.untitled), "", "0", "0",
				pref.getString("FONTSIZE", "20"),
				Integer.toString(pref.getInt("COLORTHEME1", 0)), "0",
				Integer.toString(oldclearstate), "0", "", "", "", "",
				updatedatestr, updatedatestr);
		tldb.addRecord(0, 1, 0, 0, 0, 0, oldcontent2, oldclearedcontent2,
				getResources().getString(R.string.untitled), "", "0", "0",
				pref.getString("FONTSIZE", "20"),
				Integer.toString(pref.getInt("COLORTHEME2", 1)), "0",
				Integer.toString(oldclearstate2), "0", "", "", "", "",
				updatedatestr, updatedatestr);
		// Writing the marker last means the migration runs again on the next launch if it stops
		// before this point.
		writeStringToFile("/data/data/org.fenrinix.techoplus/updated.dat",
				"100");
	}

	public void writeStringToFile(String filenameString, String str) {
		try {
			File file = new File(filenameString);
			// createNewFile does nothing when the file exists; the FileOutputStream then
			// overwrites its contents.
			file.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			bos.write(str.getBytes());
			bos.close();
		} catch (Exception e) {
		}
	}

	private void updateTecho(int number) {
		// Shows the record at the seek bar position without changing the saved position; that is
		// updated only by the buttons.
		tlr = tldb.readRecord(number, 0);
		int etbgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		int etfontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0);
		irtv.setText(tlr.content1);
		irtv.setTextColor(etfontcolor);
		irtv.setBackgroundColor(etbgcolor);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	private boolean isTechoPlusSyncDropboxServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Matches by the service's class name among running services, with Integer.MAX_VALUE as
		// the limit so none are left out.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (TechoPlusSyncDropboxService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
