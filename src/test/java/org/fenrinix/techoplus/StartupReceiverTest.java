/*
 * Checks the boot path. A boot-completed broadcast makes the receiver start the startup service,
 * which must stop itself after its start command and post a shortcut notification under the
 * app-name resource id. One test seeds an old-style install with notes kept in preferences. It
 * expects them moved into notebook 0, a marker file written and the sync service started. The
 * other starts from a note already in the database. It expects the shortcut title to preview that
 * note, nothing to be migrated and no service to be started.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

	/**
	 * Fails unless the receiver started exactly the startup service and that service stopped
	 * itself. Returns the notification posted under the app-name id.
	 */
	private static Notification startUp() {
		Application app = (Application) TestData.context();
		new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TechoLiteStartupService.class.getName(), start.getComponent().getClassName());
		// Only create and startCommand are run, without destroy, so isStoppedBySelf shows whether
		// the service called stopSelf on its own.
		ServiceController<TechoLiteStartupService> c = Robolectric.buildService(TechoLiteStartupService.class, start).create().startCommand(0, 1);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
	}

	@Test
	public void bootMigratesOldNotesPostsShortcutAndStartsSync() throws Exception {
		TestData.freshInstall();
		Context ctx = TestData.context();
		// Old notes are strings in the SET preferences. ISSHORTCUTON is an int here, unlike the
		// boolean in the default preferences file used by the second test.
		ctx.getSharedPreferences("SET", 0).edit().putString("CONTENT", "old one").putString("CONTENT2", "old two")
				.putInt("ISSHORTCUTON", 1).commit();
		ctx.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISAUTOSYNCDROPBOX", true).commit();
		ctx.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).commit();
		Notification shortcut = startUp();
		// Masking checks that the ongoing bit is set, whatever other flags the notification
		// carries.
		assertEquals(Notification.FLAG_ONGOING_EVENT, shortcut.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("Techo Plus", shortcut.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		TechoLiteDatabase tldb = new TechoLiteDatabase(ctx);
		assertEquals("old one", tldb.readRecord(0, 0).content1);
		assertEquals("old two", tldb.readRecord(1, 0).content1);
		// Two migrated notes give a count of 1, because the count is the last position, not the
		// number of notes.
		assertEquals(1, tldb.getTechoLiteCount(0));
		assertEquals("100", Util.getStringFromFile("UTF-8", TestData.DATA_DIR + "/updated.dat"));
		// The sync service was started after the startup service, so it is the next intent left in
		// the queue.
		Intent sync = shadowOf((Application) ctx).getNextStartedService();
		assertEquals(TechoPlusSyncDropboxService.class.getName(), sync.getComponent().getClassName());
	}

	@Test
	public void shortcutPreviewsCurrentNoteWithoutMigratingAgain() throws Exception {
		TestData.installedWithNotes("a note whose first line is longer than thirty characters");
		TestData.context().getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISSHORTCUTON", true)
				.putBoolean("ISSTARTWITHLIST", true).putBoolean("ISDISPPREVIEW", true).putBoolean("ISAUTOSYNCDROPBOX", true)
				.putBoolean("ISONEDIRECTIONSYNC", true).commit();
		TestData.context().getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).commit();
		Notification shortcut = startUp();
		// The title is the app name, a colon and the first thirty characters of the current note.
		assertEquals("Techo Plus: a note whose first line is lon",
				shortcut.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, new TechoLiteDatabase(TestData.context()).getTechoLiteCount(0));
		// Null means nothing else was started after the startup service.
		assertNull(shadowOf((Application) TestData.context()).getNextStartedService());
	}
}
