// Stands in for ExtensionService of Sony's SmartExtension SDK: the extension's service, started with the
// host's intents. It answers them through the hooks the extension overrides; the host's records (the
// registered sources, whether an accessory is connected) are kept in the extension's SharedPreferences.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {

	public static final String REGISTRATION_REQUEST = "com.sonyericsson.extras.liveware.REGISTRATION_REQUEST";
	public static final String VIEW_EVENT = "com.sonyericsson.extras.liveware.VIEW_EVENT";
	public static final String REFRESH_REQUEST = "com.sonyericsson.extras.liveware.REFRESH_REQUEST";
	public static final String ACCESSORY_CONNECTION = "com.sonyericsson.extras.liveware.ACCESSORY_CONNECTION";

	// The key names the extension to the host; this stand-in's host serves one extension and does not use it.
	public ExtensionService(String extensionKey) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (REGISTRATION_REQUEST.equals(action)) {
			// Each source of the extension gets an id, its place in the registration counted from 1.
			SharedPreferences.Editor sources = getSharedPreferences(NotificationUtil.SOURCES, MODE_PRIVATE).edit();
			ContentValues[] configurations = getRegistrationInformation().getSourceRegistrationConfigurations();
			for (int i = 0; i < configurations.length; i++) {
				sources.putLong(configurations[i].getAsString("extension_specific_id"), i + 1);
			}
			onRegisterResult(sources.commit());
		} else if (VIEW_EVENT.equals(action)) {
			onViewEvent(intent);
		} else if (REFRESH_REQUEST.equals(action)) {
			onRefreshRequest();
		} else if (ACCESSORY_CONNECTION.equals(action)) {
			getSharedPreferences(ExtensionUtils.ACCESSORY, MODE_PRIVATE).edit()
					.putBoolean("connected", intent.getBooleanExtra("connected", false)).commit();
		} else {
			return START_NOT_STICKY;
		}
		stopSelfCheck();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onViewEvent(Intent intent);

	protected abstract void onRefreshRequest();

	protected void onRegisterResult(boolean result) {
	}

	protected abstract RegistrationInformation getRegistrationInformation();

	protected abstract boolean keepRunningWhenConnected();

	protected void stopSelfCheck() {
		if (!keepRunningWhenConnected() || !ExtensionUtils.areAnyAccessoriesConnected(this)) {
			stopSelf();
		}
	}
}
