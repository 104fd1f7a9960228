package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/** Deletes the folder and everything in it; a missing folder is left alone. */
	public static void deleteFolder(File folder) throws IOException {
		// Null for a missing folder and for a plain file; either way only the final delete runs,
		// so a plain file is deleted too.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteFolder(child);
				else if (!child.delete())
					throw new IOException("cannot delete " + child.getAbsolutePath());
			}
		}
		// A folder that does not exist is not an error.
		if (folder.exists() && !folder.delete())
			throw new IOException("cannot delete " + folder.getAbsolutePath());
	}
}
