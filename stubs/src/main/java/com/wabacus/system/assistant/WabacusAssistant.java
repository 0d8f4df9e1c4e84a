// Stand-in for the Wabacus framework's general helper, written from its callers in this tree:
// it turns a configured path into a path on disk.
package com.wabacus.system.assistant;

import java.io.File;

public class WabacusAssistant {
	private static final WabacusAssistant INSTANCE = new WabacusAssistant();

	public static WabacusAssistant getInstance() {
		return INSTANCE;
	}

	/** An absolute path is taken as it is; any other is relative to rootPath (the web application's folder). */
	public String parseConfigPathToRealPath(String configPath, String rootPath) {
		String path = configPath == null ? "" : configPath.trim();
		if (new File(path).isAbsolute() || rootPath == null || rootPath.isEmpty()) {
			return path;
		}
		return new File(rootPath, path).getPath();
	}
}
