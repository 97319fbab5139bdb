/*
 * Reacts to an alarm broadcast by showing a short toast and logging how many alarms were
 * delivered.
 */
package org.fenrinix.techoplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class TechoAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Alarm Received!", Toast.LENGTH_SHORT).show(); 
		// The count defaults to 0 when the intent carries no EXTRA_ALARM_COUNT extra.
		Log.d("AlarmReceiver","Alarm Received! : " + intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0));
		
	}

}
