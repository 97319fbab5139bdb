// Stands in for DbxAccountInfo of the Dropbox Sync SDK: the name the account is shown by.
package com.dropbox.sync.android;

public class DbxAccountInfo {

	public final String displayName;

	DbxAccountInfo(String displayName) {
		this.displayName = displayName;
	}
}
