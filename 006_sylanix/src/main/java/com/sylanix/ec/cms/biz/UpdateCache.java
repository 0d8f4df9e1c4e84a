/*
 * Update action that runs after an editable report saves a row. It commits the request's
 * connection, evicts cache entries tied to the row, records a data update time through the CMS
 * data service, and can trigger a search index refresh over HTTP. Cache prefixes come from
 * splitting the deleteCacheId parameter. The id values are read from the row using column names
 * passed as parameters. Each stage catches and prints its own exceptions, so a failure in one does
 * not stop the next.
 */
package com.sylanix.ec.cms.biz;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.HttpUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class UpdateCache  extends AbsUpdateAction
{
	
	public UpdateCache(AbsEditableReportEditDataBean ownerUpdateBean)
	{
		super(ownerUpdateBean);
	}

	public void updateData(ReportRequest rrequest, Map<String, String> mRowData, Map<String, String> mParamValues) throws SQLException {

		try {
			// Committing first makes the saved row visible to other connections, such as the one
			// serving the index refresh request, before caches are dropped.
			rrequest.getConnection().commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String deleteCacheId = mParamValues.get("deleteCacheId");
		String bizIdKey = mParamValues.get("bizIdKey");
		String webId = "";
		String bizId = "";
		String bizNo = "";
		if (StringUtil.isNotEmpty(bizIdKey)) {
			// The id is taken from the row first, then from the parameters under the same key. It
			// ends as an empty string rather than null.
			bizId = mRowData.get(bizIdKey);
			if(StringUtil.isEmpty(bizId))
			{
				bizId=mParamValues.get(bizIdKey);
			}
			if(StringUtil.isEmpty(bizId))
			{
				bizId="";
			}
		}
		String webIdKey = mParamValues.get("webIdKey");
		if (StringUtil.isNotEmpty(webIdKey)) {
			webId = mRowData.get(webIdKey);
		}
		if (StringUtil.isEmpty(webId)) {
			webId = "";
		}

		String bizNoKey = mParamValues.get("bizNoKey");
		if (StringUtil.isNotEmpty(bizNoKey)) {
			bizNo = mRowData.get(bizNoKey);
			if(StringUtil.isEmpty(bizNo))
			{
				bizNo=mParamValues.get(bizNoKey);
			}
			if(StringUtil.isEmpty(bizNo))
			{
				bizNo="";
			}
		}
		try {
			if (StringUtil.isNotEmpty(deleteCacheId)) {
				List<String> lisDeleteCacheId = StringUtil.split(deleteCacheId);
				for (String strDeleteCacheId : lisDeleteCacheId) 
				{
					CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
					// 删除对象本身缓存
					cacheClient.delete(strDeleteCacheId);
					// Each prefix is removed bare and with the _webId+bizId, _bizId, _webId+bizNo
					// and _bizNo suffixes. For example, prefix NAV, webId W1 and bizId 7 give
					// NAV_W17 and NAV_7.
					cacheClient.delete(strDeleteCacheId + "_" + webId + bizId);
					cacheClient.delete(strDeleteCacheId + "_" + bizId);
					cacheClient.delete(strDeleteCacheId + "_" + webId + bizNo);
					cacheClient.delete(strDeleteCacheId + "_" + bizNo);
					
					//删除一级关联的缓存
					String bizIdKey1 = mParamValues.get("bizIdKey1");
					String bizId1 ="";
					if(StringUtil.isNotEmpty(bizIdKey1))
					{
						bizId1 = mRowData.get(bizIdKey1) == null ? "" : mRowData.get(bizIdKey1);
						if(StringUtil.isNotEmpty(bizId1))
						{
							// A related id gets its underscore only when present. So prefix P,
							// bizId 7 and related id 3 delete P_7_3, and a missing related id
							// deletes P_7.
							bizId1 ="_"+bizId1;
						}
						cacheClient.delete(strDeleteCacheId+"_"+ bizId + bizId1);
					}
					
					//删除二级关联的缓存
					String bizIdKey2 = mParamValues.get("bizIdKey2");
					String bizId2 = "";
					if(StringUtil.isNotEmpty(bizIdKey2))
					{
						bizId2 = mRowData.get(bizIdKey2) == null ? "" : mRowData.get(bizIdKey2);
						if(StringUtil.isNotEmpty(bizId2))
						{
							bizId2 ="_"+bizId2;
						}
						// bizId1 carries over from the first-level step, so the key is P_7_3_9
						// when both related ids exist.
						cacheClient.delete(strDeleteCacheId+"_"+bizId + bizId1 + bizId2);
					}
					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try{
			CMSDataService cmsDataService = (CMSDataService) RDPContext.getContext().getBean("cmsDataService");
			cmsDataService.setDataUpdateTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try
		{
			String indexService = mParamValues.get("indexService");
			if (StringUtil.isNotEmpty(indexService))
			{
				String strWebRootURL = RDPUtil.getSysConfig("rdp.context.path");
				if (RDPUtil.isDevelop())
				{
					String contextPath = rrequest.getRequest().getContextPath();
					String requestURL = rrequest.getRequest().getRequestURL().toString();
					if (requestURL.indexOf(contextPath)>0)
					{
						strWebRootURL =  requestURL.substring(0, requestURL.indexOf(contextPath))+contextPath;
					}
				}
				String httpURL = strWebRootURL+"/rdp/solr/refreshIndex.htm?NOSESSION_PASS=1&indexType="+indexService;
				httpURL = httpURL.replaceAll("//", "/");
				httpURL = httpURL.replaceAll("http:/", "http://");
				httpURL = httpURL.replaceAll("https:/", "https://");
				try
				{
					HttpUtil.readContentFromGet(httpURL, 50);
				}catch(Exception e){}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
