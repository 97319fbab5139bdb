package org.fenrinix.techoplus;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * Test set-up shared by the tests: the app's data folder that the code writes to on a phone, and
 * notes added the way the app adds them.
 */
public class TestData {
	public static final String DATA_DIR = "/data/data/org.fenrinix.techoplus";

	/** A fresh install: the data folder exists, no migration marker, no import copy. */
	public static void freshInstall() {
		new File(DATA_DIR).mkdirs();
		new File(DATA_DIR + "/updated.dat").delete();
		new File(DATA_DIR + "/temp.txt").delete();
	}

	/** An installed app whose notebook 0 holds one note per text, titled "note0", "note1", ... */
	public static TechoLiteDatabase installedWithNotes(String... texts) throws IOException {
		freshInstall();
		FileOutputStream marker = new FileOutputStream(DATA_DIR + "/updated.dat");
		marker.write("100".getBytes());
		marker.close();
		TechoLiteDatabase tldb = new TechoLiteDatabase(context());
		for (int i = 0; i < texts.length; i++) {
			tldb.addRecord(0, i, 0, 0, 0, 0, texts[i], "", "note" + i, "", "0", "0", "20", "" + i, "0", "0", "0",
					"", "", "", "", "2026-11-17", "2026-11-17");
		}
		return tldb;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
