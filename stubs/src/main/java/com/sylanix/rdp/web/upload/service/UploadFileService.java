// Stand-in for the maker's platform service "uploadFileService" (records of uploaded files), written from its callers in this tree.
package com.sylanix.rdp.web.upload.service;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.wabacus.config.Config;
import com.wabacus.system.assistant.WabacusAssistant;

/**
 * An uploaded file is one row of R_COM_FILE_INFO (where it lies under rdp.file.path and the name it was
 * uploaded with); each business object that shows it is one row of R_COM_FILEUSE_INFO (BIZ_ID).
 * The use made at upload time has the file's own id as FILE_USE_ID.
 */
@Service("uploadFileService")
public class UploadFileService {

	@Autowired
	private DataSource dataSource;

	/**
	 * Records a file already saved as rdp.file.path/relativePath/fileName and links it to bizId.
	 * fileCount is how many files bizId keeps: the older ones beyond it are unlinked (BIZ_ID set to
	 * ''), so with "1" a new upload replaces the previous one. An empty bizId records the file only.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void txUploadFile(String fileId, String type, String relativePath, String fileName, String uploadName,
			String bizId, String fileCount) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String theBizId = bizId == null ? "" : bizId;
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.update("INSERT INTO R_COM_FILE_INFO(FILE_ID,FILE_TYPE,RELATIVE_PATH,FILE_NAME,UPLOAD_NAME,BIZ_ID,UPLOAD_TIME)"
				+ " VALUES(?,?,?,?,?,?,?)", fileId, type, relativePath, fileName, uploadName, theBizId, now);
		if (theBizId.isEmpty()) {
			return;
		}
		jdbc.update("INSERT INTO R_COM_FILEUSE_INFO(FILE_USE_ID,FILE_ID,BIZ_ID,UPLOAD_TIME) VALUES(?,?,?,?)", fileId,
				fileId, theBizId, now);

		int keep;
		try {
			keep = Integer.parseInt(fileCount == null ? "" : fileCount.trim());
		} catch (NumberFormatException e) {
			keep = 0;
		}
		if (keep <= 0) {
			return;
		}
		// the new file counts as one of them
		List<Map<String, String>> older = RDPUtil.queryData("SELECT FILE_USE_ID,FILE_ID FROM R_COM_FILEUSE_INFO"
				+ " WHERE BIZ_ID=? AND FILE_USE_ID<>? ORDER BY UPLOAD_TIME DESC", theBizId, fileId);
		for (int i = keep - 1; i < older.size(); i++) {
			Map<String, String> use = older.get(i);
			jdbc.update("UPDATE R_COM_FILEUSE_INFO SET BIZ_ID='' WHERE FILE_USE_ID=?", use.get("FILE_USE_ID"));
			jdbc.update("UPDATE R_COM_FILE_INFO SET BIZ_ID='' WHERE FILE_ID=? AND BIZ_ID=?", use.get("FILE_ID"), theBizId);
		}
		deleteFileCache(theBizId);
	}

	/**
	 * Removes the file: its records, every use of it, and the file itself under rdp.file.path.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void deleteFile(String fileId) {
		List<Map<String, String>> files = RDPUtil.queryData(
				"SELECT RELATIVE_PATH,FILE_NAME,BIZ_ID FROM R_COM_FILE_INFO WHERE FILE_ID=?", fileId);
		Set<String> bizIds = new LinkedHashSet<String>();
		for (Map<String, String> use : RDPUtil.queryData("SELECT BIZ_ID FROM R_COM_FILEUSE_INFO WHERE FILE_ID=?", fileId)) {
			bizIds.add(use.get("BIZ_ID"));
		}
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.update("DELETE FROM R_COM_FILEUSE_INFO WHERE FILE_ID=?", fileId);
		jdbc.update("DELETE FROM R_COM_FILE_INFO WHERE FILE_ID=?", fileId);

		String filePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(RDPUtil.getSysConfig("rdp.file.path"),
				Config.webroot_abspath);
		for (Map<String, String> file : files) {
			bizIds.add(file.get("BIZ_ID"));
			String fileName = file.get("FILE_NAME");
			if (fileName != null && !fileName.isEmpty()) {
				File theFile = new File(filePath + "/" + file.get("RELATIVE_PATH") + "/" + fileName);
				if (theFile.isFile()) {
					theFile.delete();
				}
			}
		}
		for (String bizId : bizIds) {
			if (bizId != null && !bizId.isEmpty()) {
				deleteFileCache(bizId);
			}
		}
	}

	/** The pages keep the files of a business object in the cache under FILE_<bizId>. */
	private void deleteFileCache(String bizId) {
		try {
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
			cacheClient.delete("FILE_" + bizId);
		} catch (Exception e) {
			// the cache entry then runs out by itself
		}
	}
}
