/*
 * Drives the preference activity under Robolectric by clicking entries of its PreferenceScreen,
 * then checks the default SharedPreferences, the note database, the latest toast and the next
 * started activity. setUp installs two notes, makes the second one current, recreates an empty
 * external storage folder and marks it mounted, and only then builds the activity. The helpers
 * wrap the dialog steps: open clicks an entry and returns the newest AlertDialog, type fills a
 * field, press clicks a dialog button and checks its toast, and ok confirms. open and ok idle the
 * main looper so posted dialog and toast work has run before any assertion.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoLitePreferenceTest {
	/**
	 * Keys in the order the screen must list them; the first test asserts each key's getOrder
	 * equals its index here, and open relies on that order matching the adapter position.
	 */
	static final String[] KEYS = {"FONTSIZE", "DEFAULTCOLOR", "ISRANDOMCOLOR", "DELETECONFIRMATION", "ISSTARTWITHLIST",
			"ISSHORTCUTON", "ISDISPPREVIEW", "DONTSHOWAGAIN", "DEFAULTEXPORTPATH", "PASSWORDSETTING"};
	TechoLitePreference activity;
	/**
	 * The app's default preferences file, named after the package plus "_preferences", which the
	 * preference screen writes to.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Notes "a" and "b" become records 0 and 1 of notebook 0; the handle is closed at once,
		// and the colour test opens a new one to read record 1.
		TestData.installedWithNotes("a", "b").closeDB();
		// Record 1 ("b") is made current, so it is the note the colour dialog recolours.
		TestData.context().getSharedPreferences("CURRENT", 0).edit().putInt("CURRENTNUMBER", 1).commit();
		// Wiping and recreating the folder keeps files such as "taken" or "MyNotes" from leaking
		// between tests.
		TechoImporterTest.rm(TechoImporterTest.SD);
		TechoImporterTest.SD.mkdirs();
		// External storage points at that folder before the activity is built, so the export-path
		// dialog creates its folders under it.
		ShadowEnvironment.setExternalStorageDirectory(TechoImporterTest.SD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(TechoLitePreference.class).setup().get();
		prefs = TestData.context().getSharedPreferences("org.fenrinix.techoplus_preferences", 0);
	}

	/**
	 * PreferenceScreen.onItemClick takes an adapter position; passing getOrder works only while
	 * orders equal positions, which the first test checks. For checkbox keys no dialog opens, so
	 * the returned dialog may be an older one and callers ignore it.
	 */
	AlertDialog open(String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/**
	 * The click must raise a new toast; otherwise getTextOfLatestToast returns the previous one
	 * and the check would pass or fail on stale text.
	 */
	void press(AlertDialog dialog, int id, int toast) {
		dialog.findViewById(id).performClick();
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachSettingIsOnScreenAndStoredThenBackOpensEditor() {
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(i, activity.findPreference(KEYS[i]).getOrder());
		}
		// Indices 2 to 7 are the six checkbox keys from ISRANDOMCOLOR to DONTSHOWAGAIN; one click
		// turns each from unset (false) to true.
		for (int i = 2; i < 8; i++) {
			open(KEYS[i]);
			assertTrue(KEYS[i], prefs.getBoolean(KEYS[i], false));
		}
		// Picking the seventh entry of the font-size list must store "28" as a string, not an int.
		shadowOf(open("FONTSIZE")).clickOnItem(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("28", prefs.getString("FONTSIZE", null));
		// Back starts the editor and finishes the settings screen.
		activity.onBackPressed();
		assertEquals(TechoLite.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void colorDialogPreviewsAndRecoloursCurrentNote() {
		// Both arrays are indexed by the same colour number: entry i gives the background and the
		// text colour of colour i.
		TypedArray bg = activity.getResources().obtainTypedArray(R.array.bg_color_values);
		TypedArray font = activity.getResources().obtainTypedArray(R.array.font_color_values);
		// OK without moving the slider stores 1, the colour index record 1 was added with.
		ok(open("DEFAULTCOLOR"));
		assertEquals(1, prefs.getInt("DEFAULTCOLOR", -1));
		AlertDialog dialog = open("DEFAULTCOLOR");
		TextView preview = (TextView) dialog.findViewById(R.id.pref_color_dialog_tv1);
		assertEquals(bg.getColor(1, 0), ((ColorDrawable) preview.getBackground()).getColor());
		((SeekBar) dialog.findViewById(R.id.pref_color_dialog_sb1)).setProgress(5);
		// Moving the slider recolours the preview at once, background and text both from index 5.
		assertEquals(bg.getColor(5, 0), ((ColorDrawable) preview.getBackground()).getColor());
		assertEquals(font.getColor(5, 0), preview.getCurrentTextColor());
		ok(dialog);
		assertEquals(5, prefs.getInt("DEFAULTCOLOR", -1));
		// Confirming also rewrites the current note: record 1 gets colour "5" in attr3 and keeps
		// its text "b".
		TechoLiteDatabase tldb = new TechoLiteDatabase(activity);
		assertEquals("5", tldb.readRecord(1, 0).attr3);
		assertEquals("b", tldb.readRecord(1, 0).content1);
		tldb.closeDB();
	}

	@Test
	public void exportPathDialogMakesFolderOrSaysItCouldNot() throws Exception {
		// A plain file named "taken" makes "taken/sub" impossible to create, because a folder
		// cannot be made inside a file.
		TechoImporterTest.write(new File(TechoImporterTest.SD, "taken"), "a file", "UTF-8");
		AlertDialog dialog = open("DEFAULTEXPORTPATH");
		type(dialog, R.id.editTextPrefExportPath, "taken/sub");
		ok(dialog);
		assertEquals(activity.getString(R.string.pref_info_defaultexportpathabort), ShadowToast.getTextOfLatestToast());
		// On failure the preference stays unset and reads back as the default "".
		assertEquals("", prefs.getString("DEFAULTEXPORTPATH", ""));
		dialog = open("DEFAULTEXPORTPATH");
		type(dialog, R.id.editTextPrefExportPath, "MyNotes");
		ok(dialog);
		assertTrue(new File(TechoImporterTest.SD, "MyNotes").isDirectory());
		// On success the path is stored with a trailing slash, and the same text is appended to
		// the done toast.
		assertEquals(activity.getString(R.string.pref_info_defaultexportpathdone) + "MyNotes/", ShadowToast.getTextOfLatestToast());
		assertEquals("MyNotes/", prefs.getString("DEFAULTEXPORTPATH", ""));
	}

	@Test
	public void passwordDialogEnablesRefusesAndDisables() {
		AlertDialog dialog = open("PASSWORDSETTING");
		type(dialog, R.id.editTextPrefPasswordNewPassword, "abc");
		type(dialog, R.id.editTextPrefPasswordNewPasswordRepeat, "abc");
		// Matching new passwords enable the password, but only inside the dialog: Cancel undoes
		// it, and a later OK with empty fields leaves ISPASSWORDREQUIRED false.
		press(dialog, R.id.buttonPrefPasswordEnablePassword, R.string.password_enabled);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.password_undo), ShadowToast.getTextOfLatestToast());
		ok(open("PASSWORDSETTING"));
		assertFalse(prefs.getBoolean("ISPASSWORDREQUIRED", true));

		dialog = open("PASSWORDSETTING");
		type(dialog, R.id.editTextPrefPasswordNewPassword, "abc");
		type(dialog, R.id.editTextPrefPasswordNewPasswordRepeat, "abd");
		// A mismatched repeat is refused, and correcting it in the same dialog enables the
		// password; OK then stores the flag and the password as typed.
		press(dialog, R.id.buttonPrefPasswordEnablePassword, R.string.password_not_match);
		type(dialog, R.id.editTextPrefPasswordNewPasswordRepeat, "abc");
		press(dialog, R.id.buttonPrefPasswordEnablePassword, R.string.password_enabled);
		ok(dialog);
		assertTrue(prefs.getBoolean("ISPASSWORDREQUIRED", false));
		assertEquals("abc", prefs.getString("PASSWORD", ""));

		dialog = open("PASSWORDSETTING");
		type(dialog, R.id.editTextPrefPasswordOldPassword, "xyz");
		type(dialog, R.id.editTextPrefPasswordNewPassword, "q");
		type(dialog, R.id.editTextPrefPasswordNewPasswordRepeat, "q");
		// Once a password is set, a wrong old password refuses both enabling a new one and
		// disabling.
		press(dialog, R.id.buttonPrefPasswordEnablePassword, R.string.password_wrong);
		press(dialog, R.id.buttonPrefPasswordDisablePassword, R.string.password_wrong);
		type(dialog, R.id.editTextPrefPasswordOldPassword, "abc");
		press(dialog, R.id.buttonPrefPasswordDisablePassword, R.string.password_disabled);
		ok(dialog);
		assertFalse(prefs.getBoolean("ISPASSWORDREQUIRED", true));
		// Disabling keeps the PASSWORD key but empties it, so the null default is not returned.
		assertEquals("", prefs.getString("PASSWORD", null));
	}
}
