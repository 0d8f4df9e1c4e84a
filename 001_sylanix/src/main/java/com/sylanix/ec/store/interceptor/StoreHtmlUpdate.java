/*
 * Saves edits to one store's text column, then refreshes caches and the search index. updateData
 * runs for each edited row: it queues STORE_ID and STORE_NO in the request-scoped "lisUpdate" list
 * and writes STORE_HTML into the column named by the report subtitle (default STORE_DESC), along
 * with the update time and user. It then commits. commitTransaction reads the same list to evict
 * "STORE_"-prefixed cache entries, sets the store data update time and rebuilds the Solr index;
 * its failures are printed, not thrown.
 */
package com.sylanix.ec.store.interceptor;

import com.sylanix.ecservice.store.service.StoreDataService;
import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.memcached.CacheClient;
import com.sylanix.rdp.web.domain.system.LoginUser;
import com.sylanix.solr.service.SolrBaseService;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 更新机构拓展信息
 */
public class StoreHtmlUpdate extends AbsUpdateAction
{
	/**
	 * 构造函数
	 * @param ownerUpdateBean
	 */
	public StoreHtmlUpdate(AbsEditableReportEditDataBean ownerUpdateBean) {
		super(ownerUpdateBean);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(ReportRequest rrequest, Map<String, String> mRowData, Map<String, String> mParamValues)
			throws SQLException {
		// The list lives on the request so later rows and commitTransaction share it, and it is
		// created before the STORE_ID check so it exists even when every row is skipped.
		List<String> lisUpdate=(List<String>) rrequest.getAttribute("lisUpdate");
		if(lisUpdate==null)
		{
			lisUpdate=new ArrayList<String>();
			rrequest.setAttribute("lisUpdate", lisUpdate);
		}
		String storeId=mRowData.get("STORE_ID");
		if(StringUtil.isEmpty(storeId))
		{
			return;
		}
		String storeNo=mRowData.get("STORE_NO");
		// Both values are queued, so commitTransaction evicts one key for each; for example, id 12
		// and number S01 remove STORE_12 and STORE_S01.
		lisUpdate.add(storeId);
		lisUpdate.add(storeNo);
		String storeHtml=mRowData.get("STORE_HTML");
		ReportBean rbean=(ReportBean) rrequest.getAttribute("rbean");
		// This must name the same column the dataset displayed, so the subtitle rule and
		// STORE_DESC default are repeated here.
		String htmlCol=rbean.getSubtitle(rrequest);
		if(StringUtil.isEmpty(htmlCol))
		{
			htmlCol="STORE_DESC";
		}
		String userId="";
		// Any failure reading the logged-in user, such as no session attribute, leaves userId
		// empty and the update still runs.
		try {
			LoginUser user=(LoginUser) rrequest.getRequest().getSession().getAttribute("LoginUser");
			userId=user.getLoginUserId();
		} catch (Exception e) {
		}
		Connection conn=rrequest.getConnection();
		PreparedStatement ps=null;
		try
		{
			//保存机构信息
			StringBuilder updateSQL=new StringBuilder("UPDATE E_STORE_INFO SET ");
			// The column name is concatenated into the SQL, while the values are passed as bind
			// parameters.
			updateSQL.append(htmlCol).append("=?,UPDATE_TIME=?,UPDATE_USER=?");
			updateSQL.append(" WHERE STORE_ID=?");
			ps= conn.prepareStatement(updateSQL.toString());
			ps.setString(1, storeHtml);
			ps.setString(2, StringUtil.getNowTime());
			ps.setString(3, userId);
			ps.setString(4, storeId);
			ps.execute();
		} catch (Exception e) {
			// Other exceptions are wrapped so the method keeps its SQLException-only signature.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}finally
		{
			if(ps!=null)
			{
				ps.close();
			}
		}
		// Commits on the request connection after each row, before commitTransaction runs.
		conn.commit();
	}
	
	@Override
	public void commitTransaction(ReportRequest rrequest)
	{
		try 
		{
			//修改更新时间缓存
			StoreDataService storeDataService = (StoreDataService)RDPContext.getContext().getBean("StoreDataService");
			storeDataService.setDataUpdateTime();
			CacheClient cacheClient=(CacheClient) RDPContext.getContext().getBean("cacheClient");
			List<String> lisUpdate=(List<String>) rrequest.getAttribute("lisUpdate");
			if(lisUpdate!=null)
			{
				for(String bizId:lisUpdate)
				{
					StringBuilder cacheId=new StringBuilder("STORE_");
					cacheId.append(bizId);
					cacheClient.delete(cacheId.toString());
				}
			}
		} 
		catch (Exception e) 
		{
			// Errors are only printed, so the saved row stays committed even if the cache refresh
			// fails.
			e.printStackTrace();
		}
		// A separate try block lets the reindex run even when the cache step failed.
		try
		{
			//重建索引
			String indexService = "StoreSolrService";
			// The service name is fixed just above, so this check always passes.
			if(StringUtil.isNotEmpty(indexService))
			{
				SolrBaseService solrBaseService=(SolrBaseService) RDPContext.getContext().getBean(indexService);
				solrBaseService.updateIndex();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
