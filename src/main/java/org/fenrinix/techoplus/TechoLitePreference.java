/*
 * Shows the preference screen loaded from R.xml.preference and sets DONTSYNC to true in the
 * CURRENT preferences when leaving. Back returns to TechoLite and raises a flag so the later
 * onPause skips restarting TechoLiteStartupService; any other pause restarts it.
 */
package org.fenrinix.techoplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TechoLitePreference extends PreferenceActivity{
	
	/**
	 * Stays 0 until back is pressed; 1 stops onPause from starting the service.
	 */
	private int shortcutflag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.xml.preference);
	  shortcutflag=0;
	}
	public void onBackPressed (){
		shortcutflag=1;
		Intent intent=new Intent();
		intent.setClass (TechoLitePreference.this,
				org.fenrinix.techoplus.TechoLite.class);
		SharedPreferences currenttecholiteinfo=getSharedPreferences ("CURRENT",0);
		SharedPreferences.Editor editor=currenttecholiteinfo.edit();
		editor.putBoolean("DONTSYNC", true);
		editor.commit();
		startActivity(intent);
		finish (); //return to the parent activity (Techo Lite)
	}
	/**
	 * Leaving by home or a similar user action closes this screen, and onPause still starts the
	 * service because the flag stays 0.
	 */
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
		finish();
	}
	public void onPause(){
		super.onPause();
		SharedPreferences currenttecholiteinfo=getSharedPreferences ("CURRENT",0);
		SharedPreferences.Editor editor=currenttecholiteinfo.edit();
		editor.putBoolean("DONTSYNC", true);
		editor.commit();
		if (shortcutflag==0){
			Intent i = new Intent(this, TechoLiteStartupService.class);  
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startService(i);
		}
	}

}
