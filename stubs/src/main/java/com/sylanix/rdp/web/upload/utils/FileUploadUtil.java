// Stand-in for the maker's platform class FileUploadUtil (saving a file fetched from a URL), written from its callers in this tree.
package com.sylanix.rdp.web.upload.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.web.upload.service.UploadFileService;
import com.wabacus.config.Config;
import com.wabacus.system.assistant.WabacusAssistant;

public class FileUploadUtil {

	/**
	 * Fetches url with httpClient, saves it as rdp.file.path/yyyyMMdd/{new file id}.{fileExt} and records
	 * it as the one file of bizId (an earlier one is unlinked). type is recorded as the file's type.
	 * Returns the new file id.
	 */
	public static String uploadHttpFile(String bizId, String type, String fileExt, String url, HttpClient httpClient)
			throws Exception {
		String fileId = UUID.randomUUID().toString().replace("-", "");
		String ext = fileExt == null ? "" : fileExt.trim();
		if (ext.length() > 0 && !ext.startsWith(".")) {
			ext = "." + ext;
		}
		String fileName = fileId + ext;
		String relativePath = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String savePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(RDPUtil.getSysConfig("rdp.file.path"),
				Config.webroot_abspath) + "/" + relativePath + "/";
		new File(savePath).mkdirs();

		GetMethod get = new GetMethod(url);
		try {
			int status = httpClient.executeMethod(get);
			if (status != HttpStatus.SC_OK) {
				throw new IOException("download of " + url + " answered " + status);
			}
			InputStream in = get.getResponseBodyAsStream();
			OutputStream out = new FileOutputStream(savePath + fileName);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			get.releaseConnection();
		}

		// the name the file had at its source: the last part of the URL's path
		String uploadName = url;
		int nQuery = uploadName.indexOf('?');
		if (nQuery >= 0) {
			uploadName = uploadName.substring(0, nQuery);
		}
		uploadName = uploadName.substring(uploadName.lastIndexOf('/') + 1);
		if (uploadName.length() == 0) {
			uploadName = fileName;
		}

		UploadFileService uploadFileService = (UploadFileService) RDPContext.getContext().getBean("uploadFileService");
		uploadFileService.txUploadFile(fileId, type, relativePath, fileName, uploadName, bizId, "1");
		return fileId;
	}
}
