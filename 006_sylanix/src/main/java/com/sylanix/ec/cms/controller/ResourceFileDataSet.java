/*
 * Lists, downloads, deletes, creates, unzips and uploads files under the directory configured as
 * "rdp.file.path". It serves both as a report data-set provider and as a Spring controller.
 * getDataSet reads the browse directory, an optional search text and an optional root restriction
 * from request attributes, builds one row map per entry through the recursive getFileList, and
 * puts directories ahead of files. Each POST endpoint first checks that its target resolves
 * canonically below the configured root. The delete, unzip and upload endpoints then drop the
 * matching "RESOURCE_" cache entries through removeCache, which also reuses getFileList to
 * enumerate files.
 */
package com.sylanix.ec.cms.controller;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.common.util.ZipUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.rdp.memcached.MemcachedException;
import com.wabacus.config.Config;
import com.wabacus.config.component.application.report.AbsReportDataPojo;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.assistant.WabacusAssistant;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportRowGroupSubDisplayRowBean;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Controller
public class ResourceFileDataSet extends AbsReportDataSetValueProvider {

	@Override
	public List<String> getColFilterDataSet(ReportRequest rrequest, ColBean filterColBean, boolean isGetSelectedOptions, int maxOptionCount) {
		return null;
	}

	@Override
	public int getRecordcount(ReportRequest rrequest) {
		return 0;
	}

	@Override
	public List<Map<String,Object>> getDataSet(ReportRequest rrequest,List<AbsReportDataPojo> lstReportData,int startRownum,int endRownum) {
		
		String fileSearch = (String) rrequest.getAttribute("FILE_SEARCH");
		String filePath = (String) rrequest.getAttribute("FILE_PATH");
		String absPath = (String) rrequest.getAttribute("ABS_PATH");  //绝对路径
		
		// With no browse path supplied, listing starts at the configured root resolved against the
		// web root.
		if(StringUtil.isEmpty(filePath)){
			String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
			filePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
		}
		
		// ABS_PATH is taken as relative to the configured root; for root "/data/files" and
		// ABS_PATH "site1" it becomes "/data/files/site1", and File.getPath normalizes the
		// separators.
		if(StringUtil.isNotEmpty(absPath)){
			String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
			strFilePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
			absPath = strFilePath +"/" + absPath;
			File absFile= new File(absPath);
			absPath = absFile.getPath();
		}
		
		// Writes the resolved path back so the page sees the defaulted value; the restriction
		// check below may overwrite it again.
		rrequest.setAttribute("FILE_PATH", filePath);
		
		List<Map<String,Object>> lisFile = new ArrayList<Map<String,Object>>();
		File file = new File(filePath);
		
		//如果文件目录不存在，则不进行下面的操作
		if (!file.exists()) {
			return lisFile;
		}
		//当前路径不在绝对路径之下或就是绝对路径时，定位到绝对路径，不允许再返回上级目录
		boolean needParent=true;
		if(StringUtil.isNotEmpty(absPath)){
			String strFilePath = normalizePath(file);
			String rootPath = normalizePath(new File(absPath));
			// Canonical paths resolve ".." and links before comparing, and the appended separator
			// stops a sibling such as "/data/site10" from matching root "/data/site1". A path
			// equal to the root, or one that cannot be canonicalized, also fails, so browsing
			// snaps to the root and the ".." row is hidden.
			if(strFilePath == null || rootPath == null || !strFilePath.startsWith(rootPath + File.separator)){
				file = new File(absPath);
				rrequest.setAttribute("FILE_PATH", absPath);
				needParent = false;
			}
		}
		//存放目录（含上级目录）
		List<Map<String,Object>> lisDir = new ArrayList<Map<String,Object>>();
		Map<String, Object> parentDir = new HashMap<String, Object>();
		// The ".." row is built only when a parent exists and climbing is allowed, and it is added
		// only when no search is active.
		if (file.getParent() != null && needParent) {
			String strFilePath = file.getParent();
			strFilePath = StringUtil.safeReplace(strFilePath, "\\", "/");
			parentDir.put("FILE_PATH", strFilePath);
			parentDir.put("FILE_NAME", "..");
			parentDir.put("FILE_TYPE", "directory");
			parentDir.put("MODIFY_DATE", "");
			parentDir.put("FILE_SIZE", "");
			if (StringUtil.isEmpty(fileSearch)) {
				lisDir.add(parentDir);
			} 
		}
		getFileList(file, lisFile, lisDir, fileSearch);
		//最后返回 ‘文件夹增加上面’，保证文件夹在文件的上面
		lisFile.addAll(0, lisDir);
		return lisFile;
	}
	/**
	 * Appends one map per child of objFile, with files going to lisFile and directories to lisDir.
	 * Without search text, only direct children are listed and subdirectories are not entered.
	 * With search text, every subdirectory is entered, and only names containing the text
	 * (case-sensitive) are kept, with FILE_NAME replaced by the full path so hits from different
	 * levels can be told apart.
	 */
	public void getFileList(File objFile, List<Map<String,Object>> lisFile, List<Map<String,Object>> lisDir, String fileSearch) {

		//如果文件目录不存在，则不进行下面的操作
		if (objFile == null || !objFile.exists()) {
			return;
		}
		//如果是文件夹则进行列出文件操作
		if (objFile.isDirectory()) {
			File[] tempList = objFile.listFiles();
			// listFiles returns null on an I/O error, so an unreadable directory simply
			// contributes nothing.
			if (tempList == null) {
				return;
			}
			for (int i = 0; i < tempList.length; i++) {
				File childFile = tempList[i];
				Map<String, Object> fileMap = new HashMap<String, Object>();
				String fileName = childFile.getName();
				String strFilePath = childFile.getPath();
				strFilePath = StringUtil.safeReplace(strFilePath, "\\", "/");
				String parentPath = childFile.getParent();
				parentPath = StringUtil.safeReplace(parentPath, "\\", "/");
				fileMap.put("PARENT_PATH", parentPath);
				fileMap.put("FILE_PATH", strFilePath);
				fileMap.put("FILE_NAME", childFile.getName());
				fileMap.put("MODIFY_DATE", getDate(childFile));
				//如果是子文件则进行解析文件名称，提取文件后缀名
				if (childFile.isFile()) {
					String fileExt = "";
					// nIndex > 0 leaves a leading-dot name such as ".htaccess" without an
					// extension, while "a.tar.gz" yields "gz".
					int nIndex = fileName.lastIndexOf(".");
					if (nIndex > 0) {
						fileExt = fileName.substring(nIndex +1);
					}
					fileMap.put("FILE_TYPE", fileExt);
					fileMap.put("FILE_SIZE", childFile.length() + "");
					if (StringUtil.isNotEmpty(fileSearch)) {
						if (fileName.indexOf(fileSearch) >= 0) {
							fileMap.put("FILE_NAME", strFilePath);
							lisFile.add(fileMap);
						}
					} else {
						lisFile.add(fileMap);
					}
				} else if (tempList[i].isDirectory()) {//如果为文件夹则递归处理。
					fileMap.put("FILE_TYPE", "directory");
					fileMap.put("FILE_SIZE", "");
					if (StringUtil.isNotEmpty(fileSearch)) {
						if (fileName.indexOf(fileSearch) >= 0) {
							fileMap.put("FILE_NAME", strFilePath);
							//存放子目录
							lisDir.add(fileMap);
						}
						getFileList(childFile, lisFile, lisDir, fileSearch);
					} else {
						lisDir.add(fileMap);
					}
				}
			}
		}
	}
	
	/**
	 * 删除资源文件的缓存
	 */
	public void removeCache(String filePath){
		// Runs before any deletion, because enumerating the files needs them to still exist on
		// disk.
		File file = new File(filePath);
		if(!file.exists()){
			return ;
		}
		
		String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
		strFilePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
		String resourcePath =  strFilePath +"/resource/" ;
		File resourceFile = new File(resourcePath);
		resourcePath = resourceFile.getPath();
		resourcePath = StringUtil.safeReplace(resourcePath, "\\", "/");
		// The trailing slash makes the prefix strip below leave a key without a leading slash.
		if(!resourcePath.endsWith("/")){
			resourcePath +="/";
		}
		
		List<Map<String,Object>> lisFile = new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> lisDir = new ArrayList<Map<String,Object>>();
		if(file.isFile()){
			Map<String, Object> fileMap = new HashMap<String, Object>();
			fileMap.put("FILE_PATH", file.getPath());
			lisFile.add(fileMap);
		}else{
			// Searching for "." collects, across the whole tree, only the files whose names
			// contain a dot; the collected directory rows are not used here.
			getFileList(file, lisFile, lisDir, ".");
		}
		CacheClient cacheClient = (CacheClient)RDPContext.getContext().getBean("cacheClient");
		
		for(Map<String,Object> mapFile : lisFile) {
			String curPath = (String) mapFile.get("FILE_PATH");
			curPath = StringUtil.safeReplace(curPath, "\\", "/");
			// For root "/data/files", "/data/files/resource/css/a.css" becomes the key
			// "RESOURCE_css/a.css"; a path outside the resource folder keeps its full path in the
			// key.
			String relativePath = StringUtil.safeReplace(curPath, resourcePath, "");
			relativePath = StringUtil.safeReplace(relativePath, "\\", "/");
			// Cache delete failures are ignored so one bad key does not stop the rest.
			try {
				cacheClient.delete("RESOURCE_"+relativePath);
			} catch (MemcachedException e) {
			}
		}
	}

	@Override
	public Map<String, Object> getStatisticDataSet(ReportRequest rrequest, AbsListReportRowGroupSubDisplayRowBean rowGroupSubDisplayRowBean, Map<String, String> mRowGroupColumnValues) {
		return null;
	}
	
	/**
     * 获取文件修改日期
     */
	public String getDate(File file){
        // lastModified gives 0 for a missing file, which formats as the epoch in the JVM's local
        // time zone.
        long modifiedTime = file.lastModified();
        Date date = new Date(modifiedTime);
        SimpleDateFormat sdf=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        return sdf.format(date);
    }
	
	/**
	 * Returns null instead of throwing, and callers treat null as outside the allowed root.
	 */
	private static String normalizePath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}

	private boolean isUnderFilePath(File file) {
		String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
		strFilePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
		String rootPath = normalizePath(new File(strFilePath));
		String curPath = normalizePath(file);
		// Only paths strictly below the root pass; the root itself is rejected.
		return rootPath != null && curPath != null && curPath.startsWith(rootPath + File.separator);
	}

	@RequestMapping(value = "cms/resource/download", method = { RequestMethod.POST })
	@ResponseBody
	public void download(HttpServletRequest request, HttpServletResponse response, String filePath) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			File file = new File(filePath);
			if (!isUnderFilePath(file)) {
				return;
			}
			response.setContentType("application/x-msdownload");
			response.setCharacterEncoding("utf-8");
			// The raw file name is placed in the header without quoting or encoding.
			response.setHeader("Content-disposition", "attachment; filename=" + file.getName());
			bis = new BufferedInputStream(new FileInputStream(filePath));
			bos = new BufferedOutputStream(response.getOutputStream());
			byte[] buff = new byte[2048];
			int bytesRead;
			int i = 0;
			// Copies the file in 2048-byte chunks until read returns -1.
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
				i++;
			}
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bis = null;
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bos = null;
			}
		}
	}
	
	@RequestMapping(value = "cms/resource/delete", method = { RequestMethod.POST })
	@ResponseBody
	public void delete(HttpServletRequest request, HttpServletResponse response, String filePath) {
		try {
			File file = new File(filePath);
			// A missing target returns silently without a response body.
			if(!file.exists()){
				return;
			}
			if (!isUnderFilePath(file)) {
				return;
			}
			//删除内存资源缓存
			removeCache(file.getPath());
			if(file.isFile()){
				file.delete();
			}else{
				// forceDelete removes a directory together with all its contents.
				FileUtils.forceDelete(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@RequestMapping(value = "cms/resource/mkdir", method = { RequestMethod.POST })
	@ResponseBody
	public void mkdir(HttpServletRequest request, HttpServletResponse response, String filePath,String dirvalue) {
		try {
			// The root check runs on the combined path, so a ".." inside dirvalue is resolved
			// before the comparison.
			File file = new File(filePath +"/"+ dirvalue);
			if (!isUnderFilePath(file)) {
				return;
			}
			if(!file.exists()){
				// forceMkdir also creates any missing intermediate directories.
				FileUtils.forceMkdir(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@RequestMapping(value = "cms/resource/unzip", method = { RequestMethod.POST })
	@ResponseBody
	public void unzip(HttpServletRequest request, HttpServletResponse response, String filePath) {
		try {
			File file = new File(filePath);
			if(!file.exists()){
				return;
			}
			if (!isUnderFilePath(file)) {
				return;
			}
			// The archive is extracted into its own directory, and the cache for that whole
			// directory is cleared afterwards so overwritten files lose stale entries.
			String parentPath = file.getParent();
			ZipUtil.unzipFile(filePath, parentPath);
			//删除内存资源缓存
			removeCache(parentPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@RequestMapping(value = "cms/resource/uploadSingleFile", method = { RequestMethod.POST })
	public void uploadSingleFile(HttpServletRequest request, HttpServletResponse response, String pathUrl) throws Exception {
		//spring上传文件 
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
		if (multipartResolver.isMultipart(request)) { //判断请求是否为multipart类型                 
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			// Uploads are processed only when the request carries at most one file part; otherwise
			// nothing is written.
			if(multiRequest.getFileMap().size()<=1){
				MultipartFile file = multiRequest.getFile("inputFile"); //根据表单名称获取上传文件
				// The target name comes from the client-supplied original filename, and the root
				// check below applies to the combined path.
				String path = pathUrl +"/"+ file.getOriginalFilename();
				File localFile = new File(path);
				if (!isUnderFilePath(localFile)) {
					return;
				}
				// An existing file of the same name is removed before the new content is written.
				if (localFile.exists() && localFile.isFile()) {
					localFile.delete();
				}
				file.transferTo(localFile);
				//删除内存资源缓存
				removeCache(localFile.getPath());
			}
		}
	}
}
