/*
 * Exercises the main editor activity. It shows the current note's title, text, background colour
 * and text size from the database, writes edited text back into that note's content1 when torn
 * down, and opens the edited text again on the next start. The list button and each menu entry
 * start their screens, with only the alarm-setting entry passing STATUS 0. On leaving, notes are
 * mirrored to the account folder only when auto-sync is on and an account is linked.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TechoLiteTest {

	/**
	 * Looks the view up again on each call, so it works with whichever controller is passed in.
	 */
	private static EditText edit(ActivityController<TechoLite> c) {
		return (EditText) c.get().findViewById(R.id.techolite_edittext);
	}

	@Test
	public void showsCurrentNoteAndKeepsTypedText() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first", "second");
		Context ctx = TestData.context();
		ctx.getSharedPreferences("CURRENT", 0).edit().putInt("CURRENTNUMBER", 1).commit();
		ActivityController<TechoLite> c = Robolectric.buildActivity(TechoLite.class).setup();
		assertEquals("note1", ((TextView) c.get().findViewById(R.id.techolite_title)).getText().toString());
		assertEquals("second", edit(c).getText().toString());
		// Colour index 1, the one record 1 was added with, picks its background from the colour
		// array.
		assertEquals(ctx.getResources().obtainTypedArray(R.array.bg_color_values).getColor(1, 0),
				((ColorDrawable) edit(c).getBackground()).getColor());
		// Matches the font size "20" the note was added with.
		assertEquals(20f, edit(c).getTextSize(), 0.01f);
		edit(c).setText("changed");
		// Teardown saves the typed text into content1 of the current note, while content2 still
		// holds "second" and record 0 is unchanged.
		c.pause().stop().destroy();
		assertEquals("changed", tldb.readRecord(1, 0).content1);
		assertEquals("second", tldb.readRecord(1, 0).content2);
		assertEquals("first", tldb.readRecord(0, 0).content1);
		// A new editor shows the saved text, not the original.
		assertEquals("changed", edit(Robolectric.buildActivity(TechoLite.class).setup()).getText().toString());
	}

	@Test
	public void listButtonAndMenuOpenTheirScreens() throws Exception {
		TestData.installedWithNotes("a");
		TechoLite lite = Robolectric.setupActivity(TechoLite.class);
		lite.findViewById(R.id.techolite_list_button).performClick();
		assertEquals(TechoLiteList.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lite.isFinishing());
		// Screens in menu order; clickMenuItem(i) picks the i-th item.
		Class<?>[] targets = { TechoLitePreference.class, TechoImporter.class, TechoLiteRestore.class,
				TechoPlusSyncDropboxActivity.class, TechoPlusAlarmSettingActivity.class, TechoPlusAlarmListActivity.class };
		for (int i = 0; i < targets.length; i++) {
			// A fresh activity for each item, so the next started intent belongs to this click
			// only.
			lite = Robolectric.setupActivity(TechoLite.class);
			shadowOf(lite).clickMenuItem(i);
			Intent next = shadowOf(lite).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			// Only index 4, the alarm-setting screen, gets STATUS 0; the others carry no STATUS,
			// so the default -1 comes back.
			assertEquals(i == 4 ? 0 : -1, next.getIntExtra("STATUS", -1));
		}
	}

	@Test
	public void leavingPushesNotesToLinkedDropbox() throws Exception {
		TestData.installedWithNotes("hello");
		Context ctx = TestData.context();
		// Both flags are set: auto-sync in the default preferences and ISDROPBOXSYNCON in
		// "CURRENT".
		ctx.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISAUTOSYNCDROPBOX", true).commit();
		ctx.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).commit();
		File root = new File(ctx.getFilesDir(), "dropbox");
		root.mkdirs();
		Files.write(new File(root, "stale.txt").toPath(), "gone".getBytes());
		// With no linked account, leaving leaves the folder as it was.
		Robolectric.buildActivity(TechoLite.class).setup().pause().stop().destroy();
		assertArrayEquals(new String[] { "stale.txt" }, root.list());

		// startLink records the link in the "DbxAccountManager" preferences, so the linked
		// account's files are the "dropbox" folder in the app's files.
		DbxAccountManager.getInstance(ctx, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET")
				.startLink(Robolectric.setupActivity(Activity.class), 0);
		// Now leaving replaces the folder's text files: stale.txt is gone and one file holds the
		// single note.
		Robolectric.buildActivity(TechoLite.class).setup().pause().stop().destroy();
		String[] names = root.list();
		assertEquals(1, names.length);
		// The file name has to fit this pattern: "[TECHO] ", the title, then in parentheses 14
		// zeros, an underscore and 17 digits, ending ".txt".
		assertTrue(names[0], names[0].matches("\\[TECHO\\] note0 \\(00000000000000_\\d{17}\\)\\.txt"));
		assertEquals("hello", new String(Files.readAllBytes(new File(root, names[0]).toPath())));
	}
}
