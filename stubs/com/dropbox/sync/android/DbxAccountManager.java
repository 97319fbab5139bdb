// Stands in for DbxAccountManager of the Dropbox Sync SDK. Sign-in is not rebuilt: whether the
// account of an app key is linked is kept in the app's SharedPreferences "DbxAccountManager", so it
// lasts across restarts. The account's files are the folder named by the system property
// dropbox.root, else the folder "dropbox" in the app's files.
package com.dropbox.sync.android;

import java.io.File;
import java.lang.reflect.Method;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class DbxAccountManager {

	final Context context;
	final String appKey;

	private DbxAccountManager(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		return new DbxAccountManager(context.getApplicationContext(), appKey);
	}

	public boolean hasLinkedAccount() {
		return prefs().getBoolean(appKey, false);
	}

	// null when no account is linked
	public DbxAccount getLinkedAccount() {
		if (!hasLinkedAccount())
			return null;
		String root = System.getProperty("dropbox.root");
		return new DbxAccount(this, root != null ? new File(root) : new File(context.getFilesDir(), "dropbox"));
	}

	// Links at once, then hands RESULT_OK to the activity's onActivityResult on the main thread
	// once the current message is done, as Android returns the result of a started activity.
	public void startLink(final Activity activity, final int requestCode) {
		prefs().edit().putBoolean(appKey, true).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
							int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public void unlink() {
		prefs().edit().putBoolean(appKey, false).commit();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("DbxAccountManager", Context.MODE_PRIVATE);
	}
}
