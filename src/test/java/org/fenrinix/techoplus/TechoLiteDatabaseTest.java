/*
 * Tests the note database. It covers positions and counts in notebook 0 after a delete, and an
 * editor update that keeps the fields it is not given. It also covers conversions between database
 * rows and text files in a dropbox folder under the app's files directory. The Dropbox tests first
 * link an account with an activity and a main-looper idle, then pass the account's file system to
 * the converters.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileSystem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TechoLiteDatabaseTest {

	/**
	 * The link completes only once the main looper runs, so the idle must come before the linked
	 * account is read.
	 */
	private static DbxFileSystem linkedDropbox() throws Exception {
		DbxAccountManager manager = DbxAccountManager.getInstance(TestData.context(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		manager.startLink(Robolectric.setupActivity(Activity.class), 0);
		ShadowLooper.idleMainLooper();
		return DbxFileSystem.forAccount(manager.getLinkedAccount());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void positionsSkipDeletedPagesAndCountGivesLastPosition() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a", "b", "c");
		// After this call "b" is gone: position 1 now holds "c", which keeps its page number 2.
		tldb.deleteRecord(0, 1, 0, 0);
		assertEquals("c", tldb.readRecord(1, 0).content1);
		assertEquals(2, tldb.readRecord(1, 0).pagenumber);
		// Reading past the last position gives an empty record, not an error.
		assertEquals("", tldb.readRecord(2, 0).content1);
		// The count is the last position: 1 for two notes, and -1 for a notebook with none.
		assertEquals(1, tldb.getTechoLiteCount(0));
		// The highest page stays 2 after page 1 is removed, so new notes are numbered above it.
		assertEquals(2, tldb.getTechoLiteMaxPagenumber(0));
		assertEquals(-1, tldb.getTechoLiteCount(1));
		// The abstracts are the titles of the two remaining notes, in position order.
		assertArrayEquals(new String[] {"note0", "note2"}, tldb.readContentAbstract());
	}

	@Test
	public void firstSyncIntoAnEmptyNotebookImportsTheFiles() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes();
		DbxFileSystem fs = linkedDropbox();
		Files.write(new File(TestData.context().getFilesDir(), "dropbox/Ideas.txt").toPath(), "fresh".getBytes());
		// With no notes, the file becomes the note at position 0 with page 0.
		tldb.convertLocalFilesToDBRecords(fs);
		assertEquals(0, tldb.getTechoLiteCount(0));
		assertEquals("fresh|0", tldb.readRecord(0, 0).content1 + "|" + tldb.readRecord(0, 0).pagenumber);
	}

	@Test
	public void updateForTechoLiteKeepsFieldsItDoesNotTake() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes();
		// Width, height, content4, file name, stamp, label, colour and dates are set here; the
		// update below does not take them.
		tldb.addRecord(0, 3, 0, 0, 5, 6, "old", "", "Title", "c4", "1", "0", "20", "2", "0", "0", "0", "f.txt", "stamp",
				"label", "red", "2020-1-1", "2020-1-1");
		tldb.updateRecordForTechoLite(0, 3, 0, 0, "new", "old", "0", "24", "4", "0", "0", "0", "2026-1-2");
		TechoLiteRecord r = tldb.readRecord(0, 0);
		// content2 gets the previous text passed to the update. Of the dates, only the update date
		// changes.
		assertEquals("new|old|Title|c4|0|24|4|f.txt|stamp|label|red|2020-1-1|2026-1-2|5|6",
				String.join("|", r.content1, r.content2, r.content3, r.content4, r.type, r.attr2, r.attr3, r.attr7, r.attr8,
						r.labelname, r.labelcolor, r.createdate, r.updatedate, "" + r.width, "" + r.height));
	}

	@Test
	public void dropboxConversionsBothWays() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("alpha", "beta");
		Context ctx = TestData.context();
		DbxFileSystem fs = linkedDropbox();
		File root = new File(ctx.getFilesDir(), "dropbox");
		// Each note is written as a file, and the file's name is stored in attr7.
		tldb.convertDBRecordsToLocalFiles(fs);
		String name0 = tldb.readRecord(0, 0).attr7;
		String name1 = tldb.readRecord(1, 0).attr7;
		// The name holds the title and a stamp in brackets whose leading digits differ from one
		// note to the next.
		assertTrue(name0, name0.matches("\\[TECHO\\] note0 \\(00000000000000_\\d{17}\\)\\.txt"));
		assertTrue(name1, name1.startsWith("[TECHO] note1 (00000001000000_"));
		assertEquals("alpha", read(new File(root, name0)));
		tldb.updateRecordForTechoLite(0, 0, 0, 0, "alpha 2", "alpha", "0", "20", "0", "0", "0", "0", "2026-1-1");
		// A second run rewrites the same file rather than adding one, so the folder still has two
		// files.
		tldb.convertDBRecordsToLocalFiles(fs);
		assertEquals(2, root.list().length);
		assertEquals("alpha 2", read(new File(root, name0)));

		// Local changes: one file edited, one deleted, a new .txt and a non-txt file added.
		Files.write(new File(root, name0).toPath(), "alpha 3".getBytes());
		new File(root, name1).delete();
		Files.write(new File(root, "Ideas.txt").toPath(), "fresh".getBytes());
		Files.write(new File(root, "photo.jpg").toPath(), "x".getBytes());
		tldb.convertLocalFilesToDBRecords(fs);
		// The deleted file removes its note and the edited file updates note0 with the old text
		// kept in content2. The new .txt becomes a note titled from its name, and the .jpg is
		// ignored.
		assertEquals(1, tldb.getTechoLiteCount(0));
		TechoLiteRecord kept = tldb.readRecord(0, 0);
		assertEquals("alpha 3|alpha 2|note0", kept.content1 + "|" + kept.content2 + "|" + kept.content3);
		TechoLiteRecord added = tldb.readRecord(1, 0);
		assertEquals("fresh|Ideas|Ideas.txt", added.content1 + "|" + added.content3 + "|" + added.attr7);

		for (File f : root.listFiles()) {
			f.delete();
		}
		Thread.sleep(2); // a run's stamp is its millisecond; the next run must get another
		tldb.convertLocalFilesToDBRecords(fs);
		// With the folder empty, a count of 0 and empty content show that one blank note is left
		// at position 0.
		assertEquals(0, tldb.getTechoLiteCount(0));
		assertEquals("", tldb.readRecord(0, 0).content1);
	}
}
