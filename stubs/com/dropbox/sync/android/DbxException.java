// Stands in for DbxException of the Dropbox Sync SDK: a failed file system call, an IOException, so
// callers may catch it alone or as an IOException.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {

	DbxException(String message) {
		super(message);
	}

	// The account is not linked (DbxFileSystem.forAccount).
	public static class Unauthorized extends DbxException {

		Unauthorized(String message) {
			super(message);
		}
	}
}
