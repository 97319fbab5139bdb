package org.fenrinix.techoplus;

import java.io.File;

/**
 * One entry of the file browsers. The shown name is the file's own name unless another one is
 * set, as the browsers do for the parent folder entry.
 */
public class FileItem implements Comparable<FileItem> {
	private File file;
	private String displayName;

	public FileItem(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getDisplayName() {
		if (displayName == null) {
			return file.getName();
		}
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * An entry with a set name (the parent folder entry) comes first, then folders before files,
	 * each by name ignoring letter case.
	 */
	@Override
	public int compareTo(FileItem another) {
		if ((displayName != null) != (another.displayName != null)) {
			return displayName != null ? -1 : 1;
		}
		if (file.isDirectory() != another.file.isDirectory()) {
			return file.isDirectory() ? -1 : 1;
		}
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}
}
