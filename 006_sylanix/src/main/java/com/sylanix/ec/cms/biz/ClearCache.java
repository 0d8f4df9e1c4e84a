/*
 * Runs as an update action after an editable report saves a row, and evicts cache entries for that
 * row. Keys combine the bizType parameter with the row's web and business ids. The row columns
 * holding those ids are named by the webIdKey, bizIdKey and bizNoKey parameters. Nothing is
 * evicted when bizType is missing or the request has no NOWTIME attribute. Cache and service
 * exceptions are printed and not rethrown.
 */
package com.sylanix.ec.cms.biz;

import com.sylanix.ecservice.cms.service.CMSDataService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;

import java.sql.SQLException;
import java.util.Map;

public class ClearCache extends AbsUpdateAction
{
	public ClearCache(AbsEditableReportEditDataBean ownerUpdateBean)
	{
		super(ownerUpdateBean);
	}

	public void updateData(ReportRequest rrequest,
			Map<String, String> mRowData,
			Map<String, String> mParamValues) throws SQLException
	{
		String bizType = mParamValues.get("bizType");
		if (StringUtil.isEmpty(bizType))
		{
			return;
		}
		String webId = "";
		String bizId = "";
		String bizNo = "";
		String webIdKey = mParamValues.get("webIdKey");
		if (StringUtil.isNotEmpty(webIdKey))
		{
			webId = mRowData.get(webIdKey);
		}
		if (StringUtil.isEmpty(webId))
		{
			webId = "";
		}

		String bizIdKey = mParamValues.get("bizIdKey");
		if (StringUtil.isNotEmpty(bizIdKey))
		{
			bizId = mRowData.get(bizIdKey);
		}
		if (StringUtil.isEmpty(bizId))
		{
			bizId = "";
		}
		String bizNoKey = mParamValues.get("bizNoKey");
		if (StringUtil.isNotEmpty(bizNoKey))
		{
			bizNo = mRowData.get(bizNoKey);
		}
		String updateTime = (String) rrequest.getAttribute("NOWTIME");
		if (StringUtil.isEmpty(updateTime))
		{
			return;
		}
		try
		{
			CMSDataService cmsDataService = (CMSDataService) RDPContext.getContext().getBean("cmsDataService");
			cmsDataService.setDataUpdateTime();
			/**********ID缓存**********/
			CacheClient cacheClient = (CacheClient) RDPContext.getContext().getBean("cacheClient");
			// For example, bizType ART, webId W1 and bizId 42 give ART_W142. Only its _UPDATE_TIME
			// companion is deleted here, not the entry itself.
			String cacheId = bizType + "_" + webId + bizId;
			cacheClient.delete(cacheId + "_UPDATE_TIME");
			// A non-empty business number builds a second key of the same shape, and both that
			// entry and its timestamp are removed.
			if (StringUtil.isNotEmpty(bizNo))
			{
				cacheId = bizType + "_" + webId + bizNo;
				cacheClient.delete(cacheId);
				cacheClient.delete(cacheId + "_UPDATE_TIME");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
