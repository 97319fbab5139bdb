/*
 * Tests the text-file importer. It is a file browser over a fixed external storage root, plus a
 * preview dialog whose spinner picks the encoding, plus an import step that adds the file as a new
 * note and opens the editor. Each test starts from two notes in the database and an emptied,
 * mounted storage root. Other tests cover the unmounted case, the txt and db file filters, and
 * encoding detection on Japanese text in three encodings.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoImporterTest {
	// One fixed storage root: the browsers read it once, in a static initializer.
	static final File SD = new File("target/sdcard").getAbsoluteFile();
	/**
	 * Non-ASCII text, so each tested encoding gives different bytes for it and detection has
	 * multi-byte input to judge.
	 */
	static final String JA = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。\n";

	@Before
	public void setUp() throws IOException {
		TestData.installedWithNotes("first", "second").closeDB();
		// Clearing the root each time keeps files left by other tests out of the browser lists.
		rm(SD);
		SD.mkdirs();
		// The path is the same in every test, so a root read once in a static initializer stays
		// correct.
		ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void rm(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] in = f.listFiles();
		if (in != null) {
			for (File c : in) {
				rm(c);
			}
		}
		// Children go first because delete fails on a non-empty directory.
		f.delete();
	}

	/**
	 * Encodes with the given charset, so the same text gives different bytes per encoding. Parent
	 * folders are made as needed.
	 */
	static File write(File f, String text, String enc) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(enc));
		out.close();
		return f;
	}

	static List<String> rows(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built by the adapter, since rows are not laid out as children here.
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.file_item_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void importsWholeShiftJisFileAsNewNoteAndOpensIt() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Forty copies make the file long enough that the preview has to be cut.
		for (int i = 0; i < 40; i++) {
			sb.append(JA);
		}
		String text = sb.append("おわり").toString();
		write(new File(SD, "notes/Memo.txt"), text, "Shift_JIS");
		write(new File(SD, "notes/(old)/x.txt"), "x", "UTF-8");
		write(new File(SD, "readme.TXT"), "hello", "UTF-8");
		write(new File(SD, "photo.jpg"), "jpg", "UTF-8");
		TechoImporter activity = Robolectric.buildActivity(TechoImporter.class).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.fileListView);
		// The top level shows only the folder and the .txt file in upper case; the .jpg is
		// filtered out.
		assertEquals(Arrays.asList("notes", "readme.TXT"), rows(lv));

		// Clicking a folder row enters it. Inside a folder, row 0 is the parent entry.
		lv.performItemClick(null, 0, 0);
		assertEquals(SD + "/notes", ((TextView) activity.findViewById(R.id.currentDir)).getText().toString());
		// The subfolder holds only a UTF-8 .txt file and is still listed.
		assertEquals(Arrays.asList("..", "(old)", "Memo.txt"), rows(lv));
		lv.performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView preview = (TextView) dialog.findViewById(R.id.textView1);
		// The preview shows the first 99 characters of the file as decoded.
		assertEquals(text.substring(0, 99), preview.getText().toString());
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		// The expected preview for item 12 is the first 1020 Shift_JIS bytes read as UTF-8.
		spinner.setSelection(12);
		// The selection reaches its listener through the main looper, so the looper must run
		// before the preview is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new String(text.getBytes("Shift_JIS"), 0, 1020, "UTF-8").substring(0, 99), preview.getText().toString());
		// Item 1 brings back the preview that matches the file's text.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text.substring(0, 99), preview.getText().toString());

		dialog.findViewById(R.id.button1).performClick();
		// The import finishes the activity from off the main thread. The loop waits up to about
		// two seconds for that.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
		}
		// Runs whatever the import posted back to the main thread before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TechoLite.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		TechoLiteDatabase tldb = new TechoLiteDatabase(TestData.context());
		// Two notes existed, so the new note sits at position 2.
		TechoLiteRecord note = tldb.readRecord(2, 0);
		// The title is the file name without its extension, and the body is the whole file.
		assertEquals("Memo", note.content3);
		assertEquals(text, note.content1);
		// The current note is the new one, so the editor opens on it.
		assertEquals(2, TestData.context().getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));
		tldb.closeDB();
	}

	@Test
	public void storageNotMountedTellsAndReturnsToEditor() {
		// This overrides the mounted state set in setUp and must come before the activity is
		// built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TechoImporter activity = Robolectric.buildActivity(TechoImporter.class).setup().get();
		assertEquals(activity.getString(R.string.sdcarderror), ShadowToast.getTextOfLatestToast());
		assertEquals(TechoLite.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filtersKeepReadableFoldersAndTheirExtensionInAnyCase() throws IOException {
		File dir = new File(SD, "dir");
		dir.mkdirs();
		TXTFilter txt = new TXTFilter();
		DBFilter db = new DBFilter();
		// The extension match ignores case.
		for (String name : new String[] {"a.txt", "b.TXT", "c.Txt"}) {
			assertTrue(name, txt.accept(write(new File(SD, name), "t", "UTF-8")));
		}
		for (String name : new String[] {"d.db", "e.DB"}) {
			assertTrue(name, db.accept(write(new File(SD, name), "d", "UTF-8")));
			assertFalse(name, txt.accept(new File(SD, name)));
		}
		// Only the final extension counts: .txt before .bak, or txt with no dot, does not pass.
		for (String name : new String[] {"f.txt.bak", "gtxt", "h.jpg"}) {
			assertFalse(name, txt.accept(write(new File(SD, name), "x", "UTF-8")));
			assertFalse(name, db.accept(new File(SD, name)));
		}
		assertFalse(db.accept(new File(SD, "a.txt")));
		// Directories pass both filters so the browser can enter them.
		assertTrue(txt.accept(dir) && db.accept(dir));
		// A missing path passes neither filter.
		assertFalse(txt.accept(new File(SD, "gone")) || db.accept(new File(SD, "gone")));
	}

	@Test
	public void detectsEncodingOfJapaneseFilesAndDecodesThem() throws IOException {
		for (String enc : new String[] {"Shift_JIS", "UTF-8", "EUC-JP"}) {
			String path = write(new File(SD, enc + ".txt"), JA + JA + JA, enc).getPath();
			String found = EncodingDetector.getFileCharacterEncoding(path);
			// Compared as Charset objects so that different names for the same encoding still
			// match.
			assertEquals(Charset.forName(enc), Charset.forName(found));
			assertEquals(JA + JA + JA, Util.getStringFromFile(found, path));
		}
		String ascii = write(new File(SD, "ascii.txt"), "plain text", "US-ASCII").getPath();
		// Pure ASCII and a missing file both report UTF-8, and a missing file reads as an empty
		// string.
		assertEquals("UTF-8", EncodingDetector.getFileCharacterEncoding(ascii));
		assertEquals("UTF-8", EncodingDetector.getFileCharacterEncoding(SD + "/gone.txt"));
		assertEquals("", Util.getStringFromFile("UTF-8", SD + "/gone.txt"));
	}
}
