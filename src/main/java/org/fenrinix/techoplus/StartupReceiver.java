/*
 * Starts TechoLiteStartupService whenever any broadcast reaches this receiver, without checking
 * which action the incoming intent carries.
 */
package org.fenrinix.techoplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, TechoLiteStartupService.class);  
        service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        context.startService(service);
		
	}

}
