// Stands in for DbxFileInfo of the Dropbox Sync SDK: one entry of DbxFileSystem.listFolder.
package com.dropbox.sync.android;

public class DbxFileInfo {

	public final DbxPath path;

	DbxFileInfo(DbxPath path) {
		this.path = path;
	}
}
