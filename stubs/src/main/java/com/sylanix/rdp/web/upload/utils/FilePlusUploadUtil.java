// Stand-in for the maker's platform class FilePlusUploadUtil (showing uploaded files on admin pages), written from its callers in this tree.
package com.sylanix.rdp.web.upload.utils;

import java.util.List;
import java.util.Map;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

public class FilePlusUploadUtil {

	/**
	 * An &lt;img&gt; of size x size pixels showing the file of pictureId: the first file linked to that
	 * business id, or else the file with that id. The address is the setting rdp.file.url with its
	 * {FILE_ID}, {RELATIVE_PATH} and {FILE_NAME} filled in. "" when there is no such file.
	 */
	public static String getFileShowHtml(String pictureId, int size) {
		if (pictureId == null || pictureId.isEmpty()) {
			return "";
		}
		List<Map<String, String>> files = RDPUtil.queryData("SELECT F.FILE_ID,F.RELATIVE_PATH,F.FILE_NAME"
				+ " FROM R_COM_FILEUSE_INFO U JOIN R_COM_FILE_INFO F ON U.FILE_ID=F.FILE_ID"
				+ " WHERE U.BIZ_ID=? ORDER BY U.UPLOAD_TIME", pictureId);
		if (files.isEmpty()) {
			files = RDPUtil.queryData("SELECT FILE_ID,RELATIVE_PATH,FILE_NAME FROM R_COM_FILE_INFO WHERE FILE_ID=?",
					pictureId);
		}
		if (files.isEmpty()) {
			return "";
		}
		String fileURL = RDPUtil.getSysConfig("rdp.file.url");
		if (fileURL == null || fileURL.isEmpty()) {
			fileURL = RDPUtil.getSysConfig("rdp.file.staticurl");
		}
		if (fileURL == null) {
			return "";
		}
		for (Map.Entry<String, String> entry : files.get(0).entrySet()) {
			fileURL = fileURL.replace("{" + entry.getKey() + "}", entry.getValue());
		}
		return "<img src=\"" + StringUtil.htmlEncode(fileURL) + "\" width=\"" + size + "\" height=\"" + size + "\" border=\"0\">";
	}
}
