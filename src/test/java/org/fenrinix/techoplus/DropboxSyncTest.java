/*
 * Robolectric tests of Dropbox sync: linking and unlinking on TechoPlusSyncDropboxActivity, the
 * flags it keeps in the CURRENT and settings preferences, its behaviour with no network, and
 * TechoPlusSyncDropboxService reacting to changes under the Dropbox root. The helpers open the
 * same preference files and account manager as the app, so the tests read the state the app
 * writes. Work that finishes off the main thread is waited for by polling with idle().
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

	private static SharedPreferences current() {
		return TestData.context().getSharedPreferences("CURRENT", 0);
	}

	private static SharedPreferences settings() {
		return TestData.context().getSharedPreferences("org.fenrinix.techoplus_preferences", 0);
	}

	/**
	 * Same arguments as TechoLite passes, so this returns the manager whose link state the app
	 * sees.
	 */
	private static DbxAccountManager manager() {
		return DbxAccountManager.getInstance(TestData.context(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	}

	/**
	 * Removes the active network, so the code under test finds no connection.
	 */
	private static void offline() {
		shadowOf((ConnectivityManager) TestData.context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void idle() throws InterruptedException {
		// The short sleep lets worker threads move on before the posted main-thread tasks run; the
		// polling loops call this up to 500 times.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linkWithAutoSyncPushesNotesAndUnlinkTurnsSyncOff() throws Exception {
		TestData.installedWithNotes("first", "second");
		ActivityController<TechoPlusSyncDropboxActivity> controller = Robolectric
				.buildActivity(TechoPlusSyncDropboxActivity.class).setup();
		Activity activity = controller.get();
		TextView status = (TextView) activity.findViewById(R.id.dropboxSyncStatus);
		ToggleButton link = (ToggleButton) activity.findViewById(R.id.changeSyncStatus);
		assertEquals("Dropbox sync is off.", status.getText().toString());

		// Auto-sync is turned on before linking, so linking itself pushes the notes.
		activity.findViewById(R.id.dropboxAutoSyncToggleButton).performClick();
		link.performClick();
		idle();
		assertEquals("Dropbox sync turned on.", ShadowToast.getTextOfLatestToast());
		// Waits, for up to 500 rounds, until the progress dialog has closed.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++)
			idle();
		assertTrue(current().getBoolean("ISDROPBOXSYNCON", false));
		assertTrue(link.isChecked());
		File root = new File(activity.getFilesDir(), "dropbox");
		// Pushed notes start with [TECHO] note and end with ).txt; sorting by path lets pushed[0]
		// be the first note's file, as the next assertion expects.
		File[] pushed = root.listFiles((d, n) -> n.endsWith(").txt") && n.startsWith("[TECHO] note"));
		Arrays.sort(pushed);
		assertEquals(2, pushed.length);
		assertEquals("first", new String(Files.readAllBytes(pushed[0].toPath()), "UTF-8"));
		assertEquals(TechoPlusSyncDropboxService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Pausing and resuming refreshes the status line, which now names the linked account.
		controller.pause().resume();
		assertEquals("Dropbox sync is on. Account:\n" + manager().getLinkedAccount().getAccountInfo().displayName,
				status.getText().toString());

		// A second click unlinks and clears both the link flag and auto-sync.
		link.performClick();
		assertFalse(manager().hasLinkedAccount());
		assertEquals("Dropbox sync turned off.", ShadowToast.getTextOfLatestToast());
		assertEquals("Dropbox sync is off.", status.getText().toString());
		assertFalse(current().getBoolean("ISDROPBOXSYNCON", true));
		assertFalse(settings().getBoolean("ISAUTOSYNCDROPBOX", true));
	}

	@Test
	public void linkWithoutAutoSyncThenResetAndBackStoreTheFlags() throws Exception {
		TestData.installedWithNotes("first");
		Activity activity = Robolectric.setupActivity(TechoPlusSyncDropboxActivity.class);
		ToggleButton auto = (ToggleButton) activity.findViewById(R.id.dropboxAutoSyncToggleButton);
		activity.findViewById(R.id.changeSyncStatus).performClick();
		idle();
		assertEquals("Dropbox sync turned on.", ShadowToast.getTextOfLatestToast());
		assertTrue(current().getBoolean("ISDROPBOXSYNCON", false));
		activity.findViewById(R.id.dropboxOneDirectionSyncToggleButton).performClick();
		assertTrue(settings().getBoolean("ISONEDIRECTIONSYNC", false));

		// Reset unlinks like the toggle and also clears the one-direction choice.
		activity.findViewById(R.id.dropboxResetButton).performClick();
		assertFalse(manager().hasLinkedAccount());
		assertEquals("Dropbox sync turned off.", ShadowToast.getTextOfLatestToast());
		assertEquals("Dropbox sync is off.",
				((TextView) activity.findViewById(R.id.dropboxSyncStatus)).getText().toString());
		assertFalse(current().getBoolean("ISDROPBOXSYNCON", true));
		assertFalse(settings().getBoolean("ISONEDIRECTIONSYNC", true));
		assertFalse(((ToggleButton) activity.findViewById(R.id.changeSyncStatus)).isChecked());

		// Auto-sync on, off, then on again; by the second click DONTSYNC is set, and leaving with
		// back clears it while auto-sync stays on.
		auto.performClick();
		assertTrue(settings().getBoolean("ISAUTOSYNCDROPBOX", false));
		auto.performClick();
		assertFalse(settings().getBoolean("ISAUTOSYNCDROPBOX", true));
		assertTrue(current().getBoolean("DONTSYNC", false));
		auto.performClick();
		activity.onBackPressed();
		assertFalse(current().getBoolean("DONTSYNC", true));
		assertTrue(settings().getBoolean("ISAUTOSYNCDROPBOX", false));
		assertEquals(TechoPlusSplashScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineDisablesTheToggles() throws Exception {
		TestData.installedWithNotes("first");
		offline();
		// Setup itself finds no network, shows the toast and disables all three toggles.
		Activity activity = Robolectric.setupActivity(TechoPlusSyncDropboxActivity.class);
		assertEquals("No data connection.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.changeSyncStatus).isEnabled());
		assertFalse(activity.findViewById(R.id.dropboxAutoSyncToggleButton).isEnabled());
		assertFalse(activity.findViewById(R.id.dropboxOneDirectionSyncToggleButton).isEnabled());
	}

	@Test
	public void serviceSyncsOnAChangeUnderTheDropboxRoot() throws Exception {
		TestData.installedWithNotes("first");
		// Links straight through the manager, without the sync screen, so only the service reacts
		// to the change.
		manager().startLink(Robolectric.buildActivity(Activity.class).get(), 0);
		idle();
		current().edit().putBoolean("ISSYNCDONE", false).commit();
		ServiceController<TechoPlusSyncDropboxService> service = Robolectric
				.buildService(TechoPlusSyncDropboxService.class).create().startCommand(0, 1).startCommand(0, 2);
		DbxFileSystem fs = DbxFileSystem.forAccount(manager().getLinkedAccount());
		fs.create(new DbxPath("/new.txt"));
		for (int i = 0; i < 500 && !current().getBoolean("ISSYNCDONE", false); i++)
			idle();
		assertTrue(current().getBoolean("ISSYNCDONE", false));
		assertTrue(fs.hasSynced());

		// After destroy the service no longer reacts: a new file leaves ISSYNCDONE false through
		// 20 rounds.
		service.destroy();
		current().edit().putBoolean("ISSYNCDONE", false).commit();
		fs.create(new DbxPath("/later.txt"));
		for (int i = 0; i < 20; i++)
			idle();
		assertFalse(current().getBoolean("ISSYNCDONE", false));

		// A sync that fails in the service's worker thread is reported on the main thread.
		fs.addPathListener((f, path, mode) -> manager().unlink(), new DbxPath("/"), DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
		Robolectric.buildService(TechoPlusSyncDropboxService.class).create().startCommand(0, 1);
		fs.create(new DbxPath("/last.txt"));
		// Polls until any toast appears; it must be the no-connection text.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++)
			idle();
		assertEquals("No data connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceStopsItselfOffline() {
		offline();
		// With no network, create alone shows the toast and stops the service by itself.
		TechoPlusSyncDropboxService service = Robolectric.buildService(TechoPlusSyncDropboxService.class).create().get();
		assertEquals("No data connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
