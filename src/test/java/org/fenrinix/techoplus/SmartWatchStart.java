/*
 * Plays the accessory host's side against the smart-watch extension. Each step calls the receiver
 * with a host or app intent, then builds, starts and destroys the service the receiver started.
 * The steps run in a fixed order: registration, accessory connection, app start, adding a note,
 * app stop. Between steps the test prints the alarm count, the rows the service inserted through
 * the content resolver, and its latest toast.
 */
package org.fenrinix.techoplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Does the Liveware host's part: registers the extension, connects a watch, sends a note to it and stops. */
@RunWith(RobolectricTestRunner.class)
public class SmartWatchStart {
	/**
	 * Prefix for actions the host sends; APP is the prefix of the extension's own actions.
	 */
	private static final String HOST = "com.sonyericsson.extras.liveware.";
	private static final String APP = "org.fenrinix.techoplus.smartextension.notification.action.";

	@Test
	public void start() {
		send(new Intent(HOST + "REGISTRATION_REQUEST"));
		send(new Intent(HOST + "ACCESSORY_CONNECTION").putExtra("connected", true));
		send(new Intent(APP + "start"));
		AlarmManager alarms = (AlarmManager) TestData.context().getSystemService(Context.ALARM_SERVICE);
		// This count and the one printed after stop show what the service's start and stop do to
		// scheduled alarms.
		System.out.println("start: alarms scheduled " + shadowOf(alarms).getScheduledAlarms().size());
		// The extras carry the note's title, its body and a tag colour index.
		send(new Intent(APP + "addTecho").putExtra("TECHOTITLE", "Shopping").putExtra("TECHOCONTENT", "Buy milk")
				.putExtra("TAGCOLOR", 3));
		// The shadow resolver records inserts instead of writing to a provider, so every insert
		// made so far in the test is listed.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(TestData.context().getContentResolver()).getInsertStatements()) {
			System.out.println("event inserted into " + insert.getUri() + ": " + insert.getContentValues());
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		send(new Intent(APP + "stop"));
		System.out.println("stop: alarms scheduled " + shadowOf(alarms).getScheduledAlarms().size());
	}

	// The host broadcasts to the app's receiver, which starts the extension service with the intent.
	private static void send(Intent intent) {
		// The receiver is called directly, as the host's broadcast would call it, and is expected
		// to start the extension service.
		new TechoPlusSmartExtensionReceiver().onReceive(TestData.context(), intent);
		Intent started = shadowOf((Application) TestData.context()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1. destroy runs right after, so each
		// step gets a new service instance.
		Robolectric.buildService(TechoPlusSmartExtensionService.class, started).create().startCommand(0, 1).destroy();
	}
}
