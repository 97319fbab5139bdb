// Stands in for DbxAccount of the Dropbox Sync SDK: a linked account, whose files are a folder on
// this machine.
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {

	final DbxAccountManager manager;
	final File root;

	DbxAccount(DbxAccountManager manager, File root) {
		this.manager = manager;
		this.root = root;
	}

	public DbxAccountInfo getAccountInfo() {
		return new DbxAccountInfo("Local folder " + root.getPath());
	}
}
