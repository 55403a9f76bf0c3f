/*
 * Fills the picklist with readable files from the public Downloads folder, newest first. Only
 * files whose MIME type appears in the widget_file_upload_valid_mime_type resource array are kept.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dalledor.apps.iform.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FileUploadEditor extends PicklistEditor {
	private static String	TAG	= "FileUploadEditor";


	@Override
	protected void initializeOptionList() {
		mOptionList = new ArrayList<HashMap<String, Object>>();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (dir != null && dir.canRead()) {
			File files[] = dir.listFiles();
			if (files != null) {
				// newest files first
				Arrays.sort(files, new NewestFirstComparator(this));
				
				ContentResolver resolver = getContentResolver();
				Set<String> validMimeType = new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.widget_file_upload_valid_mime_type)));
				
				for (int i = 0; i < files.length; ++i) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					File file = files[i];
					// Files must be non-empty and at most 10 × 1024 × 1024 = 10,485,760 bytes.
					if (file.canRead() && file.length() != 0 && file.length() <= 1024 * 1024 * 10) {
						String type = null;
						Uri uri = Uri.fromFile(file);
						// The content resolver is asked for the type first, with the file
						// extension as the fallback; a file with no known type is not listed.
						type = resolver.getType(uri);
						if (type == null) {
							String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
							if (extension != null) {
								type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							}
						}
						
						if (validMimeType.contains(type)) {
							map.put("label", file.getName());
							map.put("key_value", file.getName());
							// sort_order is the file's position in the newest-first order, so
							// skipped files leave gaps but the order holds. Label and key are both
							// the bare file name.
							map.put("sort_order", i);
							mOptionList.add(map);
						}
					}
				}
			}
		}
	}
	
	
	private static class NewestFirstComparator implements Comparator<File> {
		final FileUploadEditor	editor;


		NewestFirstComparator(FileUploadEditor editor) {
			this.editor = editor;
		}


		public int compare(File file1, File file2) {
			// Negating the comparison of modification times puts larger, newer timestamps first.
			return -Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()));
		}
	}
}
