package com.dalledor.apps.iform.core.activities.editors;

import java.io.File;
import java.util.Comparator;

class FileUploadEditor$1 implements Comparator<File> {
	final FileUploadEditor	editor;


	FileUploadEditor$1(FileUploadEditor editor) {
		this.editor = editor;
	}


	public int compare(File file1, File file2) {
		// Negating the comparison sorts larger lastModified values first, so the newest file comes
		// first.
		return -Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
	}
}
