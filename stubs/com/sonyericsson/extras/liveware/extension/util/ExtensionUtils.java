// Stands in for ExtensionUtils of Sony's SmartExtension SDK.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

public class ExtensionUtils {

	// SharedPreferences where ExtensionService records the host's last accessory connection ("connected").
	public static final String ACCESSORY = "liveware_accessory";

	public static boolean areAnyAccessoriesConnected(Context context) {
		return context.getSharedPreferences(ACCESSORY, Context.MODE_PRIVATE).getBoolean("connected", false);
	}

	// An android.resource URI naming the resource, e.g. android.resource://<package>/drawable/<name>.
	public static String getUriString(Context context, int resId) {
		Resources res = context.getResources();
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
				+ res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId);
	}
}
