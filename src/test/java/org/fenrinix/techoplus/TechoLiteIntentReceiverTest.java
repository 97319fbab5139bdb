/*
 * Tests the share target. An ACTION_SEND with text opens a screen that shows the text and a note
 * picked with a seek bar. Its buttons append to, replace or create a note, and each then opens the
 * editor on that note. Replace asks through a dialog unless its don't-show-again box was ticked
 * before. Another test checks that the first launch stamps migrated notes with today's date.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TechoLiteIntentReceiverTest {

	/**
	 * setup() runs the activity to resumed, so its views are filled when the controller is
	 * returned.
	 */
	private ActivityController<TechoLiteIntentReceiver> share(String type, String text) {
		Intent i = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
		return Robolectric.buildActivity(TechoLiteIntentReceiver.class, i).setup();
	}

	private String text(TechoLiteIntentReceiver a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private SharedPreferences current() {
		return TestData.context().getSharedPreferences("CURRENT", 0);
	}

	/**
	 * CURRENTNUMBER is read only after pause, and the assertion relies on the position being
	 * stored by then.
	 */
	private void opensEditorOn(ActivityController<TechoLiteIntentReceiver> ctl, int position) {
		assertEquals(TechoLite.class.getName(), shadowOf(ctl.get()).getNextStartedActivity().getComponent().getClassName());
		ctl.pause();
		assertEquals(position, current().getInt("CURRENTNUMBER", -1));
	}

	@Test
	public void sharedTextShowsAndAddAppendsItToThePickedNote() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first", "second");
		ActivityController<TechoLiteIntentReceiver> ctl = share("text/plain", "shared");
		TechoLiteIntentReceiver a = ctl.get();
		assertEquals("shared", text(a, R.id.ir_et1));
		assertEquals("first", text(a, R.id.ir_tv1));
		((SeekBar) a.findViewById(R.id.ir_sb1)).setProgress(1);
		// Seek bar progress is the note position, so 1 shows the second note.
		assertEquals("second", text(a, R.id.ir_tv1));
		a.findViewById(R.id.ir_add).performClick();
		// Add puts the shared text on a new line after the note's text.
		assertEquals("second\nshared", tldb.readRecord(1, 0).content1);
		opensEditorOn(ctl, 1);

		// A non-text type leaves the edit box empty.
		assertEquals("", text(share("image/png", "x").get(), R.id.ir_et1));
	}

	@Test
	public void firstLaunchMigratesOldNotesWithTodaysDate() throws Exception {
		TestData.freshInstall();
		share("text/plain", "shared");
		TechoLiteDatabase tldb = new TechoLiteDatabase(TestData.context());
		// Position 1 is the second note migrated from preferences.
		assertEquals(Util.getCurrentDate(), tldb.readRecord(1, 0).createdate);
		tldb.closeDB();
	}

	@Test
	public void replaceAsksUnlessToldNotToAgain() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first", "second");
		ActivityController<TechoLiteIntentReceiver> ctl = share("text/plain", "shared");
		ctl.get().findViewById(R.id.ir_replace).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// This button closes the dialog and leaves the note unchanged.
		d.findViewById(R.id.ircbtn2).performClick();
		assertFalse(d.isShowing());
		assertEquals("first", tldb.readRecord(0, 0).content1);
		ctl.get().findViewById(R.id.ir_replace).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the box before confirming stores DONTSHOWAGAIN, which is checked below.
		d.findViewById(R.id.irccb1).performClick();
		d.findViewById(R.id.ircbtn1).performClick();
		assertEquals("shared", tldb.readRecord(0, 0).content1);
		// Replace keeps the old text in content2.
		assertEquals("first", tldb.readRecord(0, 0).content2);
		opensEditorOn(ctl, 0);
		assertTrue(ctl.get().getSharedPreferences("org.fenrinix.techoplus_preferences", 0).getBoolean("DONTSHOWAGAIN", false));

		// Reset drops the earlier dialog, so null below means no new dialog was shown.
		ShadowAlertDialog.reset();
		ctl = share("text/plain", "again");
		((SeekBar) ctl.get().findViewById(R.id.ir_sb1)).setProgress(1);
		ctl.get().findViewById(R.id.ir_replace).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("again", tldb.readRecord(1, 0).content1);
		opensEditorOn(ctl, 1);
	}

	@Test
	public void createNewMakesANoteOfTheText() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first", "second", "third");
		// Deleting the middle note leaves pages 0 and 2 at positions 0 and 1.
		tldb.deleteRecord(0, 1, 0, 0);
		ActivityController<TechoLiteIntentReceiver> ctl = share("text/plain", "shared");
		ctl.get().findViewById(R.id.ir_createnew).performClick();
		assertEquals(2, tldb.getTechoLiteCount(0));
		assertEquals("shared", tldb.readRecord(2, 0).content1);
		// The new page is one above the highest page, 2, not above the count.
		assertEquals(3, tldb.readRecord(2, 0).pagenumber);
		opensEditorOn(ctl, 2);
	}
}
