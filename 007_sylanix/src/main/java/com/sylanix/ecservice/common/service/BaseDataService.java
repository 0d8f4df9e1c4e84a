/*
 * Serves cached base data to a site-rendering layer: resource and file link URLs, label icon HTML,
 * site records, FreeMarker templates and page link URLs. Most lookups go through getCache and
 * saveCache from ECBaseBean, keyed by prefixes such as RESOURCE_, FILE_, LABEL_, WEB_ and
 * TEMPLATE_, and query BaseDataMapper only on a miss. Templates are held in two static objects,
 * the StringTemplateLoader installed into the shared FreeMarker configuration and MAP_TEMPLATE. A
 * reload fills them from the database plus built-in defaults, and parseTemplate splits nested
 * template blocks into child templates. getTemplateWriter renders through getTemplate, and
 * getLinkURL builds a page URL from a site record.
 */
package com.sylanix.ecservice.common.service;

import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.ECMap;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.dao.BaseDataMapper;
import com.sylanix.ecservice.common.entity.TemplateEnvBean;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.ImageUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.config.Config;
import com.wabacus.system.assistant.WabacusAssistant;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.Environment;
import freemarker.template.Template;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.json.JSONObject;

import org.apache.ibatis.io.Resources;
import org.aspectj.util.FileUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * <strong>描述：</strong>基本数据<br>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Service("baseDataService")
public class BaseDataService extends ECBaseBean {
	/** 发布路径*/
	private String webroot = null;
	/**
	 * <b>功能描述：</b>基础数据访问<br>
	 * <b>使用示例：</b><br>
	 */
	@Autowired
	protected BaseDataMapper baseDataMapper;
	/* ------------------------------------------ 资源数据 --------------------------------------------*/
	/**
	 * <b>功能描述：</b>得到资源信息<br>
	 * <b>使用示例：</b><br>
	 * @return
	 */
	public ECMap<String, String> getResourceInfo(String path) {
		// The result is cached per normalized path, and a cached map is returned without checking
		// the file again, so the ?t= stamp is the one taken at first lookup.
		ECMap<String, String> mapFile = null;
		try {
			// Backslashes become forward slashes before the cache key is built, so "a\b.css" and
			// "a/b.css" share one entry.
			path = StringUtil.safeReplace(path, "\\", "/");
			String cacheID = "RESOURCE_"+path;
			mapFile = (ECMap<String, String>) getCache(cacheID);
			if(mapFile == null) {
				mapFile = new ECMap();
				String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
				// The configured file root is resolved to a real path against the web root's
				// absolute path.
				strFilePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
				strFilePath = strFilePath+"/resource/"+path;
				strFilePath = StringUtil.safeReplace(strFilePath, "\\", "/");
				// Joining the root with "/resource/" can produce doubled slashes, which are
				// collapsed here.
				strFilePath = StringUtil.safeReplace(strFilePath, "//", "/");
				Map<String, String> mapURL = new HashMap();
				mapURL.put("RELATIVE_PATH", "resource");
				mapURL.put("FILE_NAME", path);
				String strFileURL = RDPUtil.getSysConfig("rdp.file.staticurl");
				// The static URL pattern's placeholders are filled from RELATIVE_PATH ("resource")
				// and FILE_NAME (the requested path).
				strFileURL = StringUtil.replaceParam(strFileURL, mapURL);
				
				// The link is set before the file check, so a missing file still gets an unstamped
				// URL.
				mapFile.setLinkURL(strFileURL);
				File objFile = new File(strFilePath);
				long lTime = 0;
				if(objFile.exists() && !objFile.isDirectory()) {
					lTime = objFile.lastModified();
					// The modification time is appended as a query parameter, for example
					// "?t=12345", so the URL changes when a newer stamp is taken.
					strFileURL = strFileURL+"?t="+lTime;
					mapFile.setLinkURL(strFileURL);
				}
				// The entry is cached even when the file does not exist.
				saveCache(cacheID, mapFile);
			}
		} catch(Exception e) {
		}
		return mapFile;
	}
	/* ------------------------------------------ 图片文件相关(图标) --------------------------------------------*/
	/**
	 * <b>功能描述：</b>得到图片文件信息<br>
	 * <b>使用示例：</b><br>
	 * @return
	 */
	public String getFileHtml(String bizID, int width) {
		// Returns an empty string when no file rows exist, and only the first file is used; the
		// width is passed as the string "w" so it becomes part of the variant key.
		String strReturn = "";
		Map<String, Object> params = new HashMap();
		params.put("w", width+"");
		List<ECMap<String, String>> lisFile = getFileInfo(bizID, params);
		if(lisFile != null && lisFile.size() > 0) {
			strReturn = "<image src=\""+lisFile.get(0).getLinkURL()+"\">";
		}
		return strReturn;
	}
	
	/**
	 * <b>功能描述：</b>得到图片信息<br>
	 * <b>使用示例：</b><br>
	 * @param bizID
	 * @return
	 */
	public List<ECMap<String, String>> getFileInfo(String bizID) {
		// With null params, w, h, c and nw all stay empty, so the variant suffix is "___".
		return getFileInfo(bizID, null);
	}
	
	/**
	 * <b>功能描述：</b>得到图片信息<br>
	 * <b>使用示例：</b><br>
	 * @param bizID
	 * @return
	 */
	public List<ECMap<String, String>> getFileInfo(String bizID, Map<String, Object> params) {
		// Returns null when the lookup fails before a list is built.
		List<ECMap<String, String>> lisReturn = null;
		
		try {
			String w = "";
			String h = "";
			String c = "";
			String nw = "";
			// Values are cast to String, so a non-String value throws ClassCastException, which is
			// caught below and makes the method return null.
			if(params != null) {
				if(params.get("w") != null) {
					w = (String) params.get("w");
				}
				if(params.get("h") != null) {
					h = (String) params.get("h");
				}
				if(params.get("c") != null) {
					c = (String) params.get("c");
				}
				if(params.get("nw") != null) {
					nw = (String) params.get("nw");
				}
			}

			// The cache is two-level: one entry per bizID holds a map keyed by variant, e.g. bizID
			// 42 with only w=200 is stored under "FILE_42_200___" inside entry "FILE_42".
			String cacheID = "FILE_"+bizID;
			String fileType  = w+"_"+h+"_"+c+"_"+nw;
			Map<String, Object> mapReturn = (Map<String, Object>) getCache(cacheID);

			if(mapReturn != null) {
				lisReturn = (List<ECMap<String, String>>)mapReturn.get(cacheID+"_"+fileType);
			}
			// On a variant miss, the rows are queried again and the new variant is added to the
			// existing map, so the sizes of one bizID accumulate in the same entry.
			if(lisReturn == null) {
				if(mapReturn == null) {
					mapReturn = new HashMap();
				}
				Map<String, String> param = new HashMap();
				param.put("BIZ_ID", bizID);
				List<ECMap<String, String>> lisFileInfo = baseDataMapper.getFileInfo(param);
				String strFileURL = RDPUtil.getSysConfig("rdp.file.staticurl");
				// getReplaceFlag gives the placeholder names in the URL pattern; each "{NAME}" is
				// later filled from the row column of the same name.
				List<String> lisReplace = StringUtil.getReplaceFlag(strFileURL);
				String strFilePath = RDPUtil.getSysConfig("rdp.file.path");
				String waterConfig = RDPUtil.getSysConfig("rdp.image.watermark");
				strFilePath = WabacusAssistant.getInstance().parseConfigPathToRealPath(strFilePath, Config.webroot_abspath);
				
				for(ECMap<String, String> mapFileInfo:lisFileInfo) {
					String relativePath = (String) mapFileInfo.get("RELATIVE_PATH");
					String theFilePath = strFilePath + "/" + relativePath;
					// Separators in the joined directory path are normalized before it is passed
					// to ImageUtil.
					theFilePath = StringUtil.safeReplace(theFilePath, "\\/", "/");
					theFilePath = StringUtil.safeReplace(theFilePath, "//", "/");
					
					
					String fileName = (String) mapFileInfo.get("FILE_NAME");
					// The variant file name returned for the size, crop and watermark settings
					// replaces FILE_NAME, so the {FILE_NAME} placeholder picks it up.
					fileName = ImageUtil.getFileName(theFilePath, fileName, w, h, c, nw, waterConfig, "", "", "");
					mapFileInfo.put("FILE_NAME", fileName);
					String theFileURL = strFileURL;
					for(String strReplace:lisReplace) {
						// A null column leaves its placeholder unchanged; quoteReplacement keeps
						// "$" and "\" in values literal for replaceAll.
						String strValue = (String) mapFileInfo.get(strReplace );
						if(strValue != null) {
							theFileURL = theFileURL.replaceAll("\\{"+strReplace+"\\}", Matcher.quoteReplacement(strValue));
						}
					}
					mapFileInfo.setLinkURL(theFileURL);
				}
				mapReturn.put(cacheID+"_"+fileType, lisFileInfo);
				lisReturn = lisFileInfo;
				// The whole per-bizID map is saved again so the new variant is stored with the
				// earlier ones.
				saveCache(cacheID, mapReturn);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return lisReturn;
	}
	
	/* ------------------------------------------ 网站相关 --------------------------------------------*/
	
	/**
	 * <b>功能描述：</b>得到所有网站标签<br>
	 * <b>使用示例：</b><br>
	 * @param templateEnvBean
	 * @return
	 */
	public Map<String, Object> getAllLabel(TemplateEnvBean templateEnvBean) {
		Map<String, Object> mapReturn = null;
		try {
			// All labels share the single key "LABEL_", so one miss loads every label.
			String cacheID = "LABEL_";
			mapReturn = (Map<String, Object>) getCache(cacheID);

			if(mapReturn == null) {
				mapReturn = new HashMap<String, Object>();
				Map<String, String> param = new HashMap();
				List<ECMap<String, String>> lisLabel = baseDataMapper.getLabelList(param);
				for(ECMap<String, String> mapLabel:lisLabel) {
					String strLabelID = (String) mapLabel.get("LABEL_ID");
					String strLabelNO = (String) mapLabel.get("LABEL_NO");
					String iconPosition = (String) mapLabel.get("ICON_POSITION");
					// Each label's icon is looked up without size parameters, which also fills the
					// FILE_<labelID> cache.
					List<ECMap<String, String>> lisFileInfo = getFileInfo(strLabelID);
					if(lisFileInfo != null &&  lisFileInfo.size() > 0) {
						String strLabelFile = lisFileInfo.get(0).getLinkURL();
						// The link URL of a label holds a complete image tag, using ICON_POSITION
						// as its CSS class.
						String strLabelHTML = "<image src='"+strLabelFile+"' class='"+iconPosition+"'>";
						mapLabel.setLinkURL(strLabelHTML);
					}
					// The same object is indexed by both LABEL_ID and LABEL_NO; when a number
					// equals another label's ID, the later put replaces the earlier one.
					mapReturn.put(strLabelID, mapLabel);
					mapReturn.put(strLabelNO, mapLabel);
				}
				saveCache(cacheID, mapReturn);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapReturn;
	}
	
	
	/* ------------------------------------------ 网站相关 --------------------------------------------*/
	
	/**
	 * <b>功能描述：</b>得到网站信息<br>
	 * <b>使用示例：</b><br>
	 * @param webNo
	 * @return
	 */
	public Map<String, String> getWebInfo(TemplateEnvBean templateEnvBean, String webNo) {
		Map<String, String> mapReturn = null;
		try {
			// On a miss, every site row is read and saved under both WEB_<WEB_ID> and
			// WEB_<WEB_NO>; the row matching webNo by number or ID is returned, with the last
			// match winning. A null webNo throws, is caught, and gives null.
			String cacheID = "WEB_"+webNo;
			mapReturn = (Map<String, String>) templateEnvBean.getEnvCache(cacheID);
			if(mapReturn == null) {
				Map<String, String> param = new HashMap();
				List<ECMap<String, String>> lisWeb = baseDataMapper.getSiteList(param);
				for(Iterator iterator = lisWeb.iterator(); iterator.hasNext();) {
					Map<String, String> mapWeb = (Map<String, String>) iterator.next();
					saveCache("WEB_"+mapWeb.get("WEB_ID"), mapWeb);
					saveCache("WEB_"+mapWeb.get("WEB_NO"), mapWeb);
					if(webNo.equals(mapWeb.get("WEB_NO")) || webNo.equals(mapWeb.get("WEB_ID"))) {
						mapReturn = mapWeb;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapReturn;
	}
	
	/* ------------------------------------------ 模板相关 --------------------------------------------*/
	/**
	 * 模板加载器,打开模板
	 */
	private static StringTemplateLoader stringLoader = null;

	/**
	 * 模板MAP
	 */
	private static Map<String, Object> MAP_TEMPLATE = null;
	
	
	/**
	 * <b>功能描述：</b>取得模板对象<br>
	 * <b>使用示例：</b><br>
	 * @param templateID 模板ID
	 * @param mapParam 配置Map
	 * @return 模板对象
	 */
	public Template getTemplate(String templateID, Map<String, Object> mapParam) {
		// MAP_TEMPLATE and stringLoader are static and shared by every data service bean, so the
		// lock is the class, not the instance.
		synchronized(BaseDataService.class) {
			// The nested parent lookup at 312 calls getTemplate again on the same thread, which
			// Java's reentrant monitor allows.
			return getTemplateLocked(templateID, mapParam);
		}
	}

	// Decides whether to reload all templates and then returns the FreeMarker template. IDs such
	// as "HOME-1000" are child templates, which exist only after their parent "HOME" is parsed, so
	// the parent is loaded first. CHILD_SYNC_TEMPLATE skips the freshness check. Any other ID
	// compares its cached update time with the time of the last full load.
	private Template getTemplateLocked(String templateID, Map<String, Object> mapParam) {
		Template template = null;
		try {
			if(StringUtil.isEmpty(templateID)) return null;//模板号为空
			boolean needLoad = false;
			// The first call creates the map and forces a full load.
			if(MAP_TEMPLATE == null) {
				MAP_TEMPLATE = new HashMap();
				needLoad = true;
			}
			String cacheID = "TEMPLATE_"+templateID;
			String updateTime = "";
			String curUpdateTime = "";
			// indexOf > 0 means an ID that starts with "-" is not treated as a child.
			if(templateID.indexOf("-") > 0) {
				String parentTempateId = templateID.substring(0, templateID.indexOf("-"));
				// The returned parent is ignored; the call is made only for its side effect of
				// registering the children.
				getTemplate(parentTempateId, mapParam);
			} else if(templateID.equals("CHILD_SYNC_TEMPLATE")) {
			} else {
				// The cached value is the template's UPDATE_TIME saved at load. An ID with no
				// cache entry, including one not in the database, gives an empty value and forces
				// a full reload.
				updateTime = (String) getCache(cacheID);
				curUpdateTime = (String) MAP_TEMPLATE.get("UPDATE_TIME");

				if(StringUtil.isEmpty(updateTime)) updateTime = "";
				if(curUpdateTime == null) curUpdateTime = "";
				// compareTo compares the strings character by character, so it orders times
				// correctly only when both use the same fixed-width format.
				if(StringUtil.isEmpty(updateTime) || updateTime.compareTo(curUpdateTime) > 0) {
					needLoad = true;
				}
				if(!needLoad) {
					@SuppressWarnings("unchecked")
					Map<String, Object> mapTemplate = (Map<String, Object>) MAP_TEMPLATE.get(cacheID);
					if(mapTemplate == null) {
						needLoad = true;//模板不存在
					}
				}
			}
			
			if(needLoad) {
				// Clearing removes every key, including child entries and LOCAL_UPDATETIME_
				// stamps, so development-mode file overrides are read again.
				MAP_TEMPLATE.clear();
				// The loader is created once and installed in the shared configuration; later
				// loads overwrite its entries by ID but never remove old ones.
				if(stringLoader == null) {
					stringLoader = new StringTemplateLoader();
					ECContext.getFtlCfg().setTemplateLoader(stringLoader);
				}
				Map<String, String> param = new HashMap();
				// The load stamp is taken before the query, so rows changed during the load still
				// compare as newer.
				String nowTime = StringUtil.getNowTime();
				List<ECMap<String, String>> lisTemplate = baseDataMapper.getTemplateList(param);
				
				// Defaults are appended after the database rows, so a default with the same TP_ID
				// or TP_NO replaces the database row in both MAP_TEMPLATE and the loader.
				addDefaultTemplate(lisTemplate);
				
				for(ECMap<String, String> mapTemplate:lisTemplate) {
					String strTemplateID = (String) mapTemplate.get("TP_ID");
					// When the request JSON parses to null, TP_JSONMAP is an empty map.
					JSONObject jObject = JSONUtil.getJSONObjectFromStr((String) mapTemplate.get("TP_REQUESTJSON"));
					Map<String, Object> mapJson = new HashMap<String, Object>();
					if(jObject != null) {
						mapJson.putAll(jObject);
					}
					mapTemplate.put("TP_JSONMAP", mapJson);
					String templateContent = (String) mapTemplate.get("TP_CONTENT");
					templateContent = StringUtil.safeTrim(templateContent);
					// Parsing registers the child templates and returns the parent text with
					// self-closing references, which is what the loader stores.
					templateContent = parseTemplate(strTemplateID, templateContent, mapJson);
					stringLoader.putTemplate(strTemplateID, templateContent);
					String tpUpdateTime = (String) mapTemplate.get("UPDATE_TIME");
					if(tpUpdateTime == null) tpUpdateTime = "";
					
					// The update time is saved under both ID and number, so either key passes the
					// freshness check.
					saveCache("TEMPLATE_"+mapTemplate.get("TP_ID"), tpUpdateTime);
					saveCache("TEMPLATE_"+mapTemplate.get("TP_NO"), tpUpdateTime);
					MAP_TEMPLATE.put("TEMPLATE_"+mapTemplate.get("TP_ID"), mapTemplate);
					MAP_TEMPLATE.put("TEMPLATE_"+mapTemplate.get("TP_NO"), mapTemplate);
				}
				// UPDATE_TIME shares this map with the TEMPLATE_ and LOCAL_UPDATETIME_ keys.
				MAP_TEMPLATE.put("UPDATE_TIME", nowTime);
			}
			//如果开发模式并且本地方案的时间大于服务器端模板更新时间
			@SuppressWarnings("unchecked")
			Map<String, Object> mapTemplate = (Map<String, Object>) MAP_TEMPLATE.get(cacheID);
			String tpNo = "";
			if(mapTemplate != null) {
				tpNo = (String) mapTemplate.get("TP_NO");
			}
			// In development mode, a classpath .ftl file named by TP_NO (numbers starting with
			// "_rdp" live in the rdp folder) replaces the database content. This happens when the
			// file's modification time is later than the last local load, which defaults to -1, so
			// the first check always loads.
			if(ECContext.isDevelop() && StringUtil.isNotEmpty(tpNo)) {
				try {
					long lUpdate = StringUtil.tolong(MAP_TEMPLATE.get("LOCAL_UPDATETIME_"+tpNo), -1);
					String fileName = "com/sylanix/template/"+tpNo+".ftl";
					if(tpNo.startsWith("_rdp")) {
						fileName = "com/sylanix/template/rdp/"+tpNo+".ftl";
					}
					ClassPathResource resource= new ClassPathResource(fileName);
					if(resource != null) {
						// getFile throws for a resource packed in a jar; the exception is
						// swallowed and the normal path below is used.
						File objFile = resource.getFile();
						if(objFile != null && objFile.exists() && objFile.isFile()) {
							long lModify = objFile.lastModified();
							String nowTime = StringUtil.getNowTime();
							//模板编号中的单引号转义后再拼入SQL
							String sqlTpNo = tpNo.replace("'", "''");
							// Each development-mode lookup increments TP_NUM for this number; when
							// no row is updated, a row with count 1 is inserted.
							String strSQL = "UPDATE E_CMS_TEMPLATE_COUNT SET TP_NUM=TP_NUM+1,UPDATE_TIME='"+nowTime+"' WHERE TP_NO='"+sqlTpNo+"'";
							int modifyflag = RDPUtil.updateData(strSQL);
							if(modifyflag == 0) {
								strSQL = "INSERT INTO E_CMS_TEMPLATE_COUNT(TP_COUNT_ID,TP_NO,TP_NUM,ADD_TIME) VALUES('"+StringUtil.getUuid32()+"','"+sqlTpNo+"','1','"+nowTime+"')";
								RDPUtil.updateData(strSQL);
							}
							// An unchanged file falls through to the normal path, which serves the
							// content stored at the earlier local load.
							if(lModify > lUpdate) {
								String templateContent = new String(FileUtil.readAsByteArray(objFile), "UTF-8");
								String strTemplateID = (String) mapTemplate.get("TP_ID");
								Map<String, Object> mapJson = (Map<String, Object>) mapTemplate.get("TP_JSONMAP");
								templateContent = parseTemplate(strTemplateID, templateContent, mapJson);
								stringLoader.putTemplate(strTemplateID, templateContent);
								MAP_TEMPLATE.put("LOCAL_UPDATETIME_"+tpNo, lModify+"");
								// This path merges TP_JSONMAP into mapParam, like the normal
								// path below.
								MapUtil.mergeMap(mapParam, mapJson);
								template = ECContext.getFtlCfg().getTemplate(templateID);
								return template;
							}
						}
					}
				}catch (Exception e){
				}
			}
			
			if(mapTemplate != null) {
				// The loader is keyed by TP_ID, so a lookup by TP_NO is mapped back to the ID
				// here.
				templateID = (String) mapTemplate.get("TP_ID");
				Map<String, Object> mapJson = (Map<String, Object>) mapTemplate.get("TP_JSONMAP");
				MapUtil.mergeMap(mapParam, mapJson);
				template = ECContext.getFtlCfg().getTemplate(templateID);
				return template;
			}
			
			//模板不存在，插入个空的
			if(!templateID.equals("CHILD_SYNC_TEMPLATE") && stringLoader != null ) {//新建
				// An unknown ID gets an empty entry and empty loader text, so rendering outputs
				// nothing. The loader check is needed because the loader exists only after a load.
				Map<String, String> emptyTemplate = new HashMap<String, String>();
				emptyTemplate.put("TP_ID", templateID);
				emptyTemplate.put("TP_NO", templateID);
				emptyTemplate.put("UPDATE_TIME", "1931-01-01 00:00:00");
				MAP_TEMPLATE.put("TEMPLATE_"+emptyTemplate.get("TP_ID"), emptyTemplate);
				MAP_TEMPLATE.put("TEMPLATE_"+emptyTemplate.get("TP_NO"), emptyTemplate);
				stringLoader.putTemplate(templateID, "");
				template = ECContext.getFtlCfg().getTemplate(templateID);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The result is null for an empty ID, for CHILD_SYNC_TEMPLATE when not found, or after an
		// exception.
		return template;
	}
	
	/**
	 * <b>功能描述：</b>解析模板内容，拆分模板<br>
	 * <b>使用示例：</b><br>
	 * @param templateId
	 * @param templateConent
	 * @param mapJson
	 * @return
	 */
	private String parseTemplate(String templateId, String templateConent, Map<String, Object> mapJson) {
		if(StringUtil.isEmpty(templateConent)) return templateConent;
		// Child IDs are numbered from 1000 on each call, e.g. "HOME-1000", "HOME-1001", so parsing
		// the same text again yields the same IDs.
		int nChildNo = 1000;
		// Each pass takes the first closing tag, walks back to its opening tag, moves the body
		// into a child template and rewrites the block as a self-closing tag. The loop ends when
		// no closing tag is left, when one sits at position 0, or when one has no opening tag
		// before it.
		int nIndex = templateConent.indexOf("</@template>");
		while(nIndex > 0) {
			// Searching back from the first closing tag finds the nearest opening tag, so
			// innermost blocks are rewritten first and an outer child's body holds references
			// rather than the inner text.
			int nBegin = templateConent.lastIndexOf("<@template", nIndex);
			if(nBegin < 0) break;
			if(nBegin >= 0) {
				if(nIndex > nBegin) {
					int nBeginEnd = templateConent.indexOf(">", nBegin);
					String templateInclude = templateConent.substring(nBegin, nBeginEnd);
					int nTimes = 100;
					// A self-closing opening tag has no body, so the search steps back to an
					// earlier opening tag, at most 100 times. For example, in "<@template
					// id="a"><@template id="b"/>x</@template>", b is skipped and a is used.
					while(templateInclude.endsWith("/") && nBeginEnd >= 0 && nTimes > 0) {
						nBegin = templateConent.lastIndexOf("<@template", nBegin-1);
						nBeginEnd = templateConent.indexOf(">", nBegin);
						templateInclude = templateConent.substring(nBegin, nBeginEnd);
						nTimes --;
					}
					if(nBeginEnd > nBegin) {
						// The body runs from just after the opening tag's ">" to the closing tag.
						String childTemplateContent = templateConent.substring(nBeginEnd+1, nIndex);
						String newTemplateId = "";
						if(StringUtil.isNotEmpty(childTemplateContent)) {
							if(StringUtil.isEmpty(newTemplateId)) {
								newTemplateId = templateId + "-" + nChildNo;
								nChildNo ++;
							}
							Map<String, Object> mapTemplate = new HashMap();
							mapTemplate.put("TP_ID", newTemplateId);
							mapTemplate.put("TP_NO", newTemplateId);
							mapTemplate.put("TP_CONTENT", childTemplateContent);
							mapTemplate.put("UPDATE_TIME", "1931-01-01 00:00:00");
							mapTemplate.put("TP_REQUESTJSON", "{}");
							// Each child shares the parent's JSON map object, not a copy.
							mapTemplate.put("TP_JSONMAP", mapJson);
							stringLoader.putTemplate(newTemplateId, childTemplateContent);
							MAP_TEMPLATE.put("TEMPLATE_"+newTemplateId, mapTemplate);
						}
						
						// If the opening tag already has an id, the child is referenced as
						// templateId, e.g. <@template id="a" templateId="HOME-1000"/>; otherwise
						// it gets id="HOME-1000".
						if(templateInclude.indexOf(" id=") > 0) {//如果使用了id属性
							if(StringUtil.isNotEmpty(newTemplateId)) {
								newTemplateId = " templateId=\""+newTemplateId+"\"";
							}
						} else {
							if(StringUtil.isNotEmpty(newTemplateId)) {
								newTemplateId = " id=\""+newTemplateId+"\"";
							}
						}
						
						// The opening tag's ">" is dropped and 12 characters, the length of
						// "</@template>", are skipped. An empty body leaves a plain self-closing
						// tag with no added attribute.
						templateConent = templateConent.substring(0, nBeginEnd)+newTemplateId+"/>"+templateConent.substring(nIndex+12);
					}
				}
			}
			nIndex = templateConent.indexOf("</@template>");
		}
		return templateConent;
	}
	
	/**
	 * <b>功能描述：</b>添加默认模板<br>
	 * <b>使用示例：</b><br>
	 * @param lisTemplate
	 */
	private void addDefaultTemplate(List<ECMap<String, String>> lisTemplate) {
		ECMap<String, String> mapTemplate = new ECMap();
		mapTemplate.put("TP_ID", "CHILD_SYNC_TEMPLATE");
		mapTemplate.put("TP_NO", "CHILD_SYNC_TEMPLATE");
		// This template renders whichever template ID the caller passes in REFRESH_TEMPLATE_ID.
		mapTemplate.put("TP_CONTENT", "<@template id=\"${REFRESH_TEMPLATE_ID}\" loadtype=\"sync\"/>");
		mapTemplate.put("UPDATE_TIME", "1931-01-01 00:00:00");
		mapTemplate.put("TP_REQUESTJSON", "{}");
		lisTemplate.add(mapTemplate);
		//把模板的库存模板放到ftl里面，
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(); 
        Resource[] resources=null;  
        try{  
            // classpath*: scans every classpath root; if the scan fails, only the sync template is
            // added.
            resources = resolver.getResources("classpath*:com/sylanix/template/rdp/_rdp*.ftl");  
        }catch(Exception e){  
        }  
        if(resources != null && resources.length > 0) {
        	// This sets a charset on MyBatis's Resources class, a static setting.
        	Resources.setCharset(Charset.forName("UTF-8"));
	        for (int i = 0; i < resources.length; i++) {
	        	try {
	        		String tpNo = resources[i].getFilename();
					// Removing the four characters ".ftl" turns "_rdpHead.ftl" into the number
					// "_rdpHead".
					tpNo = tpNo.substring(0, tpNo.length()-4);
					// The content is read by file name from one fixed classpath path; a failure on
					// one file skips only that file.
					InputStream is = getClass().getResourceAsStream("/com/sylanix/template/rdp/"+resources[i].getFilename());
			        String templateContent = StringUtil.inputStreamToString(is);
					is.close();
					ECMap<String, String> theTemplate = new ECMap();
					theTemplate.put("TP_ID", tpNo);
					theTemplate.put("TP_NO", tpNo);
					theTemplate.put("TP_CONTENT", templateContent);
					theTemplate.put("UPDATE_TIME", "1931-01-01 00:00:00");
					theTemplate.put("TP_REQUESTJSON", "{}");
					lisTemplate.add(theTemplate);
	        	}catch(Exception e) {
	        	}
	        }
        }
	}
	
	/**
	 * <b>功能描述：</b>根据模板ID取得模板输出缓存区内容<br>
	 * <b>使用示例：</b><br>
	 * @param templateID
	 * @param mapParam
	 * @return
	 */
	public StringWriter getTemplateWriter(String templateID, Map mapParam, TemplateEnvBean templateEnvBean) {
		// The writer is empty when no template is found or an error happens before processing;
		// output written before a processing error stays in it.
		StringWriter writer = new StringWriter();
		try {
			mapParam.get("REFRESH_TEMPLATE_ID");
			// getTemplate also combines the template's TP_JSONMAP into mapParam before rendering.
			Template template = getTemplate(templateID, mapParam);
			if(template != null) {
				Map<String, Object> mapTemplate = (Map<String, Object>) MAP_TEMPLATE.get("TEMPLATE_"+templateID);
				// Classic compatibility makes FreeMarker print missing or null values as empty
				// instead of raising an error.
				template.setClassicCompatible(true);
				Environment env = template.createProcessingEnvironment(mapParam, writer, null);
				// The environment bean is attached to the FreeMarker environment before
				// processing, so it can be reached while the template runs.
				TemplateEnvBean.setEnvironmentBean(env, templateEnvBean);
				env.process();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return writer;
	}
	
	
	/**
	 * <b>功能描述：</b>栏目URL地址<br>
	 * <b>使用示例：</b><br>
	 * @param model 模块
	 * @param nos 区位路径，用/隔开
	 * @param num 生成编号，如果先静态化后发布，为生成编号，如果直接整个发布，为""
	 */
	public String getLinkURL(Map<String, String> mapWeb, String model, String nos, String num) {
		// A non-empty NAV_HTTP is used as the host; otherwise the first entry of the
		// comma-separated WEB_HTTP is used, with full-width commas normalized first.
		String navHttp = mapWeb.get("NAV_HTTP");
		String webNo = mapWeb.get("WEB_NO");
		
		String theHttp = "";
		if(StringUtil.isNotEmpty(navHttp)) {// 如果有栏目URL,就用栏目的,直接用
			theHttp = navHttp;
		} else {
			String webHttp = mapWeb.get("WEB_HTTP");
			if(StringUtil.isEmpty(webHttp)) {
				webHttp = "";
			}
			webHttp = StringUtil.safeReplace(webHttp, "，", ",");
			int nIndex = webHttp.indexOf(",");
			if(nIndex > 0) {
				theHttp = webHttp.substring(0, nIndex);
			} else {
				theHttp = webHttp;
			}
		}
		
		theHttp = theHttp.trim();
		// E.g. webNo "w1", model "cms" and nos "news/list" give "/w1/cms/news/list/".
		String navURL = "/"+webNo+"/"+model+"/"+nos+"/";
		navURL = StringUtil.safeReplace(navURL, "//", "/");
		// With no host, or in development mode, the link uses the application context root, such
		// as "/app/", so pages are served locally.
		if(StringUtil.isEmpty(theHttp) || ECContext.isDevelop()) {
			String webRoot = "/"+Config.webroot;
			if(StringUtil.isEmpty(Config.webroot)) {
				webRoot = "/"+RDPUtil.getSysConfig("rdp.context.webroot");
			}
			
			if(!webRoot.endsWith("/")) {
				webRoot = webRoot+"/";
			}
			
			theHttp = webRoot;
		} else {
			// The host may contain a {model} placeholder, which is filled with the model.
			boolean hasModelFlag = theHttp.indexOf("{model}") >= 0;
			theHttp = theHttp.replaceAll("\\{model\\}", model);
			String webNoFlag = "/"+webNo+"/";
			int nIndex = theHttp.indexOf(webNoFlag);
			if(nIndex >= 0) {//包含
				String commonStr = theHttp.substring(nIndex);
				if(navURL.startsWith(commonStr)) {
					navURL = navURL.substring(commonStr.length());
				} else {
					theHttp = theHttp.substring(0, nIndex);
				}
			} else {
				// Without the site segment, the first path segment is dropped, e.g. "news/list"
				// becomes "list"; goods paths not starting with "all/" are kept whole, and nos
				// without "/" gives an empty path.
				int nNavIndex = nos.indexOf("/");
				if(nNavIndex > 0) {
					if("goods".equals(model) && !nos.startsWith("all/")) {
						navURL = nos;
					} else {
						navURL = nos.substring(nNavIndex+1);
					}
					
				} else {
					navURL = "";
				}
				// The model is prefixed unless the host used {model} or the model is cms.
				if(!hasModelFlag && !"cms".equals(model)) {//如果没有替换标记()
					navURL = model+"/"+navURL;
				}
			}
		}
		if(!theHttp.endsWith("/")) {
			theHttp = theHttp+"/";
		}
		theHttp = theHttp+navURL;
		theHttp = StringUtil.safeReplace(theHttp, "//", "/");
		theHttp = StringUtil.safeReplace(theHttp, ":/", "://");
		if(!theHttp.endsWith("/")) {
			theHttp = theHttp+"/";
		}
		// A non-empty num names the page "<num>.htm"; otherwise the page is "index.htm".
		if(StringUtil.isNotEmpty(num)) {
			theHttp = theHttp+num+".htm";
		} else {
			theHttp = theHttp+"index.htm";
		}
		theHttp = StringUtil.safeReplace(theHttp, "/./", "/");
		return theHttp;
	}
}
