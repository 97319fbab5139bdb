// Stands in for DbxPath of the Dropbox Sync SDK: a path in the account's folder, "/x.txt" or "x.txt".
package com.dropbox.sync.android;

public class DbxPath {

	private final String path;

	public DbxPath(String path) {
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return path;
	}
}
