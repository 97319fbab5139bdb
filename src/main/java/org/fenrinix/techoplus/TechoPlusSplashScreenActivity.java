/*
 * Shows a splash screen that can block startup behind a password, may pull notes from Dropbox, and
 * then opens either the list screen or the single-note screen. onCreate reads the user settings.
 * When a password is required, showNoCloseTextDialog holds the app until the typed text matches,
 * and only then calls initialization. initialization reads the "CURRENT" preferences and may start
 * TechoPlusSyncDropboxService. In two-way auto-sync mode, with a network and a linked account not
 * yet synced, it runs a blocking sync on a worker thread behind a spinner. Every path through
 * initialization ends in startTecho, and the "ISSYNCDONE" flag in "CURRENT" is shared with the
 * service.
 */
package org.fenrinix.techoplus;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileSystem;

import java.io.File;

public class TechoPlusSplashScreenActivity extends Activity {

	/**
	 * Loaded from "CURRENTNUMBER" and reset to 0 after a sync if it exceeds the record count.
	 */
	private int currentnumber; // current read pointer
	
	private int currentnotebooknumber;
	
	/**
	 * Loaded from "ISSYNCDONE" and possibly forced to false by checkUpdateStatus; the splash sync
	 * runs only while it is false.
	 */
	private boolean isSyncDone = false;
	
	/**
	 * Auto-sync setting; it gates both starting the service and the splash sync.
	 */
	private boolean isAutoSyncDropbox = false;
	
	private boolean isDropboxSyncOn = false;
	
	/**
	 * When true, the splash never runs its own sync, but the service can still be started.
	 */
	private boolean isOneDirectionSync = false;
	
	private boolean isStartWithList = false;
	
	private boolean isPasswordRequired = false;
	
	/**
	 * Compared exactly, case-sensitively, with the text typed in the password dialog.
	 */
	private String password;
	
	private TechoLiteDatabase tldb;
	//this is for dropbox;

	ProgressDialog dropboxSyncProgressDialog;
    /**
     * Obtained only on the two-way auto-sync path, and only when a network is active.
     */
    private DbxAccountManager mDbxAcctMgr;
    private DbxFileSystem dbxFs;
    ConnectivityManager conMgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.techoplussplashscreen);
		
		//load dropbox sync status from preference
		SharedPreferences pref = getSharedPreferences(
				"org.fenrinix.techoplus_preferences", 0);
		isAutoSyncDropbox = pref
				.getBoolean("ISAUTOSYNCDROPBOX", false);
		isOneDirectionSync = pref
				.getBoolean("ISONEDIRECTIONSYNC", false);
		isStartWithList = pref
				.getBoolean("ISSTARTWITHLIST", false);
		isPasswordRequired = pref
				.getBoolean("ISPASSWORDREQUIRED", false);
		password = pref.getString("PASSWORD", "");
		
		// With a password set, initialization is deferred until the dialog's OK handler accepts
		// the typed text.
		if(isPasswordRequired){
			final EditText editText = new EditText(TechoPlusSplashScreenActivity.this);
	        editText.setText("");
	        editText.setFocusable(true);
	        editText.setSingleLine();
	        InputFilter[] filters = new InputFilter[1];
	        filters[0] = new InputFilter.LengthFilter(100);
	        editText.setFilters(filters);
	        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        // This listener only ever sees Cancel, because showNoCloseTextDialog replaces OK's
	        // click handler after show(). Any button other than positive therefore closes the app.
	        showNoCloseTextDialog(TechoPlusSplashScreenActivity.this,
	        		getResources().getString(R.string.input_password), editText,
	        		new DialogInterface.OnClickListener() {
	        			@Override
	                public void onClick(DialogInterface dialog, int which) {
	        				if(which != DialogInterface.BUTTON_POSITIVE){	//finish the splash activity
	        					TechoPlusSplashScreenActivity.this.finish();
	        				}
	                }
	            }
	        );
		}
		else{
			initialization();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	
	@SuppressWarnings("deprecation")
	private boolean isTechoPlusSyncDropboxServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TechoPlusSyncDropboxService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * The "ISSTARTWITHLIST" setting picks the screen. Finishing the splash keeps Back from
	 * returning to it.
	 */
	private void startTecho(){
		if(isStartWithList){
			Intent intent = new Intent(this, TechoLiteList.class);
			startActivity(intent);
		}
		else{
			// start TechoLite Activity
			Intent intent = new Intent(this, TechoLite.class);
			startActivity(intent);
		}
		TechoPlusSplashScreenActivity.this.finish();		
	}
	
    /**
     * Can only clear isSyncDone, never set it. If the marker file is missing, or its content is
     * not exactly one of the two accepted strings (trailing newline included), a sync is forced.
     */
    private void checkUpdateStatus(){
    	File f;
    	String tempversion = "";
		f = new File("/data/data/org.fenrinix.techoplus/updated.dat");
		if (!f.exists()) { // if no file exist, assume that sync will be needed
			isSyncDone = false;
		}
		else{
			tempversion = Util.getStringFromFile("UTF-8",
					"/data/data/org.fenrinix.techoplus/updated.dat");	
			if(!(tempversion.equals("121a\n")||tempversion.equals("121b\n"))){
				isSyncDone = false;
			}			
		}
		
    }
    
    /**
     * Both buttons share the listener. After show(), OK's click handler is replaced so a wrong
     * password keeps the dialog open instead of dismissing it. getButton returns null before
     * show(), so this order is required.
     */
    private void showNoCloseTextDialog(Context context, String title, final EditText editText, DialogInterface.OnClickListener listener){
		String ok = getResources().getString(R.string.ok);
		String cancel = getResources().getString(R.string.cancel);
		AlertDialog.Builder ad;
		final AlertDialog dialog;
		ad = new AlertDialog.Builder(context);					
		ad.setTitle(title);
		ad.setView(editText);
		ad.setPositiveButton(ok, listener);
		ad.setNegativeButton(cancel, listener);
		// Back and taps outside do not close it; only the right password or Cancel do.
		ad.setCancelable(false);
		dialog = ad.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
            	// On a match, initialization runs first and the dialog is then dismissed. On a
            	// mismatch, only a toast is shown and the text stays for another try.
            	if(editText.getText().toString().equals(password)){
            		initialization();
            		dialog.dismiss();
            	}
            	else{
    				Toast.makeText(TechoPlusSplashScreenActivity.this,
    						getResources().getString(R.string.password_wrong),
    						Toast.LENGTH_LONG).show();            		
            	}
            }
        });
	}
	
	private void initialization(){
		SharedPreferences currenttecholiteinfo;
		// load current line.
		currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
		currentnumber = currenttecholiteinfo.getInt("CURRENTNUMBER", 0);
		isDropboxSyncOn = currenttecholiteinfo.getBoolean("ISDROPBOXSYNCON", false);
		isSyncDone = currenttecholiteinfo.getBoolean("ISSYNCDONE", false);
	    Log.d("TECHOPLUS_DROPBOX", "get isSyncDone: " + isSyncDone);
	    // Must run after "ISSYNCDONE" is read, since it can only override that value to false.
	    checkUpdateStatus();
		
		//change syncing status
		if(isDropboxSyncOn&&isAutoSyncDropbox&&!isTechoPlusSyncDropboxServiceRunning()) {//techo dropbox syncing is not on
			Intent intent = new Intent(this,TechoPlusSyncDropboxService.class);
			startService(intent);
		}
		
		tldb = new TechoLiteDatabase(this.getApplicationContext());
		
		// The splash sync needs two-way mode plus both sync flags. Otherwise the final else marks
		// sync done and opens the app at once.
		if(!isOneDirectionSync&&isDropboxSyncOn&&isAutoSyncDropbox){
			Log.d("TECHOPLUS_DROPBOX", "start sync");
			//checking whether the network is available or not;
		    conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    boolean isConnected = false;
		    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		    // getActiveNetworkInfo returns null when no network is active.
		    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()){
		    	isConnected = true;
		    }
		    if(isConnected){
			    mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			    // If there is no linked account, or sync is already marked done, control goes to
			    // the else branch, which marks sync done and opens the app without syncing.
			    if(mDbxAcctMgr.hasLinkedAccount()&&!isSyncDone){
				    try {
						dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
						
						// The dialog cannot be cancelled, so the user waits for the worker thread,
						// which dismisses it when finished.
						dropboxSyncProgressDialog = new ProgressDialog(this);
							//show load data dialog
							dropboxSyncProgressDialog.setTitle(getResources().getString(R.string.dropboxsyncprogressdialogtitle));
							dropboxSyncProgressDialog.setMessage(getResources().getString(R.string.dropboxsyncprogressdialogmessage));
							dropboxSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dropboxSyncProgressDialog.setCancelable(false);
							dropboxSyncProgressDialog.show();
							
							// syncNowAndWait blocks, so the sync and database work run off the
							// main thread.
							new Thread(new Runnable(){
						    	
								@Override
								public void run() {
									try{
										//sync
										SharedPreferences currenttecholiteinfo;
										SharedPreferences.Editor editor;
										currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
										editor = currenttecholiteinfo.edit();
										// Written false first, so a failure mid-sync leaves the
										// next launch treating sync as not done.
										editor.putBoolean("ISSYNCDONE", false);
										Log.d("TECHOPLUS_DROPBOX", "set isSyncDone to false");
										editor.commit();
										// A blocking sync happens only when the file system has
										// not finished its first sync.
										if (!dbxFs.hasSynced()) {
											dbxFs.syncNowAndWait();
										}
										if (dbxFs != null) {
											// process files
											tldb.convertLocalFilesToDBRecords(dbxFs);
											// Example: if the saved number is 12 but only 10
											// records exist after conversion, it becomes 0. Record
											// 0's notebook, page and coordinates then become the
											// saved position.
											if(currentnumber>tldb.getTechoLiteCount(currentnotebooknumber)){
												currentnumber = 0;
												//get record out.
												TechoLiteRecord tlrdt = tldb.readRecord(currentnumber, 0);
												//restore the preference
												editor = getSharedPreferences("CURRENT", 0).edit();
												editor.putInt("CURRENTNOTEBOOKNUMBER", tlrdt.notebooknumber);
												editor.putInt("CURRENTPAGENUMBER", tlrdt.pagenumber);
												editor.putInt("CURRENTLINE", tlrdt.coordinatex);
												editor.putInt("CURRENTCOLUMN", tlrdt.coordinatey);
												editor.putInt("CURRENTNUMBER", currentnumber);
												editor.putBoolean("ISSYNCDONE", true);
												Log.d("TECHOPLUS_DROPBOX", "set isSyncDone to true");
												editor.commit();
											}
										}	
										// Marked done again whether or not the position was reset.
										editor = getSharedPreferences("CURRENT", 0).edit();
										editor.putBoolean("ISSYNCDONE", true);
										Log.d("TECHOPLUS_DROPBOX", "set isSyncDone to true");
										editor.commit();
									}
									catch(Exception e){
										// sync failures are ignored; the app starts anyway
									}
									//dismiss the dialog after task is done
				            		dropboxSyncProgressDialog.dismiss();
				            		// Reached after success or after any caught exception, so the
				            		// app opens either way.
				            		startTecho();
								}
							}).start();					
				} catch (Exception e) {
					e.printStackTrace();
					// Without the file system the app opens unsynced.
					startTecho();
				}
			    }
			    else{
					SharedPreferences.Editor editor;
					currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
					editor = currenttecholiteinfo.edit();
					editor.putBoolean("ISSYNCDONE", true);
					editor.commit();
					startTecho();
			    }
		    }
		    else{
				SharedPreferences.Editor editor;
				currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
				editor = currenttecholiteinfo.edit();
				editor.putBoolean("ISSYNCDONE", true);
				editor.commit();
				// No active network: sync is marked done so nothing waits on it, the user is told,
				// and the app opens.
				Toast.makeText(this, this.getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();				
				startTecho();
		    }
		}
		else{
			// Sync is not requested here, so it is marked done and the app opens directly.
			SharedPreferences.Editor editor;
			currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
			editor = currenttecholiteinfo.edit();
			editor.putBoolean("ISSYNCDONE", true);
			editor.commit();
			startTecho();
		}
	}
}
