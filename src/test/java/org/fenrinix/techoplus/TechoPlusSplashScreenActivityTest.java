/*
 * Tests the splash screen, which decides how the app starts. With no password it starts the
 * editor, or the list when ISSTARTWITHLIST is set, and finishes. With ISPASSWORDREQUIRED it shows
 * a masked password dialog: a wrong entry toasts and keeps the dialog open, the right one starts
 * the editor, and Cancel finishes with nothing started. With auto-sync on and an account linked it
 * shows a progress dialog, turns each text file in the account folder into a note titled by the
 * file name, and then starts the editor on the last pulled note.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoPlusSplashScreenActivityTest {

	/**
	 * Writes one boolean to the default preferences and returns the context so calls can be
	 * chained.
	 */
	private static Context prefs(String key, boolean value) {
		TestData.context().getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean(key, value).commit();
		return TestData.context();
	}

	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensEditorOrListWithoutPassword() throws Exception {
		TestData.installedWithNotes("a");
		Activity splash = Robolectric.setupActivity(TechoPlusSplashScreenActivity.class);
		assertEquals(TechoLite.class.getName(), next(splash));
		assertTrue(splash.isFinishing());
		prefs("ISSTARTWITHLIST", true);
		assertEquals(TechoLiteList.class.getName(), next(Robolectric.setupActivity(TechoPlusSplashScreenActivity.class)));
	}

	@Test
	public void passwordDialogChecksPasswordAndCancelCloses() throws Exception {
		TestData.installedWithNotes("a");
		// PASSWORD is kept as typed, and the dialog compares the entry against it.
		prefs("ISPASSWORDREQUIRED", true).getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit()
				.putString("PASSWORD", "secret").commit();
		Activity splash = Robolectric.setupActivity(TechoPlusSplashScreenActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the password field itself.
		EditText field = (EditText) shadowOf(dialog).getView();
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		field.setText("wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(splash.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		// A wrong password starts nothing and leaves the dialog open for another try.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(dialog.isShowing());
		field.setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TechoLite.class.getName(), next(splash));

		Activity other = Robolectric.setupActivity(TechoPlusSplashScreenActivity.class);
		// Cancel on a second splash finishes it without starting anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void startupPullMakesNotesOfDropboxFilesAndKeepsLastNote() throws Exception {
		TestData.installedWithNotes("old");
		Context ctx = prefs("ISAUTOSYNCDROPBOX", true);
		// CURRENTNUMBER starts at 1 and is checked again after the pull.
		ctx.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).putInt("CURRENTNUMBER", 1).commit();
		DbxAccountManager.getInstance(ctx, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET")
				.startLink(Robolectric.setupActivity(Activity.class), 0);
		// Runs the posted onActivityResult from startLink before the splash starts.
		ShadowLooper.idleMainLooper();
		File root = new File(ctx.getFilesDir(), "dropbox");
		root.mkdirs();
		Files.write(new File(root, "Errands.txt").toPath(), "post office".getBytes());
		Files.write(new File(root, "Shopping.txt").toPath(), "milk".getBytes());

		Activity splash = Robolectric.setupActivity(TechoPlusSplashScreenActivity.class);
		// The pull finishes in the background, so the test polls in real time, up to 500 times 10
		// ms (5 s), until the splash finishes, then idles to deliver the start.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		Intent editor = shadowOf(splash).getNextStartedActivity();
		assertEquals(TechoLite.class.getName(), editor.getComponent().getClassName());
		// Index 1 is the last of the two pulled notes.
		assertEquals(1, ctx.getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));
		Activity lite = Robolectric.buildActivity(TechoLite.class, editor).setup().get();
		// The title is the file name without ".txt", and the text is the file's content.
		assertEquals("Shopping", ((TextView) lite.findViewById(R.id.techolite_title)).getText().toString());
		assertEquals("milk", ((EditText) lite.findViewById(R.id.techolite_edittext)).getText().toString());
		// Last index 1 means two notes in all, so the two pulled files replaced "old".
		assertEquals(1, new TechoLiteDatabase(ctx).getTechoLiteCount(0));
	}
}
