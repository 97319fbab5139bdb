package org.fenrinix.techoplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TechoPlusSmartExtensionReceiver extends BroadcastReceiver {

    /**
     * Handles the intent when it is received.
     * 
     * @param context
     *            The context of the receiver.
     * @param intent
     *            The intent to handle.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("TechoPLus", "onReceive: " + intent.getAction());
        intent.setClass(context, TechoPlusSmartExtensionService.class);
        context.startService(intent);
    }

}
