// Stand-in for the maker's platform class com.sylanix.rdp.common.util.FileUtil, written from its callers in this tree.
package com.sylanix.rdp.common.util;

import java.io.File;

public class FileUtil {
	/** true when the path names an existing file (not a directory). */
	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}
}
