// Stand-in for the Wabacus framework's file path helper, written from its callers in this tree.
package com.wabacus.system.assistant;

import java.io.File;

public class FilePathAssistant {
	private static final FilePathAssistant INSTANCE = new FilePathAssistant();

	public static FilePathAssistant getInstance() {
		return INSTANCE;
	}

	/** Creates the folder (and its parents) when it is missing. */
	public void checkAndCreateDirIfNotExist(String path) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalStateException("cannot create folder " + path);
		}
	}
}
