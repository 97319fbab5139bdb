/*
 * Tests the note list screen. It covers row titles and dates, and opening the editor from a row
 * tap or the create button. It covers deletes with or without a confirmation dialog. It also
 * covers leaving the screen, which posts a shortcut notification and pushes notes to Dropbox when
 * auto-sync is on. The last test lets the start-up sync import files on a worker thread and checks
 * they are listed. Rows are read after list() idles the looper and lays the list out, because rows
 * become child views only after layout.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoLiteListTest {

	/**
	 * Idles first so pending adapter changes are applied, then measures and lays out the list so
	 * its rows exist as children.
	 */
	private ListView list(TechoLiteList a) {
		ListView lv = a.findViewById(R.id.tlllv1);
		ShadowLooper.idleMainLooper();
		lv.measure(480, 800);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private String row(ListView lv, int i, int id) {
		// Works only on a list already laid out by list().
		return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTitlesAndDatesAndTapOpensNote() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a", "b");
		// A note with no title and its own create date; its stored month is zero-based and shows
		// one higher in the row.
		tldb.addRecord(0, 2, 0, 0, 0, 0, "c", "", "", "", "0", "0", "20", "0", "0", "0", "0", "", "", "", "",
				"2025-0-5", "");
		TechoLiteList a = Robolectric.setupActivity(TechoLiteList.class);
		ListView lv = list(a);
		assertEquals(3, lv.getChildCount());
		assertEquals("note1", row(lv, 1, R.id.tlltv1));
		// The row shows create and update dates as month-day-year joined by " |  ".
		assertEquals("12-17-2026 |  12-17-2026", row(lv, 1, R.id.tlltv2));
		// An empty title shows as Untitled.
		assertEquals("Untitled", row(lv, 2, R.id.tlltv1));
		assertEquals("1-5-2025 |  1-5-2025", row(lv, 2, R.id.tlltv2));
		// The tap stores position 1 as current, starts the editor and finishes the list.
		shadowOf(lv).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TechoLite.class.getName(), next.getComponent().getClassName());
		assertEquals(1, a.getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void createButtonAddsNoteAndOpensIt() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a", "b", "c");
		// With the middle note deleted, the new note goes to position 2 with page 3, one above the
		// highest page.
		tldb.deleteRecord(0, 1, 0, 0);
		TechoLiteList a = Robolectric.setupActivity(TechoLiteList.class);
		a.findViewById(R.id.tllbt1).performClick();
		assertEquals(TechoLite.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		int n = a.getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1);
		assertEquals(2, n);
		assertEquals(3, tldb.readRecord(n, 0).pagenumber);
		assertEquals("Untitled", tldb.readRecord(n, 0).content3);
	}

	@Test
	public void deleteAsksOnlyWhenConfirmationIsOnAndKeepsTheLastNote() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a", "b", "c");
		Context c = TestData.context();
		// This preference decides whether a row's delete icon shows a dialog first.
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("DELETECONFIRMATION", true).commit();
		TechoLiteList a = Robolectric.setupActivity(TechoLiteList.class);
		list(a).getChildAt(1).findViewById(R.id.tllib1).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Delete this note?", shadowOf(d).getMessage().toString());
		// Nothing is deleted until the dialog is confirmed.
		assertEquals(2, tldb.getTechoLiteCount(0));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list refresh after the delete goes through the main looper, so it is idled before
		// rows are read.
		ShadowLooper.idleMainLooper();
		assertEquals("c", tldb.readRecord(1, 0).content1);
		assertEquals(2, list(a).getChildCount());

		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("DELETECONFIRMATION", false).commit();
		ShadowAlertDialog.reset();
		a = Robolectric.setupActivity(TechoLiteList.class);
		// With confirmation off the delete happens at once, with no dialog.
		list(a).getChildAt(0).findViewById(R.id.tllib1).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("c", tldb.readRecord(0, 0).content1);
		ListView lv = list(a);
		assertEquals(1, lv.getChildCount());
		// With one note left its delete icon is hidden, so the last note cannot be removed.
		assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById(R.id.tllib1).getVisibility());
	}

	@Test
	public void leavingPostsShortcutNotificationButOpeningANoteDoesNot() throws Exception {
		TestData.installedWithNotes("a", "b");
		Context c = TestData.context();
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISSHORTCUTON", true).commit();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<TechoLiteList> ctl = Robolectric.buildActivity(TechoLiteList.class).setup();
		// Pausing without opening a note posts the shortcut.
		ctl.pause();
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Tap to open your notes.", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		// Resuming removes the shortcut again.
		ctl.resume();
		assertEquals(0, shadowOf(nm).size());
		// Once a row tap has started the editor, the next pause posts nothing.
		shadowOf(list(ctl.get())).performItemClick(0);
		ctl.pause();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void leavingPushesNotesToDropboxWhenAutoSyncIsOnAndOnline() throws Exception {
		TestData.installedWithNotes("a", "b");
		Context c = TestData.context();
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISAUTOSYNCDROPBOX", true).commit();
		c.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).putBoolean("ISSYNCDONE", true).commit();
		ActivityController<TechoLiteList> ctl = Robolectric.buildActivity(TechoLiteList.class).setup();
		// A linked account is needed for the push, and the link completes on the idle that
		// follows.
		DbxAccountManager.getInstance(c, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET").startLink(ctl.get(), 0);
		ShadowLooper.idleMainLooper();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, leaving shows a toast and makes no dropbox folder.
		shadowOf(cm).setActiveNetworkInfo(null);
		ctl.pause().stop().destroy();
		assertEquals("No data connection.", ShadowToast.getTextOfLatestToast());
		File root = new File(c.getFilesDir(), "dropbox");
		assertFalse(root.exists());

		shadowOf(cm).setActiveNetworkInfo(online);
		root.mkdirs();
		// An extra file is placed before the second run; the folder is expected to hold two files
		// afterwards.
		new File(root, "gone.txt").createNewFile();
		Robolectric.buildActivity(TechoLiteList.class).setup().pause().stop().destroy();
		String[] files = root.list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// After sorting, the first name is the note0 file, since '[' sorts before lower-case
		// letters.
		assertTrue(files[0].startsWith("[TECHO] note0 ("));
	}

	@Test
	public void startupSyncListsTheNotesItImports() throws Exception {
		TestData.installedWithNotes("a", "b");
		Context c = TestData.context();
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISAUTOSYNCDROPBOX", true).commit();
		c.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).commit();
		DbxAccountManager.getInstance(c, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET")
				.startLink(Robolectric.buildActivity(Activity.class).get(), 0);
		ShadowLooper.idleMainLooper();
		File root = new File(c.getFilesDir(), "dropbox");
		root.mkdirs();
		for (String name : new String[] {"x", "y", "z"}) {
			Files.write(new File(root, name + ".txt").toPath(), name.getBytes());
		}
		ActivityController<TechoLiteList> ctl;
		// ContextImpl's lock holds the sync worker at its first preference read until the list is shown.
		synchronized (Class.forName("android.app.ContextImpl")) {
			ctl = Robolectric.buildActivity(TechoLiteList.class).setup();
		}
		// Waits up to about five seconds for the latest dialog to close, idling so the worker's
		// posted results can run.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ListView lv = list(ctl.get());
		// Three rows are expected after the import, with x first.
		assertEquals(3, lv.getChildCount());
		assertEquals("x", row(lv, 0, R.id.tlltv1));
	}
}
