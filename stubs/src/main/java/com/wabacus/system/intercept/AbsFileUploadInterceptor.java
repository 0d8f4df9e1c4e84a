// Stand-in for the Wabacus framework's file upload interceptor, written from its subclasses in this tree:
// hooks around an upload; each returns whether the host goes on. Text written to out goes back to the page.
package com.wabacus.system.intercept;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public abstract class AbsFileUploadInterceptor {
	/** Before the upload form is shown; false: do not show it. */
	public boolean beforeDisplayFileUploadInterface(HttpServletRequest request, Map<String, String> mFormAndConfigValues,
			PrintWriter out) {
		return true;
	}

	/** Before one uploaded file is saved; false: do not save it. */
	public boolean beforeFileUpload(HttpServletRequest request, FileItem fileitemObj, Map<String, String> mFormAndConfigValues,
			PrintWriter out) {
		return true;
	}

	/**
	 * After the files were saved, before the result is shown; failedMessage is null when all went well.
	 * false: the host shows no result of its own.
	 */
	public boolean beforeDisplayFileUploadPrompt(HttpServletRequest request, List lstFieldItems,
			Map<String, String> mFormAndConfigValues, String failedMessage, PrintWriter out) {
		return true;
	}
}
