/*
 * A started, unbound service that keeps the linked Dropbox file system in step with the server.
 * Each start reads "ISSYNCDONE", opens the linked account's file system, and registers at most one
 * listener on the root path. Every change notification spawns a thread that writes "ISSYNCDONE"
 * false in "CURRENT", blocks in syncNowAndWait, then writes true, sharing that flag with the
 * splash screen. onCreate asks to stop when no network is active, and onDestroy removes the
 * listener.
 */
package org.fenrinix.techoplus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

public class TechoPlusSyncDropboxService extends Service {

	private DbxAccountManager mDbxAcctMgr;
    private DbxFileSystem dbxFs;
	/**
	 * A snapshot of "ISSYNCDONE" taken in onStartCommand; the listener threads do not refresh it.
	 */
	private boolean isSyncDone;
	private DbxFileSystem.PathListener pathListener;
	@Override
	public void onCreate() {
		super.onCreate();
		//checking whether the network is available or not;
	    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isConnected = false;
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()){
	    	isConnected = true;
	    }
        // Without an active network the user is told, and the service asks to stop itself.
        if(!isConnected){
			Toast.makeText(this, this.getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
			stopSelf();
        }
	}

	@SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		
		SharedPreferences currenttecholiteinfo;
		//get sync info
		currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
		isSyncDone = currenttecholiteinfo.getBoolean("ISSYNCDONE", false);
	    // Link the account
	    mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	    try {
	    	// Without a linked account, dbxFs stays null and no listener is registered.
	    	if(mDbxAcctMgr!=null&&mDbxAcctMgr.hasLinkedAccount()){
	    		dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			}
			// One listener per service, however often it is started; onDestroy removes it.
			if (dbxFs != null && pathListener == null) {
				// Watching "/" with PATH_OR_CHILD reports changes anywhere below the root.
				DbxPath parentPath = new DbxPath("/");
				pathListener = new DbxFileSystem.PathListener() {
					@Override
					public void onPathChange(final DbxFileSystem fileSystem,
							final DbxPath changedPath, final Mode mode) {
						//when there is a change, just sync now;
				    	new Thread(new Runnable(){
				    	
							@Override
							public void run() {
								if(isSyncDone){
									Log.d("TECHOPLUS_DROPBOX", "Service is syncing");
									try {
										//sync
										SharedPreferences currenttecholiteinfo;
										SharedPreferences.Editor editor;
										currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
										editor = currenttecholiteinfo.edit();
										// False before the sync and true after. If a DbxException
										// is thrown, the flag stays false.
										editor.putBoolean("ISSYNCDONE", false);
										editor.commit();
										dbxFs.syncNowAndWait();
										editor.putBoolean("ISSYNCDONE", true);
										editor.commit();
									} catch (DbxException e) {
										e.printStackTrace();
										// This thread has no looper; the toast is shown on the main one.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(TechoPlusSyncDropboxService.this, TechoPlusSyncDropboxService.this.getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
											}
										});
									}
				        		}
								else{
									Log.d("TECHOPLUS_DROPBOX", "Service not sync because other process is synchronizing. But currently it will still run");
									try {
										//sync
										SharedPreferences currenttecholiteinfo;
										SharedPreferences.Editor editor;
										currenttecholiteinfo = getSharedPreferences("CURRENT", 0);
										editor = currenttecholiteinfo.edit();
										editor.putBoolean("ISSYNCDONE", false);
										editor.commit();
										dbxFs.syncNowAndWait();
										editor.putBoolean("ISSYNCDONE", true);
										editor.commit();
									} catch (DbxException e) {
										e.printStackTrace();
										// This thread has no looper; the toast is shown on the main one.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(TechoPlusSyncDropboxService.this, TechoPlusSyncDropboxService.this.getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
				    	}).start();	
	
					}

				};
				// The listener is kept in a field so onDestroy can remove this exact instance.
				dbxFs.addPathListener(pathListener, parentPath, DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
			}
		} catch (DbxException e) {
			e.printStackTrace();
			// Without the file system there is nothing to sync; say so and stop.
			Toast.makeText(this, this.getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
			stopSelf();
		}
	    // START_STICKY asks the system to recreate the service if its process is killed.
	    return START_STICKY;
    }
	
    @Override
    public void onDestroy(){
		super.onDestroy();
		// pathListener is set only when dbxFs was non-null, so dbxFs is usable here.
		if (pathListener != null) {
			dbxFs.removePathListenerAll(pathListener);
		}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through startService.
		return null;
	}
}
