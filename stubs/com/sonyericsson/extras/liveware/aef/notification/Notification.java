// Stands in for Notification of Sony's SmartExtension SDK (Liveware notification API): the host's event table.
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public class Notification {

	public static class Event {
		public static final Uri URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");
	}
}
