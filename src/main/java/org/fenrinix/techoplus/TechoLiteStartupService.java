/*
 * A started service that runs one pass of startup work and then stops itself. onStart opens the
 * database and runs the update() migration unless the updated.dat marker exists. It then reads the
 * shortcut and sync settings, posts an ongoing notification when the shortcut setting is on, and
 * starts the Dropbox sync service for two-way auto-sync if that service is not already running.
 * update() moves the two old notes and their settings from the "SET" preferences into two database
 * records and the current preference file, then writes the marker. onDestroy closes the database
 * opened in onStart.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("SdCardPath")
public class TechoLiteStartupService extends Service {

	/**
	 * Created in onStart and closed in onDestroy; the null check there covers a destroy that
	 * happens before onStart.
	 */
	private TechoLiteDatabase tldb;
	/**
	 * Read only when both the shortcut and start-with-list settings are on; setNotification takes
	 * its preview text from it.
	 */
	private TechoLiteRecord tlr;
	
	private boolean isshortcuton;
	private boolean isdisplaypreviewinshortcut;
	/**
	 * Stored current number from the CURRENT preferences, passed to readRecord as its first
	 * argument.
	 */
	private int currentnumber;
	private boolean isStartWithList;
	private boolean isAutoSyncDropbox;
	private boolean isDropboxSyncOn;
	private boolean isOneDirectionSync;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		tldb = new TechoLiteDatabase(getApplicationContext());
		
		// Marker in the app's private data folder; its presence means the migration has already
		// run.
		File update = new File("/data/data/org.fenrinix.techoplus/updated.dat");
		if(update.exists() == false)
		{
			// update runs before the preferences below are read, so values it writes to
			// techoplus_preferences are picked up this same pass.
			update();
		}
		
		SharedPreferences pref = getSharedPreferences("org.fenrinix.techoplus_preferences", MODE_PRIVATE);
		isshortcuton = pref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = pref.getBoolean("ISDISPPREVIEW", false);
		isAutoSyncDropbox = pref.getBoolean("ISAUTOSYNCDROPBOX", false);
		isOneDirectionSync = pref.getBoolean("ISONEDIRECTIONSYNC", false);
		isStartWithList = pref.getBoolean("ISSTARTWITHLIST", false);
		
		SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
		currentnumber = currenttecholiteinfo.getInt("CURRENTNUMBER", 0);
		isDropboxSyncOn = currenttecholiteinfo.getBoolean("ISDROPBOXSYNCON", false);
		
		// Shortcut on with list start gives a notification that may show a preview of the current
		// record; shortcut on without it gives the plain notification; shortcut off posts nothing.
		if (isshortcuton && isStartWithList)
		{
			tlr = tldb.readRecord(currentnumber, 0);
			setNotification();
		}else if (isshortcuton && !isStartWithList)
		{
			setNoDetialNotification();
		}
		
		// Sync needs one-direction sync off, the account sync flag on and the auto-sync preference
		// on.
		if (!isOneDirectionSync && isDropboxSyncOn && isAutoSyncDropbox)
		{
			// Only start the sync service if it isn't already running
			if (!isTechoPlusSyncDropboxServiceRunning())
			{
				Intent startIntent = new Intent(TechoLiteStartupService.this, TechoPlusSyncDropboxService.class);
				startService(startIntent);
				SharedPreferences.Editor editor = getSharedPreferences("CURRENT", MODE_PRIVATE).edit();
				// ISSYNCDONE is cleared only when this pass actually starts the sync service.
				editor.putBoolean("ISSYNCDONE", false);
				editor.commit();
			}
		}
		
		// Stops right after one pass; onDestroy then closes tldb.
		this.stopSelf();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (tldb != null)
		{
			tldb.closeDB();
		}
	}
	
	/**
	 * Posts an ongoing notification that opens the splash screen; R.string.app_name serves as its
	 * id, so it replaces any earlier one from either method.
	 */
	private void setNotification()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.noti, getString(R.string.app_name), System.currentTimeMillis());

        Intent notificationIntent;
        
        notificationIntent = new Intent(TechoLiteStartupService.this, TechoPlusSplashScreenActivity.class);
        
        // Plain assignment, so FLAG_ONGOING_EVENT is the only flag set.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        PendingIntent contentIntent = PendingIntent.getActivity(TechoLiteStartupService.this, 0, notificationIntent, 0);
        
        if (!isdisplaypreviewinshortcut)
        {
        	notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), 
        			getString(R.string.notification_info), contentIntent);
        }else
        {
        	// Preview is at most the first 30 characters of content1: a 45-character note shows
        	// characters 0–29 after "app name: ", and an empty note shows the app name with no
        	// colon.
        	String linestring = tlr.content1;
        	if (linestring.length() > 30)
        	{
        		linestring = linestring.substring(0, 30);
        	}
        	
        	String colon;
        	if (linestring.equals(""))
        	{
        		colon = "";
        	}else
        	{
        		colon = ": ";
        	}
        	
        	notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name) + colon + linestring, 
        			getString(R.string.notification_info), contentIntent);
        }

        notificationManager.notify(R.string.app_name, notification);
	}

	/**
	 * Same notification as setNotification, but never with a preview.
	 */
	private void setNoDetialNotification()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.noti, getString(R.string.app_name), System.currentTimeMillis());

        Intent notificationIntent;
        
        notificationIntent = new Intent(TechoLiteStartupService.this, TechoPlusSplashScreenActivity.class);
        
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        PendingIntent contentIntent = PendingIntent.getActivity(TechoLiteStartupService.this, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), 
        			getString(R.string.notification_info), contentIntent);

        notificationManager.notify(R.string.app_name, notification);
	}

	
	/**
	 * One timestamp taken per update call and used for both date columns of both records.
	 */
	String updatedatestr;
	private void update()
	{
		updatedatestr = Util.getCurrentDate();
		
		SharedPreferences old = getSharedPreferences("SET", MODE_PRIVATE);
		
		// Missing old preferences read as version 0, which is below 182, so the block below also
		// runs on a fresh install.
		int oldversion = old.getInt("VERSION", 0);
		
		String oldcontent = old.getString("CONTENT", "");
		String oldcontent2 = old.getString("CONTENT2", "");
		
		String oldclearedcontent = old.getString("CLEAREDCONTENT", "");
		String oldclearedcontent2 = old.getString("CLEAREDCONTENT2", "");
		
		int oldbgcolor = old.getInt("COLOR", 0);
		int oldbgcolor2 = old.getInt("COLOR2", 0);
		
		int oldclearstate = old.getInt("CLEAR", 0);
		int oldclearstate2 = old.getInt("CLEAR2", 0);
		
		SharedPreferences pref = getSharedPreferences("org.fenrinix.techoplus_preferences", MODE_PRIVATE);
		
		// Copies the old colours to COLORTHEME1/2, sets FONTSIZE "20", turns an old ISSHORTCUTON
		// value of 1 into true, then writes VERSION 182 so this block is skipped next time.
		if(oldversion < 182)
		{
			int oldcolortheme1;
			int oldcolortheme2;
			oldcolortheme1 = oldbgcolor;
			oldcolortheme2 = oldbgcolor2;
			
			int tempshort = old.getInt("ISSHORTCUTON", 0);
			if (tempshort == 1)
			{
				isshortcuton = true;
			}
			
			oldversion = 182;
      		SharedPreferences.Editor editor = pref.edit();
			editor.putInt("COLORTHEME1", oldcolortheme1);
			editor.putInt("COLORTHEME2", oldcolortheme2);
			editor.putString("FONTSIZE", "20");
			editor.putBoolean("ISSHORTCUTON", isshortcuton);
			editor.putBoolean("ISDISPPREVIEW", isdisplaypreviewinshortcut);
			editor.commit();
      		
			SharedPreferences.Editor oldeditor = old.edit();
			oldeditor.putInt("VERSION", oldversion);
			oldeditor.commit();
		}
		// Reload the fields from what was just stored; onStart reads them again after update
		// returns.
		isshortcuton = pref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = pref.getBoolean("ISDISPPREVIEW", false);

		// The two calls differ in their second argument (0, then 1) and in which old content,
		// cleared content, clear state and colour theme they take.
		tldb.addRecord(0, 0, 0, 0, 0, 0, oldcontent, oldclearedcontent,
				getResources().getString(R.string.untitled), "", "0", "0", pref.getString("FONTSIZE", "20"), 
				Integer.toString(pref.getInt("COLORTHEME1", 0)),
				"0", Integer.toString(oldclearstate), "0", "", "", "", "", updatedatestr, updatedatestr);
		tldb.addRecord(0, 1, 0, 0, 0, 0, oldcontent2, oldclearedcontent2,
				getResources().getString(R.string.untitled), "", "0", "0", pref.getString("FONTSIZE", "20"), 
				Integer.toString(pref.getInt("COLORTHEME2", 1)),
				"0", Integer.toString(oldclearstate2), "0", "", "", "", "", updatedatestr, updatedatestr);
		
		// The marker is written last, after both records are added.
		writeStringToFile("/data/data/org.fenrinix.techoplus/updated.dat", "100");
		
	}
	
	/**
	 * Creates or truncates the file and writes the content's bytes in the platform default
	 * charset; any exception is swallowed, so the caller gets no failure signal.
	 */
	public void writeStringToFile(String filenameString, String content)
    {
		try
		{
			File wfile = new File(filenameString);
			wfile.createNewFile();
			BufferedOutputStream wbuffer = new BufferedOutputStream(new FileOutputStream(wfile));
			wbuffer.write(content.getBytes());
			wbuffer.close();
		}catch (Exception e)
		{
		}
    }
	
	private boolean isTechoPlusSyncDropboxServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Compares each running service's class name with the sync service's class name; the first
		// match returns true.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		{
			if (TechoPlusSyncDropboxService.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
