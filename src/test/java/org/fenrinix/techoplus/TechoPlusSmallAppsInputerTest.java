/*
 * Tests the quick-entry window by running its lifecycle by hand: open attaches it to the
 * application context and calls onCreate and onStart, and close calls onStop and onDestroy.
 * Closing with text adds a note to notebook 0 with the default colour and size, makes it current
 * and toasts; closing empty adds nothing. After a configuration-change broadcast, closing keeps
 * the text as a draft for the next window instead of saving it. With auto-sync on and an account
 * linked, closing starts the sync service and writes notes into the account folder, even with no
 * network.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.dropbox.sync.android.DbxAccountManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TechoPlusSmallAppsInputerTest {

	private TechoPlusSmallAppsInputer open() {
		TechoPlusSmallAppsInputer app = new TechoPlusSmallAppsInputer();
		app.attach(TestData.context());
		app.onCreate();
		app.onStart();
		return app;
	}

	private EditText box(TechoPlusSmallAppsInputer app) {
		return (EditText) app.findViewById(R.id.techoplus_smallapps_edittext);
	}

	private void close(TechoPlusSmallAppsInputer app) {
		app.onStop();
		app.onDestroy();
	}

	@Test
	public void closingWithTextAddsANoteAndPointsAtIt() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a", "b", "c");
		// Deleting one of three notes leaves two, so the added note lands at index 2.
		tldb.deleteRecord(0, 1, 0, 0);
		Context c = TestData.context();
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putInt("DEFAULTCOLOR", 3)
				.putString("FONTSIZE", "28").commit();
		TechoPlusSmallAppsInputer app = open();
		EditText box = box(app);
		// The background comes from DEFAULTCOLOR 3.
		assertEquals(0xFFFFE4B5, ((ColorDrawable) box.getBackground()).getColor());
		// FONTSIZE is read as scaled pixels, so 28 is multiplied by scaledDensity.
		assertEquals(28 * c.getResources().getDisplayMetrics().scaledDensity, box.getTextSize(), 0.01);
		box.setText("quick");
		close(app);
		assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
		// Three notes after the add, yet the count is 2: getTechoLiteCount gives the last index,
		// not the number of notes.
		assertEquals(2, tldb.getTechoLiteCount(0));
		assertEquals("quick", tldb.readRecord(2, 0).content1);
		assertEquals("3", tldb.readRecord(2, 0).attr3);
		// The new note becomes current.
		assertEquals(2, c.getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));

		// Reset so the next check sees only toasts from the empty close.
		ShadowToast.reset();
		close(open());
		assertEquals(2, tldb.getTechoLiteCount(0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheText() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("a");
		TechoPlusSmallAppsInputer app = open();
		box(app).setText("half");
		// The broadcast is idled so the window receives it before close.
		TestData.context().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		close(app);
		// Still only note "a" at index 0: the text was kept as a draft, not saved.
		assertEquals(0, tldb.getTechoLiteCount(0));
		app = open();
		// The draft fills the next window, and closing that one saves it as record 1.
		assertEquals("half", box(app).getText().toString());
		close(app);
		assertEquals("half", tldb.readRecord(1, 0).content1);

		app = open();
		box(app).setText("again");
		TestData.context().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		close(app);
		app = open();
		// Clearing a restored draft before closing removes it, so the next window starts empty.
		box(app).setText("");
		close(app);
		assertEquals("", box(open()).getText().toString());
	}

	@Test
	public void closingPushesNotesToDropboxWhenAutoSyncIsOn() throws Exception {
		TestData.installedWithNotes("a");
		Context c = TestData.context();
		c.getSharedPreferences("org.fenrinix.techoplus_preferences", 0).edit().putBoolean("ISAUTOSYNCDROPBOX", true).commit();
		c.getSharedPreferences("CURRENT", 0).edit().putBoolean("ISDROPBOXSYNCON", true).commit();
		DbxAccountManager.getInstance(c, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET")
				.startLink(Robolectric.setupActivity(Activity.class), 0);
		// Idled so startLink's posted onActivityResult runs before the window opens.
		ShadowLooper.idleMainLooper();
		TechoPlusSmallAppsInputer app = open();
		box(app).setText("quick");
		close(app);
		// Closing starts the sync service.
		assertEquals(TechoPlusSyncDropboxService.class.getName(),
				shadowOf((Application) c).getNextStartedService().getComponent().getClassName());
		File root = new File(c.getFilesDir(), "dropbox");
		// Notes "a" and "quick" give two files.
		assertEquals(2, root.list().length);

		// A file that is not a note, to see whether the mirror keeps it.
		Files.write(new File(root, "photo.jpg").toPath(), "jpg".getBytes());
		// With no active network the folder is still written.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app = open();
		box(app).setText("offline");
		close(app);
		assertTrue(new File(root, "photo.jpg").exists());
		// photo.jpg plus three note files: the non-text file is kept while the notes are written.
		assertEquals(4, root.list().length);
	}
}
