/*
 * A list screen for the notes of notebook 0 in TechoLiteDatabase, from which the user opens, adds
 * or deletes a note and then moves to the TechoLite screen. onCreate may start a background thread
 * that imports Dropbox files into the database, and that thread redraws the list on the UI thread
 * when it ends. onResume builds the layout and list; opening or adding a note saves the chosen
 * position and a DONTSYNC flag in the "CURRENT" preferences before switching screens. onDestroy
 * waits for the import thread, starts or stops the sync service, uploads records to Dropbox unless
 * DONTSYNC is set, and only then closes the database.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint("SdCardPath")
public class TechoLiteList extends Activity implements View.OnClickListener {
	/**
	 * Position of the chosen note: notebook, page and the two coordinates read from its record,
	 * plus currentnumber, the list index passed to readRecord. They are copied into the "CURRENT"
	 * preferences before leaving for TechoLite.
	 */
	private int currentnotebooknumber , currentpagenumber , currentline , currentcolumn , currentnumber ;
	private ListView techolitelistview ;
	private TechoLiteRecord tlr ;
	private TechoLiteDatabase tldb ;
	private List<Map<String, Object>> itemList ;
	private ItemAdapter itemListAdapter ;
	private LayoutAnimationController controller ;
	/**
	 * Stays 0 until the user opens or adds a note; onPause posts the shortcut notification only
	 * while it is 0, so switching to the editor posts none.
	 */
	private int shortcutflag ;
	private boolean israndomcolor , dontSync , isSyncDone ;
	private boolean isDropboxSyncOn , isAutoSyncDropbox , isOneDirectionSync ;
	private int defaultcolor ;
	private boolean isDeleteConfirmation , isStartWithList , isshortcuton ;
	/**
	 * Date from Util.getCurrentDate, refreshed in each onResume; used as both dates of a new
	 * record and as the fallback update date in refreshList.
	 */
	String updatedatestr ;
	private ConnectivityManager conMgr ;
	ProgressDialog dropboxSyncProgressDialog ;
	
	private DbxAccountManager mDbxAcctMgr ;
	private DbxFileSystem dbxFs ;
	/**
	 * Null unless onCreate started the startup import; onDestroy joins it when set.
	 */
	private Thread syncThread ;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState ) ;
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		tldb = new TechoLiteDatabase( this.getApplicationContext( ) ) ;
		shortcutflag = 0 ;
		
		// User settings; each flag defaults to false and the default colour to 0 when unset.
		SharedPreferences pref = getSharedPreferences( "org.fenrinix.techoplus_preferences" , 0 ) ;
		israndomcolor = pref.getBoolean( "ISRANDOMCOLOR" , false ) ;
		defaultcolor = pref.getInt( "DEFAULTCOLOR" , 0 ) ;
		isDeleteConfirmation = pref.getBoolean( "DELETECONFIRMATION" , false ) ;
		isAutoSyncDropbox = pref.getBoolean( "ISAUTOSYNCDROPBOX" , false ) ;
		isOneDirectionSync = pref.getBoolean( "ISONEDIRECTIONSYNC" , false ) ;
		isStartWithList = pref.getBoolean( "ISSTARTWITHLIST" , false ) ;
		isshortcuton = pref.getBoolean( "ISSHORTCUTON" , false ) ;
		
		// Per-session state that this screen reads here and writes before switching screens or
		// after deletes.
		SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
		dontSync = currenttecholiteinfo.getBoolean( "DONTSYNC" , false ) ;
		isDropboxSyncOn = currenttecholiteinfo.getBoolean( "ISDROPBOXSYNCON" , false ) ;
		// Once true, later creations of this screen skip the startup import; the import thread
		// sets it.
		isSyncDone = currenttecholiteinfo.getBoolean( "ISSYNCDONE" , false ) ;
		Log.d( "TECHOPLUS_DROPBOX" , "get isSyncDone: " + isSyncDone ) ;
		// start service for auto sync
		if ( isDropboxSyncOn && isAutoSyncDropbox ) {
			if ( !isTechoPlusSyncDropboxServiceRunning( ) ) {
				startService( new Intent( this , TechoPlusSyncDropboxService.class ) ) ;
			}
		}
		
		// two way sync when open the app if needed
		if ( !isOneDirectionSync && isDropboxSyncOn && isAutoSyncDropbox ) {
			Log.d( "TECHOPLUS_DROPBOX" , "start sync" ) ;
			conMgr = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE ) ;
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo( ) ;
			// getActiveNetworkInfo returns null when no network is active, so that case counts as
			// offline.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting( ) ;
			if ( isConnected ) {
				mDbxAcctMgr = DbxAccountManager.getInstance( getApplicationContext( ) , "YOUR_DROPBOX_APP_KEY" , "YOUR_DROPBOX_APP_SECRET" ) ;
				// Import only when no screen switch is pending, an account is linked and no import
				// has finished yet.
				if ( !dontSync && mDbxAcctMgr.hasLinkedAccount( ) && !isSyncDone ) {
					try {
						dbxFs = DbxFileSystem.forAccount( mDbxAcctMgr.getLinkedAccount( ) ) ;	
						dropboxSyncProgressDialog = new ProgressDialog( this ) ;
						dropboxSyncProgressDialog.setTitle( getResources( ).getString( R.string.dropboxsyncprogressdialogtitle ) ) ;
						dropboxSyncProgressDialog.setMessage( getResources( ).getString( R.string.dropboxsyncprogressdialogmessage ) ) ;
						dropboxSyncProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER ) ;
						// Not cancelable, so the list stays covered until the thread dismisses the
						// dialog.
						dropboxSyncProgressDialog.setCancelable( false ) ;
						dropboxSyncProgressDialog.show( ) ;
						syncThread = new Thread( new Runnable( ) {
							public void run( ) {
								try {
									SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
									SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
									// Cleared before work starts, so if the import dies midway the
									// next onCreate tries again.
									editor.putBoolean( "ISSYNCDONE" , false ) ;
									Log.d( "TECHOPLUS_DROPBOX" , "set isSyncDone to false" ) ;
									editor.commit( ) ;
									if ( dbxFs != null ) {
										// syncNowAndWait blocks until the first sync with the
										// server ends, which is why this runs off the UI thread;
										// the files must be present before they are turned into
										// records.
										if ( !dbxFs.hasSynced( ) ) {
											dbxFs.syncNowAndWait( ) ;
										}		
										tldb.convertLocalFilesToDBRecords( dbxFs ) ;
									 	// The list reads indices 0 through getTechoLiteCount(0),
									 	// so the count acts as the last valid index. A saved index
									 	// above it, for example 7 when the count is 5, is reset to
									 	// 0 and the first record's coordinates are saved in its
									 	// place.
									 	if ( currenttecholiteinfo.getInt( "CURRENTNUMBER" , 0 ) > tldb.getTechoLiteCount( currentnotebooknumber ) ) {
											currentnumber = 0 ;
										 	TechoLiteRecord tlrdt = tldb.readRecord( currentnumber , 0 ) ;
										 	editor = getSharedPreferences( "CURRENT" , 0 ).edit( ) ;
										 	editor.putInt( "CURRENTNOTEBOOKNUMBER" , tlrdt.notebooknumber ) ;
										 	editor.putInt( "CURRENTPAGENUMBER" , tlrdt.pagenumber ) ;
											editor.putInt( "CURRENTLINE" , tlrdt.coordinatex ) ;
											editor.putInt( "CURRENTCOLUMN" , tlrdt.coordinatey ) ;
											editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
											editor.putBoolean( "ISSYNCDONE" , true ) ;
											
											Log.d( "TECHOPLUS_DROPBOX" , "set isSyncDone to true" ) ;
											editor.commit( ) ;
									 	}
									}
									
									// Marked done after every path that ends without an exception,
									// including a null file system or no reset.
									editor = getSharedPreferences( "CURRENT" , 0 ).edit( ) ;
									editor.putBoolean( "ISSYNCDONE" , true ) ;
									Log.d( "TECHOPLUS_DROPBOX" , "set isSyncDone to true" ) ;
									editor.commit( ) ;
								} catch ( Exception e ) {
									e.printStackTrace( ) ;
									// toasts must be shown from the UI thread
									runOnUiThread( new Runnable( ) {
										public void run( ) {
											Toast.makeText(TechoLiteList.this, getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
										}
									} ) ;
								}
								// Back on the UI thread, the list is rebuilt with the imported
								// notes unless the screen is already gone.
								runOnUiThread( new Runnable( ) {
									public void run( ) {
										if ( !isDestroyed( ) ) {
											dropboxSyncProgressDialog.dismiss( ) ;
											refreshList( ) ;
										}
									}
								} ) ;
							}
						} ) ;
						syncThread.start( ) ;
					} catch ( Exception e ) {
						e.printStackTrace( ) ;
					}	
				}
			}
		}
	}
	
	/**
	 * The layout and list are rebuilt on every resume, so changes made in TechoLite show when the
	 * user comes back.
	 */
	public void onResume( ) {
		super.onResume( ) ;
		cancelNotification( ) ;
		updatedatestr = Util.getCurrentDate( ) ;
		AnimationSet set = new AnimationSet( true );
		
		// Each row fades in, slides down from 20% of its height above and grows to full size, all
		// in 100 ms.
		Animation animation = new AlphaAnimation( 0.0f , 1.0f ) ;
		animation.setDuration( 100 ) ;
		set.addAnimation( animation ) ;

		animation = new TranslateAnimation( Animation.RELATIVE_TO_SELF , 0.0f , Animation.RELATIVE_TO_SELF , 0.0f ,
				Animation.RELATIVE_TO_SELF , -0.2f , Animation.RELATIVE_TO_SELF , 0.0f ) ;
		animation.setDuration( 100 ) ;
		set.addAnimation( animation ) ;

		// Grows from 0.9 to 1.0 in width and from 0.4 to 1.0 in height, around the row's top-left
		// corner.
		animation = new ScaleAnimation( 0.9f , 1.0f , 0.4f , 1.0f );
		animation.setDuration( 100 ) ;
		set.addAnimation( animation ) ;

		// The 0.4 delay is a fraction of the 100 ms duration, so each row starts 40 ms after the
		// one before it.
		controller = new LayoutAnimationController( set , 0.4f ) ;
		
		// Must come before refreshList, which looks up the ListView in this layout.
		setContentView( R.layout.techolitelist ) ;
		
		refreshList( ) ;
		techolitelistview.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
			public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {
				// Row position equals the readRecord index in notebook 0, the same order
				// refreshList built the rows in.
				tlr = tldb.readRecord( position , 0 ) ;
				currentnotebooknumber = tlr.notebooknumber ;
				currentpagenumber = tlr.pagenumber ;
				currentline = tlr.coordinatex ;
				currentcolumn = tlr.coordinatey ;
				currentnumber = position ;
				
				SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
			 	SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
			 	editor.putInt( "CURRENTNOTEBOOKNUMBER" , currentnotebooknumber ) ;
			 	editor.putInt( "CURRENTPAGENUMBER" , currentpagenumber ) ;
				editor.putInt( "CURRENTLINE" , currentline ) ;
				editor.putInt( "CURRENTCOLUMN" , currentcolumn ) ;
				editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
				// DONTSYNC true makes the onDestroy that follows finish() skip the Dropbox upload.
				editor.putBoolean( "DONTSYNC" , true ) ;
				editor.commit( ) ;
				
				// Keeps the onPause caused by this switch from posting the shortcut notification.
				shortcutflag = 1 ;
				Intent intent = new Intent( ) ;
				intent.setClass( TechoLiteList.this , TechoLite.class ) ;
				startActivity( intent ) ;
				finish( ) ;
			}
		}) ;
		techolitelistview.setItemsCanFocus( false ) ;
		
		View techolitelistbutton = findViewById( R.id.tllbt1 ) ;
		techolitelistbutton.setOnClickListener( this ) ;
		
		// Cleared on each resume, so a later destroy that does not go through the editor does
		// upload.
		SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
	 	SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
	 	editor.putBoolean( "DONTSYNC" , false ) ;
		editor.commit( ) ;
	}
	
	public void onPause( ) {
		super.onPause( ) ;
		// Notification only when the shortcut setting is on and the user is leaving without
		// opening a note.
		if ( isshortcuton ) {
			if ( shortcutflag == 0 ) {
				setNotification( ) ;
			}
		}
	}
	
	public void onStop( ) {
		super.onStop( ) ;
	}
	
	public void onDestroy( ) {
		// The startup import must end before the upload below and the close use the database.
		if ( syncThread != null ) {
			try {
				// Blocks the UI thread until the import ends, so the import and the upload never
				// use the database at once.
				syncThread.join( ) ;
			} catch ( InterruptedException e ) {
				e.printStackTrace( ) ;
			}
		}
		// start service for auto sync
		if ( isDropboxSyncOn && isAutoSyncDropbox ) {
			if ( !isTechoPlusSyncDropboxServiceRunning( ) ) {
				startService( new Intent( this , TechoPlusSyncDropboxService.class ) ) ;
			}
		}
		// Turning auto sync off in the settings stops a running sync service here.
		if ( !isAutoSyncDropbox ) {
			if ( isTechoPlusSyncDropboxServiceRunning( ) ) {
				stopService( new Intent( this , TechoPlusSyncDropboxService.class ) ) ;
			}
		}
		// Two-way upload: records are written to Dropbox, then remote .txt files with no local
		// match and any ".upd" file are deleted.
		if ( !isOneDirectionSync && isDropboxSyncOn && isAutoSyncDropbox ) {
			Log.d( "TECHOPLUS_DROPBOX" , "start sync" ) ;
		   	conMgr = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE ) ;
		   	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo( ) ;
		   	boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting( ) ;
		   	if ( isConnected ) {
				mDbxAcctMgr = DbxAccountManager.getInstance( getApplicationContext( ) , "YOUR_DROPBOX_APP_KEY" , "YOUR_DROPBOX_APP_SECRET" ) ;
				
				SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
				// Read again from the preferences because onResume and the click handlers change
				// it after onCreate.
				dontSync = currenttecholiteinfo.getBoolean( "DONTSYNC" , false ) ;
				if ( !dontSync ) {
					if ( mDbxAcctMgr.hasLinkedAccount( ) ) {
						SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
						// Set for the upload's duration and cleared after it whether or not an
						// exception occurred, since the catch does not return.
						editor.putBoolean( "DONTSYNC" , true ) ;
						editor.commit( ) ;
						try {
							dbxFs = DbxFileSystem.forAccount( mDbxAcctMgr.getLinkedAccount( ) ) ;
							DbxPath parentPath = new DbxPath( "/" ) ;
							if ( dbxFs != null ) {
								// Records are written out first so the listing below already holds
								// them and none is taken as stale.
								tldb.convertDBRecordsToLocalFiles( dbxFs ) ;
								List<DbxFileInfo> entries = dbxFs.listFolder( parentPath ) ;
								for ( DbxFileInfo file : entries ) {
									DbxFile testFile = dbxFs.open( file.path ) ;
									try {
										if ( !tldb.isLocalTXTFileExist( 0 , testFile.getPath( ).getName( ) ) ) {
											// For example "note12.txt" ends in "txt" and is
											// deleted when it has no local match. A name shorter
											// than three characters makes substring throw, which
											// the outer catch turns into the toast and ends the
											// loop.
											if ( file.path.getName( ).substring( file.path.getName( ).length( ) - 3 ).equals( "txt" ) ) {
												dbxFs.delete( file.path ) ;
											}
										}
										if ( file.path.getName( ).equals( ".upd" ) ) {
											dbxFs.delete( file.path ) ;
										}
									} finally {
										// Each file opened for the check is closed even when a
										// delete throws.
										testFile.close( ) ;
									}
								}
							}
						} catch ( Exception e ) {
							e.printStackTrace( ) ;
							Toast.makeText( this , getResources( ).getString( R.string.err_nodataconnection ) , Toast.LENGTH_LONG ).show( ) ;
						}
						editor.putBoolean( "DONTSYNC" , false ) ;
						editor.commit( ) ;
					}
				}
		   	} else {
		   		Toast.makeText( this , getResources( ).getString( R.string.err_nodataconnection ) , Toast.LENGTH_LONG ).show( ) ;
		   	}
		} else if ( isOneDirectionSync && isDropboxSyncOn && isAutoSyncDropbox ) {
			Log.d( "TECHOPLUS_DROPBOX" , "start one-direction sync" ) ;
		   	conMgr = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE ) ;
		   	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo( ) ;
		   	boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting( ) ;
		   	if ( isConnected ) {
				mDbxAcctMgr = DbxAccountManager.getInstance( getApplicationContext( ) , "YOUR_DROPBOX_APP_KEY" , "YOUR_DROPBOX_APP_SECRET" ) ;
				
				SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
				dontSync = currenttecholiteinfo.getBoolean( "DONTSYNC" , false ) ;
				if ( !dontSync ) {
					if ( mDbxAcctMgr.hasLinkedAccount( ) ) {
						SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
						editor.putBoolean( "DONTSYNC" , true ) ;
						editor.commit( ) ;
						try {
							dbxFs = DbxFileSystem.forAccount( mDbxAcctMgr.getLinkedAccount( ) ) ;
							if ( dbxFs != null ) {
								tldb.convertDBRecordsToLocalFiles( dbxFs ) ;
							}
						} catch ( Exception e ) {
							e.printStackTrace( ) ;
							Toast.makeText(TechoLiteList.this, getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
						}
						editor.putBoolean( "DONTSYNC" , false ) ;
						editor.commit( ) ;
					}
				}
		   	} else {
				Toast.makeText(TechoLiteList.this, getResources().getString(R.string.err_nodataconnection), Toast.LENGTH_LONG).show();
		   	}
		}
		// Closed last, after the join and the upload, since both use the database.
		tldb.closeDB( ) ;
		super.onDestroy( ) ;
	}
	
	public void onUserLeaveHint( ) {
		super.onUserLeaveHint( ) ;
		// Leaving by Home finishes the screen, so onDestroy and its upload run; onPause has
		// already posted the notification.
		finish( ) ;
	}
	
	/**
	 * Builds one row map per record, index 0 through getTechoLiteCount(0). ITEMNAME is the
	 * record's content3, or the "untitled" text when empty. CREATEDATE joins the creation and
	 * update dates with "_", which getView splits apart again.
	 */
	private void refreshList( ) {
		String tempcname ;
		techolitelistview = (ListView) findViewById( R.id.tlllv1 ) ;
		itemList = new ArrayList<Map<String, Object>>( ) ;
		// The count is read again on each pass, so the loop makes count + 1 rows.
		for ( int i = 0 ; i < tldb.getTechoLiteCount( 0 ) + 1 ; i++ ) {
			Map<String, Object> map = new HashMap<String, Object>( ) ;
			tlr = tldb.readRecord( i , 0 ) ;
			if ( tlr.content3.equals( "" ) ) {
				tempcname = getString( R.string.untitled ) ;
				map.put( "ITEMNAME" , tempcname ) ;
			} else {
				map.put( "ITEMNAME" , tlr.content3 ) ;
			}
			try {
				// An empty update date shows the creation date; a null one throws and the current
				// date is used instead.
				if ( tlr.updatedate.equals( "" ) ) {
					tlr.updatedate = tlr.createdate ;
				}
			} catch ( NullPointerException e ) {
				tlr.updatedate = updatedatestr ;
			}
			// String concatenation turns a null date into the text "null", which getView checks
			// for.
			map.put( "CREATEDATE" , tlr.createdate + "_" + tlr.updatedate ) ;
			itemList.add(map);
		}
		itemListAdapter = new ItemAdapter( this , itemList ) ;
		techolitelistview.setAdapter( itemListAdapter ) ;
		techolitelistview.setLayoutAnimation( controller ) ;
	}
	
	public void onClick( View v ) {
		String randomcolor ;
		
		switch( v.getId( ) ) {
			case R.id.tllbt1:
				if ( israndomcolor ) {
					Random random = new Random( ) ;
					// Picks a colour index from 0 to 24; otherwise the saved default colour is
					// used.
					randomcolor = Integer.toString( Math.abs( random.nextInt( ) ) % 25 ) ;
				} else {
					randomcolor = Integer.toString( defaultcolor ) ;
				}
				// New note in notebook 0 on a page one above the highest page in use, at
				// coordinates 0 and 0, titled "untitled" and stamped with today's date as both
				// dates.
				tldb.addRecord( 0 , tldb.getTechoLiteMaxPagenumber( 0 ) + 1 , 0 , 0 , 0 , 0 , "" , "" ,
						getResources( ).getString( R.string.untitled ) , "" , "0" , "0" , "20" , randomcolor , "0" , "0" , "0" , "" , "" , "" , "" , updatedatestr , updatedatestr ) ;
				// After the add, the record at the last index refreshList would show is read back
				// to get the new note's coordinates.
				currentnumber = tldb.getTechoLiteCount( currentnotebooknumber ) ;
				tlr = tldb.readRecord( currentnumber , 0 ) ;
				currentnotebooknumber = tlr.notebooknumber ;
				currentpagenumber = tlr.pagenumber ;
				currentline = tlr.coordinatex ;
				currentcolumn = tlr.coordinatey ;
				shortcutflag = 1 ;
				
				SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
			 	SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
			 	editor.putInt( "CURRENTNOTEBOOKNUMBER" , currentnotebooknumber ) ;
			 	editor.putInt( "CURRENTPAGENUMBER" , currentpagenumber ) ;
				editor.putInt( "CURRENTLINE" , currentline ) ;
				editor.putInt( "CURRENTCOLUMN" , currentcolumn ) ;
				editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
				// As in the row click, DONTSYNC makes the following onDestroy skip the upload.
				editor.putBoolean( "DONTSYNC" , true ) ;
				editor.commit( ) ;
				
				Intent intent = new Intent( ) ;
				intent.setClass( TechoLiteList.this , TechoLite.class ) ;
				startActivity( intent ) ;
				finish( ) ;
				break ;
		} // end switch
	} // end onClick
	
	public void onBackPressed( ) {
		// When the app did not open on this list, Back returns to TechoLite; otherwise it just
		// closes.
		if ( !isStartWithList ) {
			Intent intent = new Intent( ) ;
			intent.setClass( TechoLiteList.this , TechoLite.class ) ;
			startActivity( intent ) ;
		}
		finish( ) ;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showYesNoDialog( Context context , String title , String text , DialogInterface.OnClickListener listener ) {
		AlertDialog.Builder ad = new AlertDialog.Builder( context ) ;
		ad.setTitle( title ) ;
		ad.setMessage( text ) ;
		ad.setPositiveButton( getResources( ).getString( R.string.ok ) , listener ) ;
		ad.setNegativeButton( getResources( ).getString( R.string.cancel ) , listener ) ;
		ad.create( ) ;
		ad.show( ) ;
	}
	
	private boolean isTechoPlusSyncDropboxServiceRunning( ) {
		final ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE ) ;
		// Integer.MAX_VALUE asks for every running service, so the search is not cut short.
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices( Integer.MAX_VALUE ) ;
		for ( ActivityManager.RunningServiceInfo runningServiceInfo : services ) {
			// Matched by class name against this app's sync service.
			if ( TechoPlusSyncDropboxService.class.getName( ).equals( runningServiceInfo.service.getClassName( ) ) ) {
				return true ;
			}
		}
		return false ;
	}
	
	private void setNotification( ) {
		NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE ) ;
		Notification notification = new Notification( R.drawable.noti , getString( R.string.app_name ) , System.currentTimeMillis( ) ) ;
		Intent intent = new Intent( this , TechoPlusSplashScreenActivity.class ) ;
		// An ongoing notification cannot be swiped away; tapping it opens the splash screen.
		notification.flags = Notification.FLAG_ONGOING_EVENT ;
		PendingIntent contextIntent = PendingIntent.getActivity( this , 0 , intent , 0 ) ;
		notification.setLatestEventInfo( getApplicationContext( ) , getString( R.string.app_name ) , getString( R.string.notification_info ) , contextIntent ) ;
		// R.string.app_name is the notification id, the same one cancelNotification clears on
		// resume.
		notificationManager.notify( R.string.app_name , notification ) ;
	}

	private void cancelNotification( ) {
		NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE ) ;
		notificationManager.cancel( R.string.app_name ) ;
	}
	
	/**
	 * Binds the row maps from refreshList to row views. Every item id is 0, so clicks rely on the
	 * position alone.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater ;
		private List<Map<String, Object>> itemList ;

		public ItemAdapter( Context context , List<Map<String, Object>> til ) {
			mInflater = LayoutInflater.from( context ) ;
			itemList = til ;
		}

		public int getCount( ) {
			return itemList.size( ) ;
		}

		public Object getItem( int position ) {
			return itemList.get( position ) ;
		}

		public long getItemId( int position ) {
			return 0 ;
		}

		public View getView( int pos , View convertView , ViewGroup parent ) {
			final int itemposition = pos ;
			TechoLiteListViewHolder holder ;
			// New row views get a holder of their child views; recycled ones reuse the holder
			// stored in their tag.
			if ( convertView == null ) {
				holder = new TechoLiteListViewHolder( ) ;
				
				convertView = mInflater.inflate( R.layout.techolitelistitemrow , null ) ;
				holder.tagcolor = (ImageView) convertView.findViewById( R.id.tlliv1 ) ;
				holder.itemname = (TextView) convertView.findViewById( R.id.tlltv1 ) ;
				holder.deletebutton = (ImageButton) convertView.findViewById( R.id.tllib1 ) ;
				holder.createdate = (TextView) convertView.findViewById( R.id.tlltv2 ) ;
				holder.spliter = (ImageView) convertView.findViewById( R.id.tlliv2 ) ;
				
				convertView.setTag( holder ) ;
			} else {
				holder = (TechoLiteListViewHolder) convertView.getTag( ) ;
			}
			holder.tagcolor.setFocusable( false ) ;
			holder.tagcolor.setFocusableInTouchMode( false ) ;
				
			holder.itemname.setText( (String) itemList.get( pos ).get( "ITEMNAME" ) ) ;
			holder.itemname.setFocusable( false ) ;
			holder.itemname.setFocusableInTouchMode( false ) ;

			if ( itemList.get( pos ) != null ) {
				String temp = (String) itemList.get( pos ).get( "CREATEDATE" ) ;
				// An empty update date leaves the string ending in "_", and split drops the
				// trailing empty part, giving one element and the "-" text.
				String temps[] = temp.split( "_" ) ;
				String create = temps[0] ;
				if ( temps.length > 1 ) {
					String update = temps[1] ;
					if ( create == null || create.equals( "" ) || create.equals( "null" ) || update == null
							|| update.equals( "" ) || update.equals( "null" ) ) {
						holder.createdate.setText( "-" ) ;
					} else {
						int mYear , mMonth , mDay ;
						String[] date = create.split( "-" ) ;
						if ( date[0].equals( "null" ) || date[0] == null || date[0].equals( "" ) ) {
						} else {
							mYear = Integer.parseInt( date[0] );
							mMonth = Integer.parseInt( date[1] );
							mDay = Integer.parseInt( date[2] );
							
							int mYear2 , mMonth2 , mDay2 ;
							String[] date2 = update.split( "-" ) ;
							mYear2 = Integer.parseInt( date2[0] );
							mMonth2 = Integer.parseInt( date2[1] ) ;
							mDay2 = Integer.parseInt( date2[2] ) ;
							// Dates are read as year-month-day with a month from 0; "2013-3-9" as
							// the creation date shows as "4-9-2013".
							holder.createdate.setText( (mMonth + 1) + "-" + mDay + "-" + mYear + " |  " + (mMonth2 + 1) + "-" + mDay2 + "-" + mYear2 ) ;
						}
					}
				} else {
					holder.createdate.setText( "-" ) ;
				}
			}
			// Set again on each bind, so a recycled view deletes the record of its current
			// position, captured in itemposition.
			holder.deletebutton.setOnClickListener( new View.OnClickListener( ) {
						public void onClick( View v ) {
							// Rows number count + 1, so a count above 0 means at least two notes;
							// the last note cannot be deleted.
							if ( tldb.getTechoLiteCount( 0 ) > 0 ) {
								// The dialog appears when isDeleteConfirmation is true; when false
								// the record is deleted at once.
								if ( isDeleteConfirmation ) {
									showYesNoDialog( TechoLiteList.this , null ,
										getResources( ).getString( R.string.delete_confirmation ) , new DialogInterface.OnClickListener( ) {
											public void onClick( DialogInterface dialog , int which ) {
												switch ( which ) {
												case DialogInterface.BUTTON_POSITIVE:
													tlr = tldb.readRecord( itemposition , 0 ) ;
													// The row's record is read again to get the four
													// values deleteRecord keys on.
													tldb.deleteRecord( tlr.notebooknumber , tlr.pagenumber , tlr.coordinatex , tlr.coordinatey ) ;
													// Selection index goes back to 0, and DONTSYNC is
													// cleared so the next onDestroy uploads the change.
													currentnumber = 0 ;
													SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
												 	SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
												 	editor.putInt( "CURRENTNOTEBOOKNUMBER" , currentnotebooknumber ) ;
												 	editor.putInt( "CURRENTPAGENUMBER" , currentpagenumber ) ;
													editor.putInt( "CURRENTLINE" , currentline ) ;
													editor.putInt( "CURRENTCOLUMN" , currentcolumn ) ;
													editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
													editor.putBoolean( "DONTSYNC" , false ) ;
													editor.commit( ) ;
													// Rebuilds the rows and installs a new adapter.
													refreshList( ) ;
													break ;
												case DialogInterface.BUTTON_NEGATIVE:
												}
											}
										} ) ;
									} else {
										tlr = tldb.readRecord( itemposition , 0 ) ;
										tldb.deleteRecord( tlr.notebooknumber , tlr.pagenumber , tlr.coordinatex , tlr.coordinatey ) ;
										currentnumber = 0 ;
										SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
									 	SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
									 	editor.putInt( "CURRENTNOTEBOOKNUMBER" , currentnotebooknumber ) ;
									 	editor.putInt( "CURRENTPAGENUMBER" , currentpagenumber ) ;
										editor.putInt( "CURRENTLINE" , currentline ) ;
										editor.putInt( "CURRENTCOLUMN" , currentcolumn ) ;
										editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
										editor.putBoolean( "DONTSYNC" , false ) ;
										editor.commit( ) ;
										refreshList( ) ;
									}
							}
							
						} // end onClick
					});
			// A count of 0 means only one row, whose delete button is hidden.
			if ( tldb.getTechoLiteCount( 0 ) == 0 ) {
				holder.deletebutton.setVisibility( View.INVISIBLE ) ;
			} else {
				holder.deletebutton.setVisibility( View.VISIBLE ) ;
			}
			// Non-focusable children let row taps reach the list's OnItemClickListener instead of
			// the ImageButton taking focus.
			holder.deletebutton.setFocusable( false ) ;
			holder.deletebutton.setFocusableInTouchMode( false ) ;
			
			holder.createdate.setFocusable( false ) ;
			holder.createdate.setFocusableInTouchMode( false ) ;
			holder.spliter.setFocusable( false ) ;
			holder.spliter.setFocusableInTouchMode( false ) ;

			return convertView ;
		}
	  }
	
	/**
	 * Creates the Dropbox file at fileName if absent or opens it if present, then writes content
	 * into it and closes it; an IOException is only printed.
	 */
	private void writeStringToDropboxFile( DbxFileSystem dbxFs , String fileName , String content ) {
		DbxPath mPath = new DbxPath( fileName ) ;
		DbxFile testFile ;
		try {
			if ( !dbxFs.exists( mPath ) ) {
				testFile = dbxFs.create( mPath ) ;
			} else {
				testFile = dbxFs.open( mPath ) ;
			}
			testFile.writeString( content ) ;
			testFile.close( ) ;
		} catch ( IOException e ) {
			e.printStackTrace( ) ;
		}
	}
}
