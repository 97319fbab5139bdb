/*
 * A one-note editor screen built on TechoLiteDatabase. onResume loads the note and applies its
 * text size and color pair. onPause writes changed text back and stores notebook, page, line,
 * column and note number in the CURRENT preferences. onDestroy may push the notes to Dropbox.
 * Back, leaving via home and each hand-over all call finish(). handOver first commits DONTSYNC,
 * which onDestroy reads to skip the push and the next onResume clears. On start onCreate runs
 * update() while its marker file is missing.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editor: shows the note at CURRENTNUMBER of notebook 0, stores its text on pause and pushes
 * the notes to Dropbox on destroy unless DONTSYNC is set.
 */
@SuppressLint("SdCardPath")
public class TechoLite extends Activity implements View.OnClickListener {
	// Menu item ids are indexes into these two arrays.
	private static final int[] MENU_TITLES = { R.string.menu_settings , R.string.menu_import , R.string.menu_restore ,
			R.string.menu_dropbox , R.string.menu_alarm , R.string.menu_alarm_list } ;
	/**
	 * Must keep the same length and order as MENU_TITLES: onOptionsItemSelected picks the target
	 * by the selected item's id, which is its index there.
	 */
	private static final Class<?>[] MENU_TARGETS = { TechoLitePreference.class , TechoImporter.class , TechoLiteRestore.class ,
			TechoPlusSyncDropboxActivity.class , TechoPlusAlarmSettingActivity.class , TechoPlusAlarmListActivity.class } ;
	/**
	 * Note number read from CURRENT on each resume and written back unchanged on pause.
	 */
	private int currentnumber ;
	/**
	 * The note as loaded on resume; onPause compares the edited text with its content1 and reuses
	 * its other columns when saving.
	 */
	private TechoLiteRecord tlr ;
	private TechoLiteDatabase tldb ;
	/**
	 * Parallel color arrays indexed by the note's attr3, so one value picks both background and
	 * text color; an index past the end gives color 0.
	 */
	private TypedArray fontcolors , bgcolors ;
	private TextView techolitetitle ;
	private EditText techoliteedittext ;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState ) ;
		requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
		setContentView( R.layout.main ) ;
		tldb = new TechoLiteDatabase( this.getApplicationContext( ) ) ;
		// update() writes this file as its last step, so the migration keeps running on start
		// until that file exists.
		if ( !new File( "/data/data/org.fenrinix.techoplus/updated.dat" ).exists( ) ) {
			update( ) ;
		}
		fontcolors = getResources( ).obtainTypedArray( R.array.font_color_values ) ;
		bgcolors = getResources( ).obtainTypedArray( R.array.bg_color_values ) ;
		techolitetitle = (TextView) findViewById( R.id.techolite_title ) ;
		techoliteedittext = (EditText) findViewById( R.id.techolite_edittext ) ;
		findViewById( R.id.techolite_list_button ).setOnClickListener( this ) ;
		findViewById( R.id.techolite_menu_button ).setOnClickListener( this ) ;
	}
	
	public void onResume( ) {
		super.onResume( ) ;
		SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
		currentnumber = currenttecholiteinfo.getInt( "CURRENTNUMBER" , 0 ) ;
		tlr = tldb.readRecord( currentnumber , 0 ) ;
		techolitetitle.setText( tlr.content3.equals( "" ) ? getString( R.string.untitled ) : tlr.content3 ) ;
		techoliteedittext.setText( tlr.content1 ) ;
		// attr3 and attr2 must hold decimal integers, since parseInt throws on anything else, an
		// empty string included.
		techoliteedittext.setBackgroundColor( bgcolors.getColor( Integer.parseInt( tlr.attr3 ) , 0 ) ) ;
		techoliteedittext.setTextColor( fontcolors.getColor( Integer.parseInt( tlr.attr3 ) , 0 ) ) ;
		// attr2 is taken as the size in sp, the default unit of setTextSize.
		techoliteedittext.setTextSize( Integer.parseInt( tlr.attr2 ) ) ;
		SharedPreferences.Editor editor = currenttecholiteinfo.edit( ) ;
		// Clears the guard left by the screen that handed over, so leaving from here syncs again.
		editor.putBoolean( "DONTSYNC" , false ) ;
		editor.commit( ) ;
	}
	
	public void onPause( ) {
		super.onPause( ) ;
		// tlr is already loaded here because the lifecycle runs onResume before any onPause.
		String newtext = techoliteedittext.getText( ).toString( ) ;
		// The previous text is kept as content2.
		if ( !newtext.equals( tlr.content1 ) ) {
			tldb.updateRecordForTechoPlus( tlr.notebooknumber , tlr.pagenumber , tlr.coordinatex , tlr.coordinatey , newtext , tlr.content1 ,
					tlr.content3 , tlr.attr1 , tlr.attr2 , tlr.attr3 , tlr.attr4 , tlr.attr5 , tlr.attr6 , Util.getCurrentDate( ) ) ;
		}
		// Written on every pause, whether or not the text changed.
		SharedPreferences.Editor editor = getSharedPreferences( "CURRENT" , 0 ).edit( ) ;
		editor.putInt( "CURRENTNOTEBOOKNUMBER" , tlr.notebooknumber ) ;
		editor.putInt( "CURRENTPAGENUMBER" , tlr.pagenumber ) ;
		editor.putInt( "CURRENTLINE" , tlr.coordinatex ) ;
		editor.putInt( "CURRENTCOLUMN" , tlr.coordinatey ) ;
		editor.putInt( "CURRENTNUMBER" , currentnumber ) ;
		editor.commit( ) ;
	}
	
	/**
	 * Leaving through finish(), back or home pushes the notes to Dropbox, as TechoLiteList does.
	 */
	public void onDestroy( ) {
		SharedPreferences currenttecholiteinfo = getSharedPreferences( "CURRENT" , 0 ) ;
		SharedPreferences pref = getSharedPreferences( "org.fenrinix.techoplus_preferences" , 0 ) ;
		// All three must hold: sync linked (CURRENT), auto-sync chosen (settings) and no hand-over
		// flag; a missing key counts as false.
		if ( currenttecholiteinfo.getBoolean( "ISDROPBOXSYNCON" , false ) && pref.getBoolean( "ISAUTOSYNCDROPBOX" , false )
				&& !currenttecholiteinfo.getBoolean( "DONTSYNC" , false ) ) {
			DbxAccountManager mDbxAcctMgr = DbxAccountManager.getInstance( getApplicationContext( ) , "YOUR_DROPBOX_APP_KEY" , "YOUR_DROPBOX_APP_SECRET" ) ;
			if ( mDbxAcctMgr.hasLinkedAccount( ) ) {
				try {
					DbxFileSystem dbxFs = DbxFileSystem.forAccount( mDbxAcctMgr.getLinkedAccount( ) ) ;
					// Pushes the database records to dbxFs through TechoLiteDatabase before the
					// deletion pass below.
					tldb.convertDBRecordsToLocalFiles( dbxFs ) ;
					// In two-way mode remote deletions follow local ones.
					if ( !pref.getBoolean( "ISONEDIRECTIONSYNC" , false ) ) {
						for ( DbxFileInfo file : dbxFs.listFolder( new DbxPath( "/" ) ) ) {
							// Any remote name ending in txt with no matching local file in
							// notebook 0 is deleted; other names are left alone.
							if ( file.path.getName( ).endsWith( "txt" ) && !tldb.isLocalTXTFileExist( 0 , file.path.getName( ) ) ) {
								dbxFs.delete( file.path ) ;
							}
						}
					}
				} catch ( Exception e ) {
					// Any failure in getting the file system, pushing, listing or deleting is
					// reported as no data connection.
					e.printStackTrace( ) ;
					Toast.makeText( this , getResources( ).getString( R.string.err_nodataconnection ) , Toast.LENGTH_LONG ).show( ) ;
				}
			}
		}
		// Closed whether or not a push ran, and before super.onDestroy.
		tldb.closeDB( ) ;
		super.onDestroy( ) ;
	}
	
	public void onUserLeaveHint( ) {
		super.onUserLeaveHint( ) ;
		// Finishing when the user leaves, by home for one, makes that exit run onDestroy and its
		// push.
		finish( ) ;
	}
	
	public void onBackPressed( ) {
		finish( ) ;
	}
	
	public void onClick( View v ) {
		switch( v.getId( ) ) {
			case R.id.techolite_list_button:
				handOver( TechoLiteList.class , true ) ;
				break ;
			case R.id.techolite_menu_button:
				openOptionsMenu( ) ;
				break ;
		}
	}
	
	public boolean onCreateOptionsMenu( Menu menu ) {
		for ( int i = 0 ; i < MENU_TITLES.length ; i++ ) {
			// Each item's id and order are its array index, which onOptionsItemSelected relies on.
			menu.add( 0 , i , i , MENU_TITLES[i] ) ;
		}
		return true ;
	}
	
	/**
	 * Every target but the alarm list leads back to the editor, so only that hand-over pushes to
	 * Dropbox.
	 */
	public boolean onOptionsItemSelected( MenuItem item ) {
		Class<?> target = MENU_TARGETS[item.getItemId( )] ;
		handOver( target , target != TechoPlusAlarmListActivity.class ) ;
		return true ;
	}
	
	/**
	 * DONTSYNC is committed before finish(), because finish() leads to onDestroy, which reads it
	 * to decide on the push; the alarm setting screen is also given STATUS 0.
	 */
	private void handOver( Class<?> target , boolean dontsync ) {
		SharedPreferences.Editor editor = getSharedPreferences( "CURRENT" , 0 ).edit( ) ;
		editor.putBoolean( "DONTSYNC" , dontsync ) ;
		editor.commit( ) ;
		Intent intent = new Intent( this , target ) ;
		if ( target == TechoPlusAlarmSettingActivity.class ) {
			intent.putExtra( "STATUS" , 0 ) ;
		}
		startActivity( intent ) ;
		finish( ) ;
	}
	
	/**
	 * The one-time migration of the old "SET" notes that TechoLiteIntentReceiver and
	 * TechoLiteStartupService also run; it leaves notes 0 and 1 and writes updated.dat.
	 */
	private void update( ) {
		SharedPreferences old = getSharedPreferences( "SET" , 0 ) ;
		SharedPreferences pref = getSharedPreferences( "org.fenrinix.techoplus_preferences" , 0 ) ;
		// The preference copy runs only while the stored VERSION is below 182 and then sets it to
		// 182, so a second run of update() skips it.
		if ( old.getInt( "VERSION" , 0 ) < 182 ) {
			SharedPreferences.Editor ped = pref.edit( ) ;
			ped.putInt( "COLORTHEME1" , old.getInt( "COLOR" , 0 ) ) ;
			ped.putInt( "COLORTHEME2" , old.getInt( "COLOR2" , 0 ) ) ;
			ped.putString( "FONTSIZE" , "20" ) ;
			ped.putBoolean( "ISSHORTCUTON" , old.getInt( "ISSHORTCUTON" , 0 ) == 1 ) ;
			ped.putBoolean( "ISDISPPREVIEW" , false ) ;
			ped.commit( ) ;
			old.edit( ).putInt( "VERSION" , 182 ).commit( ) ;
		}
		String updatedatestr = Util.getCurrentDate( ) ;
		// Old CONTENT and CLEAREDCONTENT become note 0 and CONTENT2 and CLEAREDCONTENT2 note 1,
		// each with the settings font size and its own color theme; the second theme defaults to 1
		// where the first defaults to 0.
		tldb.addRecord( 0 , 0 , 0 , 0 , 0 , 0 , old.getString( "CONTENT" , "" ) , old.getString( "CLEAREDCONTENT" , "" ) ,
				getString( R.string.untitled ) , "" , "0" , "0" , pref.getString( "FONTSIZE" , "20" ) , Integer.toString( pref.getInt( "COLORTHEME1" , 0 ) ) ,
				"0" , Integer.toString( old.getInt( "CLEAR" , 0 ) ) , "0" , "" , "" , "" , "" , updatedatestr , updatedatestr ) ;
		tldb.addRecord( 0 , 1 , 0 , 0 , 0 , 0 , old.getString( "CONTENT2" , "" ) , old.getString( "CLEAREDCONTENT2" , "" ) ,
				getString( R.string.untitled ) , "" , "0" , "0" , pref.getString( "FONTSIZE" , "20" ) , Integer.toString( pref.getInt( "COLORTHEME2" , 1 ) ) ,
				"0" , Integer.toString( old.getInt( "CLEAR2" , 0 ) ) , "0" , "" , "" , "" , "" , updatedatestr , updatedatestr ) ;
		try {
			// A failed write is ignored; onCreate tests only that this file exists.
			FileOutputStream fos = new FileOutputStream( "/data/data/org.fenrinix.techoplus/updated.dat" ) ;
			fos.write( "100".getBytes( ) ) ;
			fos.close( ) ;
		} catch ( IOException e ) {
		}
	}
}
