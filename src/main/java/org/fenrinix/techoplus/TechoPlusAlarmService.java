/*
 * A service with no work of its own; onBind returns null, so binding to it is refused.
 */
package org.fenrinix.techoplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TechoPlusAlarmService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

}
