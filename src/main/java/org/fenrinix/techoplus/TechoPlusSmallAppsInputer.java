/*
 * Shows a floating Small App text box styled from the app's preferences. When the window is
 * destroyed with non-empty text, it saves that text as a new page in notebook 0 of
 * TechoLiteDatabase. A configuration-change receiver writes the current text and a rotating flag
 * to the SMALLAPPS preferences; the next onCreate reads them back to refill the box. The in-memory
 * flag also stops onDestroy from saving a page during rotation. After saving, when Dropbox sync
 * and auto sync are both enabled, it may start TechoPlusSyncDropboxService and prunes the Dropbox
 * root, using the DONTSYNC entry in the CURRENT preferences as a busy marker.
 */
package org.fenrinix.techoplus;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;

import java.util.Random;

public class TechoPlusSmallAppsInputer extends SmallApplication {

	private TechoPlusSmallAppsInputerEditText edittext;
	private DbxAccountManager mDbxAcctMgr;
	private DbxFileSystem dbxFs;
	private int fontsize;
	private int defaultcolor;
	/**
	 * When true, onCreate picks the color set at random instead of using defaultcolor.
	 */
	private Boolean israndomcolor;
	private TypedArray fontcolors;
    private TypedArray linecolors;
    private TypedArray bgcolors;
    /**
     * Color-set index kept as a string; onCreate uses it to pick matching entries from the three
     * color arrays, and onDestroy stores it with the saved page.
     */
    String randomcolor;
	private TechoLiteDatabase tldb;
	private boolean isDropboxSyncOn;
	private Boolean isAutoSyncDropbox;
	private boolean isOneDirectionSync;
	ConnectivityManager conMgr;
	private boolean dontSync;
	/**
	 * Set by the receiver on a configuration change; while true, onDestroy saves no page, because
	 * the text is carried over to the next onCreate instead.
	 */
	private Boolean isRotating;
	private String tempText;
	/**
	 * Same value as Intent.ACTION_CONFIGURATION_CHANGED, which the system broadcasts on rotation
	 * and other configuration changes.
	 */
	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent myIntent) {
			if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) {
				isRotating=true;
				// The text is copied out before the window goes away; commit writes it
				// synchronously, so it is stored before the new onCreate reads it.
				tempText = edittext.getText().toString();
				SharedPreferences smallAppsInfo = getSharedPreferences("SMALLAPPS", MODE_PRIVATE);
				SharedPreferences.Editor editor = smallAppsInfo.edit();
				editor.putBoolean("ISROTATING", isRotating);
				editor.putString("TEMPTEXT", tempText);
				editor.commit();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences smallAppsInfo = getSharedPreferences("SMALLAPPS", MODE_PRIVATE);
		// A true flag here means the previous window closed because of a configuration change, so
		// its saved text is restored below.
		isRotating = smallAppsInfo.getBoolean("ISROTATING", false);
		tempText = smallAppsInfo.getString("TEMPTEXT", "");
		Boolean replace=false;
		String textForReplace="";
		if(isRotating) {
			textForReplace = tempText;
			replace=true;
		}
		// The flag is cleared and committed at once, so a later ordinary start does not refill the
		// box with stale text.
		isRotating=false;
		smallAppsInfo.edit().putBoolean("ISROTATING", isRotating).commit();
		
        SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
        dontSync = currenttecholiteinfo.getBoolean("DONTSYNC", false);
        isDropboxSyncOn = currenttecholiteinfo.getBoolean("ISDROPBOXSYNCON", false);
        SharedPreferences pref = getSharedPreferences("org.fenrinix.techoplus_preferences", MODE_PRIVATE);
        // FONTSIZE is kept as a string preference, so it is parsed here; a non-numeric value would
        // throw NumberFormatException.
        fontsize=Integer.parseInt(pref.getString("FONTSIZE", "20"));
        defaultcolor=pref.getInt("DEFAULTCOLOR", 0);
        israndomcolor=pref.getBoolean("ISRANDOMCOLOR", false);
        isAutoSyncDropbox = pref.getBoolean("ISAUTOSYNCDROPBOX", false);
        isOneDirectionSync=pref.getBoolean("ISONEDIRECTIONSYNC", false);
        tldb = new TechoLiteDatabase(getApplicationContext());
		setContentView(R.layout.techoplus_smallapps_inputer_main);
		setMinimizedView(R.layout.techoplus_smallapps_inputer_minimized);
		setTitle(R.string.app_name);
		// The window is sized to the minimum dimensions, but the changed attributes take effect
		// only when setAttributes is called after the text box is styled.
		SmallAppWindow.Attributes attr = getWindow().getAttributes();
		attr.width = getResources().getDimensionPixelSize(R.dimen.techoplus_smallapps_min_width);
		attr.height = getResources().getDimensionPixelSize(R.dimen.techoplus_smallapps_min_height);
		attr.flags |= 2;
		attr.flags |= 4;
		
		edittext=(TechoPlusSmallAppsInputerEditText)findViewById(R.id.techoplus_smallapps_edittext);
		// Math.abs(nextInt()) % 25 gives an index below 25, e.g. 1234567 % 25 = 17; otherwise the
		// stored default is used, so DEFAULTCOLOR 3 gives "3".
		if(israndomcolor) {
			Random r = new Random();
			randomcolor = Integer.toString(Math.abs(r.nextInt())%25);
		} else {
			randomcolor = Integer.toString(defaultcolor);
		}
		fontcolors = getResources().obtainTypedArray(R.array.font_color_values);
        linecolors = getResources().obtainTypedArray(R.array.line_color_values);
        bgcolors = getResources().obtainTypedArray(R.array.bg_color_values);
        // The same index selects the background, line and font color, so the three stay a matching
        // set; index 3 reads entry 3 of each array, with 0 as the fallback color.
        int etbgcolor = bgcolors.getColor(Integer.parseInt(randomcolor), 0);
        int etlinecolor = linecolors.getColor(Integer.parseInt(randomcolor), 0);
        int etfontcolor = fontcolors.getColor(Integer.parseInt(randomcolor), 0);
        // The typed arrays are recycled once read, so they must not be read again after this
        // point.
        fontcolors.recycle();
        linecolors.recycle();
        bgcolors.recycle();
        edittext.setTextSize(fontsize);
        edittext.setTextColor(etfontcolor);
        edittext.setPaintColor(etlinecolor);
        edittext.setBackgroundColor(etbgcolor);
        // Only text restored after a rotation is inserted; a fresh window starts empty.
        if(replace) {
        	edittext.setText(textForReplace);
        }
		getWindow().setAttributes(attr);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BCAST_CONFIGCHANGED);
		// Registered here and unregistered at the end of onDestroy; the receiver reads edittext,
		// so registration comes after the view is found.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nothing is saved for an empty box or while rotating.
		if (!isRotating && !(edittext.getText().toString().equals(""))) {
        	String updatedatestr = Util.getCurrentDate();
            // The new page number is one above the highest page in notebook 0; with pages up to 7,
            // the note becomes page 8.
            int currentnumber = tldb.getTechoLiteMaxPagenumber(0);
            currentnumber++;
            // The note is saved with the localized untitled title and this window's color index;
            // the remaining fields are fixed values.
            tldb.addRecord(
            		0,
            		currentnumber,
            		0,
            		0,
            		0,
            		0,
            		edittext.getText().toString(),
            		"",
            		getResources().getString(R.string.untitled),
            		"",
            		"0",
            		"0",
            		"20",
            		randomcolor,
                    "0",
                    "0",
                    "0",
                    "",
                    "",
                    "",
                    "",
                    updatedatestr,
                    updatedatestr);
            SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
            SharedPreferences.Editor ce = currenttecholiteinfo.edit();
            // CURRENTNUMBER is set to the count of records in notebook 0 after the insert, not to
            // the new page number.
            ce.putInt("CURRENTNUMBER", tldb.getTechoLiteCount(0));
            ce.commit();
            Toast.makeText(this, getResources().getString(R.string.small_apps_created) ,
					Toast.LENGTH_LONG).show();
            
          //Start the Dropbox sync service.
          //If One Direction Sync is active, don't trigger.
            if (!isOneDirectionSync && (isDropboxSyncOn && isAutoSyncDropbox)) {
            	// The sync service is started only when one-direction sync is off and no instance
            	// is listed as running.
            	if (!isTechoPlusSyncDropboxServiceRunning()) {
            	startService(new Intent(TechoPlusSmallAppsInputer.this, TechoPlusSyncDropboxService.class));
                	}
            }
            
            //Start Auto Sync if its only turned on.
          if(isDropboxSyncOn && isAutoSyncDropbox) {
        		// The connection check decides which of two branches runs; both convert the
        		// records and prune the Dropbox root.
        		conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        	    boolean isConnected = activeNetwork != null &&
        	                          activeNetwork.isConnectedOrConnecting();
        	    if (isConnected) {
        				mDbxAcctMgr= DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        				SharedPreferences currenttecholiteinfo2 = getSharedPreferences("CURRENT", MODE_PRIVATE);
        		        dontSync = currenttecholiteinfo2.getBoolean("DONTSYNC", false);
        				// DONTSYNC acts as a busy marker: if it is already set, this pass is
        				// skipped; otherwise it is set and committed before any Dropbox work and
        				// cleared afterwards.
        				if (!dontSync && mDbxAcctMgr.hasLinkedAccount()) {
        					ce = currenttecholiteinfo2.edit();
        					ce.putBoolean("DONTSYNC", true);
        					ce.commit();
        					try {
        						dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
        						DbxPath parentPath = new DbxPath("/");
             	    	    if (dbxFs!=null) {
             	    	    	//Convert db records
             	    			tldb.convertDBRecordsToLocalFiles(dbxFs);
             	    	    	// After local records are converted to files, the root folder is
             	    	    	// listed, and each entry is opened only to read its path, then
             	    	    	// closed in the finally block.
             	    	    	java.util.List<DbxFileInfo> infos = dbxFs.listFolder(parentPath);
             	    	    	for (DbxFileInfo fi : infos) {
             	    	    		DbxFile testFile = dbxFs.open(fi.path);
             	    	    		try {
             	    	    			// A .txt file with no matching local file for notebook 0
             	    	    			// is deleted from Dropbox; the check compares the last
             	    	    			// three characters of the name with txt.
             	    	    			if (!tldb.isLocalTXTFileExist(0, testFile.getPath().getName()) && fi.path.getName().substring(fi.path.getName().length() - 3).equals("txt")) {
             	    	    				dbxFs.delete(fi.path);
             	    	    			}
             	    	    			// Any .upd entry found in the root is deleted as well.
             	    	    			if (fi.path.getName().equals(".upd")) {
             	    	    				dbxFs.delete(fi.path);
             	    	    			}
             	    	    		} finally {
             	    	    			testFile.close();
             	    	    		}
             	    	    	}
             	    	    }
        						} catch (Exception e) {
           	    					// Any failure while converting, listing or deleting is
           	    					// reported to the user as a missing data connection.
           	    					e.printStackTrace();
           	    					Toast.makeText(this, getResources().getString(R.string.err_nodataconnection) ,
           	    							Toast.LENGTH_LONG).show();
           	    				} 
        					// Cleared after the catch, so DONTSYNC is released even when the
        					// Dropbox work threw.
        					ce.putBoolean("DONTSYNC", false);
							ce.commit();
        					}
        	    } else {
        				// Without an active network, the same conversion and pruning steps run
        				// against the Dropbox file system.
        				mDbxAcctMgr= DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        				SharedPreferences currenttecholiteinfo3 = getSharedPreferences("CURRENT", MODE_PRIVATE);
        		        dontSync = currenttecholiteinfo3.getBoolean("DONTSYNC", false);
        				if ((!dontSync) && mDbxAcctMgr.hasLinkedAccount()) {
        					SharedPreferences.Editor ce2 = currenttecholiteinfo3.edit();
        					ce2.putBoolean("DONTSYNC", true);
        					ce2.commit();
        					try {
        						dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
        						DbxPath parentPath = new DbxPath("/");
             	    	    if (dbxFs!=null) {
             	    	    //Convert db records
     	    	    	    tldb.convertDBRecordsToLocalFiles(dbxFs);
             	    	    	java.util.List<DbxFileInfo> infos = dbxFs.listFolder(parentPath);
             	    	    	for (DbxFileInfo fi : infos) {
             	    	    		DbxFile testFile = dbxFs.open(fi.path);
             	    	    		try {
             	    	    			if (!tldb.isLocalTXTFileExist(0, testFile.getPath().getName()) && fi.path.getName().substring(fi.path.getName().length() - 3).equals("txt")) {
             	    	    				dbxFs.delete(fi.path);
             	    	    			}
             	    	    			if (fi.path.getName().equals(".upd")) {
             	    	    				dbxFs.delete(fi.path);
             	    	    			}
             	    	    		} finally {
             	    	    			testFile.close();
             	    	    		}
             	    	    	}
             	    	    }
        						} catch (Exception e) {
           	    					e.printStackTrace();
           	    					Toast.makeText(this, getResources().getString(R.string.err_nodataconnection) ,
           	    							Toast.LENGTH_LONG).show();
           	    				}
        					ce2.putBoolean("DONTSYNC", false);
        					ce2.commit();
        					}
        	    }
        	} //end if dropbox.
	        	// Resets the SMALLAPPS rotation state after a page was saved and closes the
	        	// database opened in onCreate.
	        	isRotating=false;
	          	SharedPreferences smallAppsInfo = getSharedPreferences("SMALLAPPS", MODE_PRIVATE);
				SharedPreferences.Editor smallInfoEditor = smallAppsInfo.edit();
				smallInfoEditor.putBoolean("ISROTATING", isRotating);
				smallInfoEditor.putString("TEMPTEXT", tempText);
				smallInfoEditor.commit();
	        	tldb.closeDB();  
        }
		unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * Scans the running services for the sync service's class name and returns false when none
	 * match.
	 */
	private boolean isTechoPlusSyncDropboxServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TechoPlusSyncDropboxService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
