package org.fenrinix.techoplus;

import java.io.File;
import java.io.FileFilter;

public class DBFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		// Readable directories and readable files ending in .db in any letter case, as TXTFilter
		// does for .txt.
		return file.canRead() && (!file.isFile() || file.getName().toLowerCase().endsWith(".db"));
	}

}
