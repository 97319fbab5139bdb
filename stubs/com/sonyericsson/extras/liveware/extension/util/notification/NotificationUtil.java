// Stands in for NotificationUtil of Sony's SmartExtension SDK.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public class NotificationUtil {

	// SharedPreferences where ExtensionService records the registered sources' ids by extension-specific id.
	public static final String SOURCES = "liveware_sources";

	public static long getSourceId(Context context, String extensionSpecificId) {
		return context.getSharedPreferences(SOURCES, Context.MODE_PRIVATE).getLong(extensionSpecificId, -1);
	}

	public static int deleteEvents(Context context, String where, String[] selectionArgs) {
		return context.getContentResolver().delete(Notification.Event.URI, where, selectionArgs);
	}
}
