/*
 * Drives the watch extension service through broadcasts. send broadcasts an intent, idles so the
 * receiver runs, and runs one startCommand on a service built from the intent the receiver
 * started. A registration request and an accessory-connected event, sent through separate
 * instances, still count for later commands. start schedules one repeating alarm whose intent is
 * addTecho, and stop cancels it. addTecho inserts a notification event only after an accessory is
 * connected, and a view event deletes that event by id.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoPlusSmartExtensionTest {
	private static final String APP = "org.fenrinix.techoplus.smartextension.notification.action.";
	private static final String HOST = "com.sonyericsson.extras.liveware.";

	/**
	 * A new service instance is built for every call, so registration and connection state must
	 * outlive each instance for the later steps to work.
	 */
	private void send(Intent i) {
		Application c = (Application) TestData.context();
		c.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(TechoPlusSmartExtensionService.class, shadowOf(c).getNextStartedService())
				.create().startCommand(0, 1);
	}

	/**
	 * TAGCOLOR 3 picks the event image checked below.
	 */
	private Intent addTecho() {
		return new Intent(APP + "addTecho").putExtra("TECHOTITLE", "Title").putExtra("TECHOCONTENT", "Body")
				.putExtra("TAGCOLOR", 3);
	}

	@Test
	public void startSchedulesTheRepeatingAddAndStopCancelsIt() {
		AlarmManager am = (AlarmManager) TestData.context().getSystemService(Context.ALARM_SERVICE);
		send(new Intent(HOST + "REGISTRATION_REQUEST"));
		send(new Intent(HOST + "ACCESSORY_CONNECTION").putExtra("connected", true));
		send(new Intent(APP + "start"));
		List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The alarm repeats every 10000 ms.
		assertEquals(10000, alarms.get(0).getIntervalMs());
		Intent add = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(APP + "addTecho", add.getAction());
		// The alarm's own intent is run directly: it inserts nothing and shows no toast.
		Robolectric.buildService(TechoPlusSmartExtensionService.class, add).create().startCommand(0, 1);
		assertTrue(shadowOf(TestData.context().getContentResolver()).getInsertStatements().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		send(new Intent(APP + "stop"));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void addSendsAnEventOnlyWithAnAccessoryAndAViewEventDeletesIt() {
		ShadowContentResolver cr = shadowOf(TestData.context().getContentResolver());
		send(new Intent(HOST + "REGISTRATION_REQUEST"));
		send(addTecho());
		// Registered but with no accessory connected, addTecho inserts nothing and stays silent.
		assertTrue(cr.getInsertStatements().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());

		send(new Intent(HOST + "ACCESSORY_CONNECTION").putExtra("connected", true));
		send(addTecho());
		assertEquals(1, cr.getInsertStatements().size());
		// The event goes to the host's notification event table.
		assertEquals("content://com.sonyericsson.extras.liveware.aef.notification/event",
				cr.getInsertStatements().get(0).getUri().toString());
		ContentValues v = cr.getInsertStatements().get(0).getContentValues();
		assertEquals("Title", v.getAsString("display_name"));
		assertEquals("Body", v.getAsString("message"));
		// The tag colour is zero-padded to three digits in the label drawable's name.
		assertTrue(v.getAsString("profile_image_uri").endsWith("/drawable/smart_extension_label_003"));
		assertEquals("Sent to the watch.", ShadowToast.getTextOfLatestToast());

		send(new Intent(HOST + "VIEW_EVENT").putExtra("action", "action_1").putExtra("event_id", 7));
		// A view event for action_1 deletes the event row whose _id is event_id 7.
		assertEquals("_id=7", cr.getDeleteStatements().get(0).getWhere());
	}
}
