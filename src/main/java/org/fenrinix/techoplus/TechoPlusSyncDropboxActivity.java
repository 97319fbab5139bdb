/*
 * Lets the user link or unlink a Dropbox account and switch automatic and one-direction sync,
 * keeping three flags in fields, in two SharedPreferences files and in three toggle buttons.
 * onCreate and onResume read the stored flags and show the link status, and onResume also sets
 * isConnected, without which onCheckedChanged ignores every toggle event. Turning the link toggle
 * on starts the Dropbox link flow, whose answer arrives in onActivityResult. With auto sync on, a
 * worker thread writes the database records into the Dropbox file system, waits for its first sync
 * and starts TechoPlusSyncDropboxService. Unlinking, reset, switching auto sync off and switching
 * one-direction sync on stop that service, and Back saves the flags and opens the splash screen.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;

/**
 * Serves as the checked-change listener for all three toggles and the click listener for the reset
 * button, telling them apart by view id.
 */
@SuppressLint("SdCardPath") 
public class TechoPlusSyncDropboxActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Its records are converted into files of the Dropbox file system, and it is used from worker
	 * threads.
	 */
	private TechoLiteDatabase tldb;
	ConnectivityManager conMgr;
	private TextView tvDropboxSyncStatus;
	private ToggleButton tgbDropboxSyncLink, tgbDropboxSyncAuto,
			tgbDropboxSyncOneDirection;
	private Button resetButton;
	/**
	 * Copies of the stored flags. isConnected stays false until onResume runs, which keeps
	 * onCheckedChanged from acting on the setChecked calls made in onCreate.
	 */
	private boolean isDropboxSyncOn, isAutoSyncDropbox, isOneDirectionSync,
			isConnected;
	/**
	 * Display name shown under the status text; empty when it could not be read.
	 */
	private String dropboxAccount;
	private DbxAccountManager mDbxAcctMgr;
	/**
	 * Reassigned from the linked account by nearly every handler; the worker threads read this
	 * field when they run, not a copy taken when they were started.
	 */
	private DbxFileSystem dbxFs;
	/**
	 * Non-cancelable spinner shown while a worker thread runs the first sync; each worker
	 * dismisses it at its end.
	 */
	ProgressDialog dropboxSyncProgressDialog;

	/**
	 * Passed to startLink and matched in onActivityResult to recognise the answer of the link
	 * flow.
	 */
	static final int REQUEST_LINK_TO_DBX = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preference_sync);
		tldb = new TechoLiteDatabase(getApplicationContext());
		// Clears the notification with the app_name resource id as soon as the screen opens.
		cancelNotification();

		// To get data from SharedPreferences
		SharedPreferences prefs = getSharedPreferences("CURRENT",
				Context.MODE_PRIVATE);
		// The link flag lives in the CURRENT file, while the auto and one-direction flags live in
		// the second file; every handler below writes them back in this same split.
		isDropboxSyncOn = prefs.getBoolean("ISDROPBOXSYNCON", false);

		SharedPreferences SharedPrefs = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", Context.MODE_PRIVATE);
		isAutoSyncDropbox = SharedPrefs.getBoolean("ISAUTOSYNCDROPBOX", false);
		isOneDirectionSync = SharedPrefs.getBoolean("ISONEDIRECTIONSYNC",
				false);

		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		// Reset first so the status shows no name when the account lookup below fails.
		dropboxAccount = "";
		tvDropboxSyncStatus = (TextView) findViewById(R.id.dropboxSyncStatus);
		if (isDropboxSyncOn) {
			if (mDbxAcctMgr.hasLinkedAccount()) {
				try {
					dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
							.getLinkedAccount());
					if (dbxFs != null) {
						dropboxAccount = "";
						// If the account or its info is null, the name stays empty and the status
						// is the on text followed by a bare newline.
						if (dbxFs.getAccount() != null
								&& dbxFs.getAccount().getAccountInfo() != null)
							dropboxAccount = dbxFs.getAccount()
									.getAccountInfo().displayName;
					}
				} catch (DbxException.Unauthorized e) {
					// An unauthorized account only prints a trace; the status below still reads as
					// on because it depends on the stored flag alone.
					e.printStackTrace();
				}
			}
			tvDropboxSyncStatus.setText(getResources().getString(
					R.string.dropboxsyncstatuson)
					+ "\n" + dropboxAccount);
		} else {
			tvDropboxSyncStatus.setText(getResources().getString(
					R.string.dropboxsyncstatusoff));
		}

		tgbDropboxSyncLink = (ToggleButton) findViewById(R.id.changeSyncStatus);
		// The listener is attached before setChecked, so each setChecked here does call
		// onCheckedChanged, but isConnected is still false at this point and the handler does
		// nothing.
		tgbDropboxSyncLink.setOnCheckedChangeListener(this);
		tgbDropboxSyncLink.setChecked(isDropboxSyncOn);

		tgbDropboxSyncAuto = (ToggleButton) findViewById(R.id.dropboxAutoSyncToggleButton);
		tgbDropboxSyncAuto.setOnCheckedChangeListener(this);
		tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);

		tgbDropboxSyncOneDirection = (ToggleButton) findViewById(R.id.dropboxOneDirectionSyncToggleButton);
		tgbDropboxSyncOneDirection.setOnCheckedChangeListener(this);
		tgbDropboxSyncOneDirection.setChecked(isOneDirectionSync);

		resetButton = (Button) findViewById(R.id.dropboxResetButton);
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// A null active network means no connection; a network that is still connecting counts as
		// connected.
		isConnected = ((activeNetwork != null) && (activeNetwork
				.isConnectedOrConnecting()));
		// Only the three toggles are disabled; the reset button stays usable either way.
		if (!isConnected) {
			Toast.makeText(this,
					getResources().getString(R.string.err_nodataconnection),
					Toast.LENGTH_LONG).show();

			// Disable the button
			tgbDropboxSyncLink.setEnabled(false);
			tgbDropboxSyncAuto.setEnabled(false);
			tgbDropboxSyncOneDirection.setEnabled(false);
		} else {
			tgbDropboxSyncLink.setEnabled(true);
			tgbDropboxSyncAuto.setEnabled(true);
			tgbDropboxSyncOneDirection.setEnabled(true);
		}

		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		if (isDropboxSyncOn) {
			if (mDbxAcctMgr.hasLinkedAccount()) {
				try {
					dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
							.getLinkedAccount());
					if (dbxFs != null) {
						dropboxAccount = "";
						if (dbxFs.getAccount() != null
								&& dbxFs.getAccount().getAccountInfo() != null)
							dropboxAccount = dbxFs.getAccount()
									.getAccountInfo().displayName;
					}
				} catch (Exception e) {
					// Unlike onCreate, any exception is caught here, and dropboxAccount then keeps
					// the name from the last successful lookup.
					e.printStackTrace();
				}
			}
			tvDropboxSyncStatus.setText(getResources().getString(
					R.string.dropboxsyncstatuson)
					+ "\n" + dropboxAccount);
		} else {
			tvDropboxSyncStatus.setText(getResources().getString(
					R.string.dropboxsyncstatusoff));
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Save the sync settings and return to the splash screen
		SharedPreferences currenttecholiteinfo = getSharedPreferences(
				"CURRENT", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = currenttecholiteinfo.edit();
		editor.putBoolean("ISDROPBOXSYNCON", isDropboxSyncOn);
		// DONTSYNC and ISSYNCDONE are reset to false on every exit through Back, whatever the
		// handlers stored while the screen was open.
		editor.putBoolean("DONTSYNC", false);
		editor.putBoolean("ISSYNCDONE", false);
		editor.commit();
		SharedPreferences SharedPrefs = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
		preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX", isAutoSyncDropbox);
		preferencesEditor.putBoolean("ISONEDIRECTIONSYNC", isOneDirectionSync);
		preferencesEditor.commit();
		Intent intent = new Intent();
		intent.setClass(TechoPlusSyncDropboxActivity.this,
				TechoPlusSplashScreenActivity.class);
		startActivity(intent);
		// finish() removes this instance from the back stack, so pressing Back on the splash
		// screen does not lead back to it.
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Handles the answer of the link flow started by onCheckedChanged; with auto sync on it
		// also runs the first sync, otherwise it only records that sync is on.
		switch (requestCode) {
		case REQUEST_LINK_TO_DBX:
			if (resultCode == Activity.RESULT_OK) {
				mDbxAcctMgr = DbxAccountManager.getInstance(
						getApplicationContext(), "YOUR_DROPBOX_APP_KEY",
						"YOUR_DROPBOX_APP_SECRET");
				if (isAutoSyncDropbox) {
					if (mDbxAcctMgr.hasLinkedAccount()) {
						try {
							dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
									.getLinkedAccount());

							dropboxSyncProgressDialog = new ProgressDialog(
									TechoPlusSyncDropboxActivity.this);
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

							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// The flag and the linked account are checked again at run
										// time; if either fails, no files are written and no
										// service is started, yet the link flag below is still set
										// true.
										if (isAutoSyncDropbox) {
											if (mDbxAcctMgr
													.hasLinkedAccount()) {
												dbxFs = DbxFileSystem
														.forAccount(mDbxAcctMgr
																.getLinkedAccount());

												if (dbxFs != null) {
													// Records are written as files first, then
													// awaitFirstSync blocks this worker until the first
													// sync completes, which is why this runs off the UI
													// thread.
													tldb.convertDBRecordsToLocalFiles(dbxFs);
													dbxFs.awaitFirstSync();
												}

												// Checked first so a service that is already running
												// is not started again.
												if (!isTechoPlusSyncDropboxServiceRunning()) {
													startService(new Intent(
															TechoPlusSyncDropboxActivity.this,
															TechoPlusSyncDropboxService.class));
												}
											}
										}
										// DropboxSync is on; the toggle is set on the UI thread
										isDropboxSyncOn = true;
										// Checking the link toggle re-enters onCheckedChanged;
										// with the account linked, that branch starts no new link.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												tgbDropboxSyncLink.setChecked(true);
											}
										});
										// Put Dropbox Sync on data into
										// SharedPreferences
										SharedPreferences currenttecholiteinfo = getSharedPreferences(
												"CURRENT", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = currenttecholiteinfo
												.edit();
										editor.putBoolean("DONTSYNC", false);
										editor.putBoolean("ISDROPBOXSYNCON",
												true);
										editor.commit();

									} catch (Exception e) {
										// Toasts and views must be handled on the UI thread
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														TechoPlusSyncDropboxActivity.this,
														getResources()
																.getString(
																		R.string.err_nodataconnection),
														Toast.LENGTH_LONG).show();
												tgbDropboxSyncLink.setChecked(false);
											}
										});
										isDropboxSyncOn = false;
										// Put Dropbox Sync off data into
										// SharedPreferences
										SharedPreferences currenttecholiteinfo = getSharedPreferences(
												"CURRENT", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = currenttecholiteinfo
												.edit();
										editor.putBoolean("DONTSYNC", true);
										editor.putBoolean("ISDROPBOXSYNCON",
												false);
										editor.commit();
									}
									// Reached after both the success and the failure path, so the
									// spinner goes away either way.
									dropboxSyncProgressDialog.dismiss();
								}
							}).start();
							// Shown as soon as the worker starts, before the sync has finished or
							// failed.
							Toast.makeText(
									this,
									getResources().getString(
											R.string.dropboxsyncenable),
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							// A failure before the worker starts, such as from
							// DbxFileSystem.forAccount, only prints a trace and leaves the flags
							// unchanged.
							e.printStackTrace();
						}
					}
				} else {
					// if not Auto Sync, just update status
					if (mDbxAcctMgr.hasLinkedAccount()) {
						// Without auto sync nothing is synced; only the flag, the toggle and the
						// stored state change, and only when an account is linked.
						isDropboxSyncOn = true;
						tgbDropboxSyncLink.setChecked(true);
						// Put data into SharedPreferences
						SharedPreferences currenttecholiteinfo = getSharedPreferences(
								"CURRENT", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = currenttecholiteinfo
								.edit();
						editor.putBoolean("DONTSYNC", false);
						editor.putBoolean("ISDROPBOXSYNCON", true);
						editor.commit();

						Toast.makeText(
								this,
								getResources().getString(
										R.string.dropboxsyncenable),
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// The link was refused or cancelled. Unchecking re-enters the link off branch of
				// onCheckedChanged, which acts only when an account is linked.
				isDropboxSyncOn = false;
				tgbDropboxSyncLink.setChecked(false);
				// Put data into SharedPreferences
				SharedPreferences currenttecholiteinfo = getSharedPreferences(
						"CURRENT", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = currenttecholiteinfo.edit();
				editor.putBoolean("ISDROPBOXSYNCON", false);
				editor.commit();
				Toast.makeText(this,
						getResources().getString(R.string.dropboxlinkfail),
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every event is ignored while isConnected is false. CompoundButton calls this listener only
	 * when the checked state really changes, so setChecked to the current value inside a branch
	 * does not re-enter, but unchecking a checked toggle does.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (isConnected) {
			if (v.getId() == R.id.changeSyncStatus) {
				if (isChecked) {
					// Turning the link on while an account is already linked does nothing here;
					// isDropboxSyncOn and the stored flag stay as they were.
					if (!mDbxAcctMgr.hasLinkedAccount())
						mDbxAcctMgr.startLink(
								TechoPlusSyncDropboxActivity.this,
								REQUEST_LINK_TO_DBX);
				} else {
					// stop service
					if (mDbxAcctMgr.hasLinkedAccount()) {
						if (isTechoPlusSyncDropboxServiceRunning())
							stopService(new Intent(
									TechoPlusSyncDropboxActivity.this,
									TechoPlusSyncDropboxService.class));
						try {
							dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
									.getLinkedAccount());
							// The file system is shut down before unlink, and an unauthorized
							// account only prints a trace so unlinking still goes ahead.
							dbxFs.shutDown();
						} catch (DbxException.Unauthorized e1) {
							e1.printStackTrace();
						}
						mDbxAcctMgr.unlink();
						isDropboxSyncOn = false;
						tgbDropboxSyncLink.setChecked(false);
						isAutoSyncDropbox = false;
						// If auto sync was on, this re-enters the auto off branch, which stores
						// DONTSYNC true; the commit below then stores false, so the final value is
						// false.
						tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);

						// Put data into SharedPreferences
						SharedPreferences currenttecholiteinfo = getSharedPreferences(
								"CURRENT", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = currenttecholiteinfo
								.edit();
						editor.putBoolean("DONTSYNC", false);
						editor.putBoolean("ISDROPBOXSYNCON", false);
						editor.commit();
						// Put Auto Sync off data into SharedPreferences
						SharedPreferences SharedPrefs = getSharedPreferences(
								"org.fenrinix.techoplus_preferences",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
						preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX",
								isAutoSyncDropbox);
						preferencesEditor.putBoolean("ISONEDIRECTIONSYNC",
								isOneDirectionSync);
						preferencesEditor.commit();

						tvDropboxSyncStatus.setText(getResources().getString(
								R.string.dropboxsyncstatusoff));
						Toast.makeText(
								TechoPlusSyncDropboxActivity.this,
								getResources().getString(
										R.string.dropboxsyncdisable),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.dropboxAutoSyncToggleButton) {
				if (isChecked) {
					// Start the service here
					isAutoSyncDropbox = true;
					// The user already checked this toggle, so this call does not fire the
					// listener again.
					tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);
					if (isDropboxSyncOn) {
						try {
							if (mDbxAcctMgr.hasLinkedAccount()) {
								// The file system is opened here, on the UI thread, and the worker
								// reads it through the field.
								dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
										.getLinkedAccount());
								// Show popup progress dialog
								dropboxSyncProgressDialog = new ProgressDialog(
										TechoPlusSyncDropboxActivity.this);
								dropboxSyncProgressDialog
										.setTitle(getResources()
												.getString(
														R.string.dropboxsyncprogressdialogtitle));
								dropboxSyncProgressDialog
										.setMessage(getResources()
												.getString(
														R.string.dropboxsyncprogressdialogmessage));
								dropboxSyncProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								dropboxSyncProgressDialog.setCancelable(false);
								dropboxSyncProgressDialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											if (dbxFs != null) {
												// Convert Techo Plus database
												// records to local files
												tldb.convertDBRecordsToLocalFiles(dbxFs);
												dbxFs.awaitFirstSync();
											}

											// The service is started even when dbxFs is null, as
											// long as it is not running yet.
											if (!isTechoPlusSyncDropboxServiceRunning()) {
												startService(new Intent(
														TechoPlusSyncDropboxActivity.this,
														TechoPlusSyncDropboxService.class));
											}
										} catch (Exception e) {
											// Toasts and views must be handled on the UI thread
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															TechoPlusSyncDropboxActivity.this,
															getResources()
																	.getString(
																			R.string.err_nodataconnection),
															Toast.LENGTH_LONG).show();
													tgbDropboxSyncAuto.setChecked(false);
												}
											});
											// Unchecking there re-enters onCheckedChanged, whose
											// off branch stores ISAUTOSYNCDROPBOX false and
											// DONTSYNC true. This replaces the true value already
											// committed by this handler on the UI thread.
											isAutoSyncDropbox = false;
										}
										dropboxSyncProgressDialog.dismiss();
									}
								}).start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Without a link only the setting is stored; no sync runs and the service
						// is not started.
						isAutoSyncDropbox = true;
						tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);
					}

					// Put data into SharedPreferences
					SharedPreferences currenttecholiteinfo = getSharedPreferences(
							"CURRENT", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = currenttecholiteinfo
							.edit();
					// This commit runs right after the worker is started, not after it finishes.
					editor.putBoolean("DONTSYNC", false);
					editor.putBoolean("ISDROPBOXSYNCON", isDropboxSyncOn);
					editor.commit();
					// Put Auto Sync on data into SharedPreferences
					SharedPreferences SharedPrefs = getSharedPreferences(
							"org.fenrinix.techoplus_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
					preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX", true);
					preferencesEditor.putBoolean("ISONEDIRECTIONSYNC",
							isOneDirectionSync);
					preferencesEditor.commit();
				} else {
					// Stop the service here
					isAutoSyncDropbox = false;
					tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);
					// DONTSYNC true is written only here and after a failed first sync in
					// onActivityResult.
					if (isTechoPlusSyncDropboxServiceRunning())
						stopService(new Intent(
								TechoPlusSyncDropboxActivity.this,
								TechoPlusSyncDropboxService.class));
					// Put data into SharedPreferences
					SharedPreferences currenttecholiteinfo = getSharedPreferences(
							"CURRENT", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = currenttecholiteinfo
							.edit();
					editor.putBoolean("DONTSYNC", true);
					editor.putBoolean("ISDROPBOXSYNCON", isDropboxSyncOn);
					editor.commit();
					// Put Auto Sync off data into SharedPreferences
					SharedPreferences SharedPrefs = getSharedPreferences(
							"org.fenrinix.techoplus_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
					preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX", false);
					preferencesEditor.putBoolean("ISONEDIRECTIONSYNC",
							isOneDirectionSync);
					preferencesEditor.commit();
				}
			} else if (v.getId() == R.id.dropboxOneDirectionSyncToggleButton) {
				// Turning one-direction sync on stops the running service and does not start it
				// again; turning it off below leaves the service as it is.
				if (isChecked) {
					isOneDirectionSync = true;
					tgbDropboxSyncOneDirection.setChecked(isOneDirectionSync);
					if (isTechoPlusSyncDropboxServiceRunning())
						stopService(new Intent(
								TechoPlusSyncDropboxActivity.this,
								TechoPlusSyncDropboxService.class));
					// Put data into SharedPreferences
					SharedPreferences currenttecholiteinfo = getSharedPreferences(
							"CURRENT", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = currenttecholiteinfo
							.edit();
					editor.putBoolean("DONTSYNC", false);
					editor.putBoolean("ISDROPBOXSYNCON", isDropboxSyncOn);
					editor.commit();
					// Put One Direction Sync on data into SharedPreferences
					SharedPreferences SharedPrefs = getSharedPreferences(
							"org.fenrinix.techoplus_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
					preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX",
							isAutoSyncDropbox);
					preferencesEditor.putBoolean("ISONEDIRECTIONSYNC", true);
					preferencesEditor.commit();
				} else {
					isOneDirectionSync = false;
					// Already unchecked by the user, so no re-entry; only the stored flags change.
					tgbDropboxSyncOneDirection.setChecked(isOneDirectionSync);
					// Put data into SharedPreferences
					SharedPreferences currenttecholiteinfo = getSharedPreferences(
							"CURRENT", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = currenttecholiteinfo
							.edit();
					editor.putBoolean("DONTSYNC", false);
					editor.putBoolean("ISDROPBOXSYNCON", isDropboxSyncOn);
					editor.commit();
					// Put One Direction Sync off data into SharedPreferences
					SharedPreferences SharedPrefs = getSharedPreferences(
							"org.fenrinix.techoplus_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
					preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX",
							isAutoSyncDropbox);
					preferencesEditor.putBoolean("ISONEDIRECTIONSYNC", false);
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Scans running services by class name; Integer.MAX_VALUE puts no practical cap on the number
	 * of services returned.
	 */
	private boolean isTechoPlusSyncDropboxServiceRunning() {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) TechoPlusSyncDropboxActivity.this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE))
			if (TechoPlusSyncDropboxService.class.getName().equals(
					service.service.getClassName())) {
				isRunning = true;
				break;
			}
		return isRunning;
	}

	/**
	 * Removes the notification posted with the app_name resource id as its id; cancel has no
	 * effect when no such notification is showing.
	 */
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
	}

	/**
	 * Resets the link, auto and one-direction settings to off, whether or not an account is
	 * linked.
	 */
	@Override
	public void onClick(View v) {
		// Handle clicks for the reset button
		switch (v.getId()) {
		case R.id.dropboxResetButton:
			if (mDbxAcctMgr.hasLinkedAccount()) {
				// stop service
				if (isTechoPlusSyncDropboxServiceRunning())
					stopService(new Intent(TechoPlusSyncDropboxActivity.this,
							TechoPlusSyncDropboxService.class));
				try {
					dbxFs = DbxFileSystem
							.forAccount(mDbxAcctMgr.getLinkedAccount());
					// As in onCheckedChanged, an unauthorized account only prints a trace and
					// unlink still runs.
					dbxFs.shutDown();
				} catch (DbxException.Unauthorized e1) {
					e1.printStackTrace();
				}
				mDbxAcctMgr.unlink();
				isDropboxSyncOn = false;
				isAutoSyncDropbox = false;
				isOneDirectionSync = false;
				tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);
				// isAutoSyncDropbox was just cleared, so this unchecks the link toggle. With a
				// connection, each checked toggle re-enters onCheckedChanged: auto off stores
				// DONTSYNC true, link off acts only if an account is still linked, one-direction
				// off stores DONTSYNC false; the commits below end with DONTSYNC false.
				tgbDropboxSyncLink.setChecked(isAutoSyncDropbox);
				tgbDropboxSyncOneDirection.setChecked(isOneDirectionSync);

				// Put data into SharedPreferences
				SharedPreferences currenttecholiteinfo = getSharedPreferences(
						"CURRENT", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = currenttecholiteinfo.edit();
				editor.putBoolean("DONTSYNC", false);
				editor.putBoolean("ISDROPBOXSYNCON", false);
				editor.commit();
				// Put Auto Sync off data into SharedPreferences
				SharedPreferences SharedPrefs = getSharedPreferences(
						"org.fenrinix.techoplus_preferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
				preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX",
						isAutoSyncDropbox);
				preferencesEditor.putBoolean("ISONEDIRECTIONSYNC",
						isOneDirectionSync);
				preferencesEditor.commit();

				tvDropboxSyncStatus.setText(getResources().getString(
						R.string.dropboxsyncstatusoff));
				Toast.makeText(
						TechoPlusSyncDropboxActivity.this,
						getResources()
								.getString(R.string.dropboxsyncdisable),
						Toast.LENGTH_LONG).show();
			} else {
				if (isTechoPlusSyncDropboxServiceRunning())
					stopService(new Intent(TechoPlusSyncDropboxActivity.this,
							TechoPlusSyncDropboxService.class));
				// unlink is called even without a linked account, so both reset branches end in
				// the same cleared state.
				mDbxAcctMgr.unlink();
				
				isDropboxSyncOn = false;
				isAutoSyncDropbox = false;
				isOneDirectionSync = false;
				tgbDropboxSyncAuto.setChecked(isAutoSyncDropbox);
				tgbDropboxSyncLink.setChecked(isAutoSyncDropbox);
				tgbDropboxSyncOneDirection.setChecked(isOneDirectionSync);

				// Put data into SharedPreferences
				SharedPreferences currenttecholiteinfo = getSharedPreferences(
						"CURRENT", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = currenttecholiteinfo.edit();
				editor.putBoolean("DONTSYNC", false);
				editor.putBoolean("ISDROPBOXSYNCON", false);
				editor.commit();
				// Put Auto Sync off data into SharedPreferences
				SharedPreferences SharedPrefs = getSharedPreferences(
						"org.fenrinix.techoplus_preferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = SharedPrefs.edit();
				preferencesEditor.putBoolean("ISAUTOSYNCDROPBOX",
						isAutoSyncDropbox);
				preferencesEditor.putBoolean("ISONEDIRECTIONSYNC",
						isOneDirectionSync);
				preferencesEditor.commit();

				// The status text is set only here and in the linked branch; nothing resets
				// dropboxAccount, but the off text does not show it.
				tvDropboxSyncStatus.setText(getResources().getString(
						R.string.dropboxsyncstatusoff));
				Toast.makeText(
						TechoPlusSyncDropboxActivity.this,
						getResources()
								.getString(R.string.dropboxsyncdisable),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
