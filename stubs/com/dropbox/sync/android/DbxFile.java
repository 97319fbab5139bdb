// Stands in for DbxFile of the Dropbox Sync SDK: an opened file of the account's folder. Reads and
// writes go straight to the folder, so close has nothing to flush.
package com.dropbox.sync.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DbxFile {

	private final DbxFileSystem fs;
	private final DbxPath path;

	DbxFile(DbxFileSystem fs, DbxPath path) {
		this.fs = fs;
		this.path = path;
	}

	public String readString() throws IOException {
		return new String(Files.readAllBytes(fs.file(path).toPath()), StandardCharsets.UTF_8);
	}

	// Replaces the file's text.
	public void writeString(String content) throws IOException {
		Files.write(fs.file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		fs.changed(path);
	}

	public void close() {
	}

	public DbxPath getPath() {
		return path;
	}
}
