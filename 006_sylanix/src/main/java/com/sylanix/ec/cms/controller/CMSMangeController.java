/*
 * Controller for the content management screens. It returns the menu and left-tree views, copies
 * an article with its file links and extension values, evicts caches and refreshes a search index
 * on request, and reloads template text from classpath files into the database. Data access uses
 * RDPUtil and QueryDataService with SQL built as strings. Request-supplied strings placed inside
 * SQL quotes go through escapeSql. Service and cache beans are looked up from the application
 * context on each call.
 */
package com.sylanix.ec.cms.controller;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.ecservice.common.ECContext;
import com.sylanix.ecservice.common.controller.BaseViewController;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.QueryDataService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.solr.service.SolrBaseService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 媒体系统
 */
@Controller
@RequestMapping("cms")
public class CMSMangeController extends BaseViewController
{
	/**
	 * Cache eviction and template sync failures are logged here; other failures only print stack
	 * traces.
	 */
	private static final Logger log = LoggerFactory.getLogger(CMSMangeController.class);
	
	/**
	 * CMS菜单区域
	 * 
	 * **/
	@RequestMapping("CMSMenuFunc")
	public String CMSMenuFunc()
	{
		return "ec/cms/CMSMenuFunc";
	}
	
	/**
	 * CMS主页左侧目录树
	 * **/
	@RequestMapping(value="CMSLeftTree",method=RequestMethod.GET)
	public ModelAndView CMSLeftTree()
	{
		ModelAndView mv = new ModelAndView();
		// Only sites not marked deleted are listed, in SORT_ORDER order. The view receives them as
		// a JSON string under webs.
		String strWebSQL = "SELECT WEB_ID,WEB_NAME FROM E_SYS_WEB WHERE IS_DELETE='0' ORDER BY SORT_ORDER";
		QueryDataService queryDataService = (QueryDataService) ECContext.getContext().getBean("QueryDataService");
		List<Map<String, String>> lisWeb = queryDataService.queryDataBySql(strWebSQL);
		mv.addObject("webs",JSONUtil.getJSONStrFromList(lisWeb));
		mv.setViewName("ec/cms/CMSLeftTree");
		return mv;
	}
	
	/**
	 * 复制新闻
	 */
	@RequestMapping(value="copyArticle",method=RequestMethod.POST)
	@ResponseBody
	public int copyArticle(String articleId,String articleTitle)
	{
		String newArticleId = StringUtil.getUuid32();
		// The copy gets the current maximum plus one: a maximum of 41 gives 42, and an empty
		// result gives 1. A value that does not parse falls back to 1, giving 2.
		String searchNO = "SELECT MAX(ARTICLE_NUM) ARTICLE_NUM FROM E_CMS_ARTICLE WHERE 1=1 ";
		Map<String, String> mapNO = RDPUtil.queryRowData(searchNO);
		String articleNum = mapNO.get("ARTICLE_NUM");
		if(StringUtil.isNotEmpty(articleNum))
		{
			articleNum = (StringUtil.toInt(articleNum,1)+1)+"";
		}
		else
		{
			articleNum = "1";
		}
		
		String newTitle = articleTitle+"_复制";
		String updateTime = StringUtil.getNowTime();
		// INSERT ... SELECT copies the source row's columns, except for the new id, the new
		// number, the title with its copy suffix, the fixed publish code D00501, IS_DELETE '0' and
		// the update time. If articleId matches no row, nothing is inserted, but the method
		// carries on.
		String copySQL = new StringBuilder("INSERT INTO E_CMS_ARTICLE(ARTICLE_ID ")
										.append(",ARTICLE_NUM ")
										.append(",NAV_ID ")
										.append(",NAV_IDS ")
										.append(",LABEL_IDS ")
										.append(",ARTICLE_TITLE ")
										.append(",ARTICLE_TYPE ")
										.append(",ARTICLE_CONTENT ")
										.append(",IS_TOP ")
										.append(",IS_IMAGE ")
										.append(",LINK_URL ")
										.append(",ARTICLE_AUTHOR ")
										.append(",AUTHOR_EMAIL ")
										.append(",ARTICLE_KEYWORDS ")
										.append(",ARTICLE_DESC ")
										.append(",SORT_ORDER ")
										.append(",IS_PUBLISH ")
										.append(",IS_DELETE ")
										.append(",ADD_TIME ")
										.append(",ADD_USER ")
										.append(",UPDATE_TIME ")
										.append(",UPDATE_USER")
										.append(") SELECT '").append(newArticleId).append("' ")
										.append(",").append(articleNum)
										.append(",NAV_ID ")
										.append(",NAV_IDS ")
										.append(",LABEL_IDS ")
										.append(",'").append(escapeSql(newTitle)).append("' ")
										.append(",ARTICLE_TYPE ")
										.append(",ARTICLE_CONTENT ")
										.append(",IS_TOP ")
										.append(",IS_IMAGE ")
										.append(",LINK_URL ")
										.append(",ARTICLE_AUTHOR ")
										.append(",AUTHOR_EMAIL ")
										.append(",ARTICLE_KEYWORDS ")
										.append(",ARTICLE_DESC ")
										.append(",SORT_ORDER ")
										.append(",'D00501' ")
										.append(",'0' ")
										.append(",ADD_TIME ")
										.append(",ADD_USER ")
										.append(",'").append(updateTime).append("' ")
										.append(",UPDATE_USER  ")
										.append(" FROM E_CMS_ARTICLE WHERE ARTICLE_ID='").append(escapeSql(articleId)).append("' ")
										.toString();
		RDPUtil.updateData(copySQL);
		//拷贝附件
		String fileSQL = "SELECT FILE_USE_ID,FILE_ID,BIZ_ID FROM R_COM_FILEUSE_INFO WHERE BIZ_ID LIKE '"+escapeSql(articleId)+"%'";
		List<Map<String, String>> lisFile = RDPUtil.queryData(fileSQL);
		if(lisFile!=null)
		{
			for(Map<String, String> mapFile : lisFile)
			{
				String fileUseId = StringUtil.getUuid32();
				String fileId = mapFile.get("FILE_ID");
				String bizId = mapFile.get("BIZ_ID");
				bizId = StringUtil.safeReplace(bizId, articleId, newArticleId);
				String insertFileSQL = "INSERT INTO R_COM_FILEUSE_INFO(FILE_USE_ID,FILE_ID,BIZ_ID,UPLOAD_TIME) VALUES('"+fileUseId+"','"+fileId+"','"+bizId+"',"+"'"+updateTime+"')";
				RDPUtil.updateData(insertFileSQL);
			}
		}
		//更新扩展字段(新闻)
		String extSQL = "INSERT INTO R_SYS_EXVALUE(BIZ_ID,EXT_COLVALUE) SELECT '"+newArticleId+"',EXT_COLVALUE FROM R_SYS_EXVALUE WHERE BIZ_ID='"+escapeSql(articleId)+"'";
		RDPUtil.updateData(extSQL);
		return 1;
	}
	
	/**
	 * 更新缓存
	 * */
	@RequestMapping(value="updateCache",method=RequestMethod.POST)
	@ResponseBody
	public void updateCache(HttpServletRequest request,HttpServletResponse response)
	{
		// Parameters are merged into a string map so that the same keys UpdateCache uses can be
		// read.
		Map<String,Object> mapRequest = getParameterMap(request);
		Map<String,String> mapParam = new HashMap<String, String>();
		MapUtil.mergeMap(mapParam, mapRequest);
		
		String deleteCacheId = mapParam.get("deleteCacheId");
		String bizIdKey = mapParam.get("bizIdKey");
		String webId = "";
		String bizId = "";
		String bizNo = "";
		if(StringUtil.isNotEmpty(bizIdKey))
		{
			bizId = mapParam.get(bizIdKey);
		}
		if(StringUtil.isEmpty(bizId))
		{
			bizId = "";
		}
		String webIdKey = mapParam.get("webIdKey");
		if(StringUtil.isNotEmpty(webIdKey))
		{
			webId = mapParam.get(webIdKey);
		}
		if(StringUtil.isEmpty(webId))
		{
			webId = "";
		}
		
		String bizNoKey = mapParam.get("bizNoKey");
		if(StringUtil.isNotEmpty(bizNoKey))
		{
			bizNo = mapParam.get(bizNoKey);
		}
		if(StringUtil.isEmpty(bizNo))
		{
			bizNo = "";
		}
		try
		{
			if(StringUtil.isNotEmpty(deleteCacheId))
			{
				List<String> lisDeleteCacheId = StringUtil.split(deleteCacheId);
				for(String strDeleteCacheId : lisDeleteCacheId)
				{
					//删除对象本身缓存
					CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
					// Only the bare prefix and the _webId+bizId and _webId+bizNo forms are
					// removed. The ids come from the request parameters, not from a row.
					cacheClient.delete(strDeleteCacheId);
					cacheClient.delete(strDeleteCacheId+"_"+webId + bizId);
					cacheClient.delete(strDeleteCacheId+"_"+webId +bizNo);
				}
			}
		}
        catch (Exception e)
        {
            log.error("删除缓存失败: " + deleteCacheId, e);
        }
		StringUtil.getNowTime();
		if(StringUtil.isNotEmpty(bizNoKey))
		{
			bizNo = mapParam.get(bizNoKey);
		}
		
		//更新数据最大更新时间
		try{
			CMSDataService cmsDataService = (CMSDataService) RDPContext.getContext().getBean("cmsDataService");
			cmsDataService.setDataUpdateTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//更新索引		
		try
		{
			String indexService = mapParam.get("indexService");
			if (StringUtil.isNotEmpty(indexService))
			{
				// Here indexService names a context bean that is called directly, whereas
				// UpdateCache sends it as indexType to an HTTP endpoint.
				SolrBaseService solrBaseService = (SolrBaseService)RDPContext.getContext().getBean(indexService);
				solrBaseService.updateIndex();
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 手动更新
	 * 
	 * **/
	@RequestMapping(value="syncData")
	@ResponseBody
	public int syncData(String web_id,	String tp_type )
	{
		String nowtime = StringUtil.getNowTime();
		
		// 加载文件模板
		String strSQL = "SELECT T.TP_ID, T.WEB_ID, T.TP_NAME, T.TP_NO, T.TP_CLASS, T.TP_DESC FROM E_CMS_TEMPLATE T WHERE T.IS_DELETE='0' AND T.WEB_ID ='" + escapeSql(web_id) + "'  and T.TP_TYPE ='"+escapeSql(tp_type)+"'";
		Map<String, String>param = null;
		List<Map<String, String>> lisCMSTemplate = RDPUtil.queryData(strSQL);
		if (lisCMSTemplate != null && lisCMSTemplate.size() > 0)
		{
			for (Map<String, String> mapCMSTemplate : lisCMSTemplate)
			{
				try
				{
					String tp_no = mapCMSTemplate.get("TP_NO");
					ClassPathResource resource = new ClassPathResource("com/sylanix/template/"+tp_no+".ftl");
					if(resource!=null)
					{
						// getFile throws when the resource is not on the file system. The catch
						// then logs the error and moves on to the next template.
						File objFile = resource.getFile();
						if(objFile !=null  && objFile.exists() && objFile.isFile())
						{
							param = new HashMap<String, String>();
							// Content is decoded as UTF-8. All templates in one run share the same
							// UPDATE_TIME.
							String tp_Content = new String(FileUtil.readAsByteArray(objFile), "UTF-8");
							CMSDataService cmsDataService = (CMSDataService) ECContext.getContext().getBean("cmsDataService");
							param.put("TP_NO", tp_no);
							param.put("TP_CONTENT", tp_Content);
							param.put("UPDATE_TIME", nowtime);
							cmsDataService.updateCMSTemplate(param);
						}
					}
				}
				catch(Exception e)
				{
					StringWriter sw = new StringWriter();  
				    PrintWriter pw = new PrintWriter(sw);  
				    e.printStackTrace(pw);  
				    StringBuffer sb = sw.getBuffer();  
				    log.error(sb.toString());
				}
			}
			// Returns 1 whether or not any template was found or updated.
			return 1;
		}
	
		return 1;
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value)
	{
		// Doubles single quotes so a value can sit inside a SQL string literal, so it's becomes
		// it''s. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
