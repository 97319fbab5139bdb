/*
 * Checks the restore screen: it opens on the backups folder of external storage and lists "..",
 * subfolders and .db files, leaving out other files. Tapping a .db file shows a confirm dialog;
 * Cancel leaves the live database untouched, while OK copies the backup's bytes over the live file
 * and resets the current note to 0. A done dialog follows, and its OK starts the editor and
 * finishes the screen. The live database and backup are small text files so the copy can be
 * checked byte for byte.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TechoLiteRestoreTest {
	static final File SD = TechoImporterTest.SD;

	/**
	 * Clicks a button on the newest dialog and idles; it returns that dialog so its title and
	 * message can still be read after the click.
	 */
	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void restoresPickedBackupOverDatabaseThenOpensEditor() throws Exception {
		TestData.installedWithNotes("a", "b").closeDB();
		TestData.context().getSharedPreferences("CURRENT", 0).edit().putInt("CURRENTNUMBER", 1).commit();
		TechoImporterTest.rm(SD);
		// One .db file, one subfolder and one .txt file; the list below shows the .txt file is
		// filtered out.
		TechoImporterTest.write(new File(SD, "backups/TechoNote/techoplus_2013.db"), "backup", "UTF-8");
		TechoImporterTest.write(new File(SD, "backups/TechoNote/old/a.db"), "old", "UTF-8");
		TechoImporterTest.write(new File(SD, "backups/TechoNote/notes.txt"), "txt", "UTF-8");
		// The live database file holds "live", so any overwrite is visible.
		File live = TechoImporterTest.write(new File(TestData.DATA_DIR, "databases/techoplus.db"), "live", "UTF-8");
		ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		TechoLiteRestore activity = Robolectric.buildActivity(TechoLiteRestore.class).setup().get();
		assertEquals(SD + "/backups/TechoNote", ((TextView) activity.findViewById(R.id.currentDirRestore)).getText().toString());
		ListView lv = (ListView) activity.findViewById(R.id.fileListViewRestore);
		assertEquals(Arrays.asList("..", "old", "techoplus_2013.db"), TechoImporterTest.rows(lv));
		// Position 2 is techoplus_2013.db, after ".." and "old".
		lv.performItemClick(null, 2, 2);
		assertEquals(activity.getString(R.string.restore_confirm), shadowOf(click(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString());
		assertEquals("live", new String(Files.readAllBytes(live.toPath()), "UTF-8"));

		lv.performItemClick(null, 2, 2);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("backup", new String(Files.readAllBytes(live.toPath()), "UTF-8"));
		// CURRENTNUMBER drops from 1 to 0 after the restore.
		assertEquals(0, TestData.context().getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));
		// The done dialog is now the newest one, so this click confirms it rather than the restore
		// prompt.
		AlertDialog done = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.restore), shadowOf(done).getTitle().toString());
		// The done message carries two leading spaces.
		assertEquals("  " + activity.getString(R.string.s_done), shadowOf(done).getMessage().toString());
		assertEquals(TechoLite.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
