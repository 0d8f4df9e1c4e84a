/*
 * Supplies a one-row dataset for a report that shows a single store's text column. getDataSet
 * reads STORE_ID from the request, takes the column name from the report subtitle (STORE_DESC when
 * that is empty), and selects that column as STORE_HTML along with STORE_ID and STORE_NO. The
 * filter and statistic hooks return null, and the record count is fixed at one.
 */
package com.sylanix.ec.store.interceptor;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.config.component.application.report.AbsReportDataPojo;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.config.component.application.report.ReportBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportRowGroupSubDisplayRowBean;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义显示值编辑
 */
public class StoreHtmlDataset extends AbsReportDataSetValueProvider
{
	
	@Override
	public List<String> getColFilterDataSet(ReportRequest rrequest, ColBean filterColBean,
			boolean isGetSelectedOptions,int maxOptionCount) {
		// Returns null, so no column filter options are offered.
		return null;
	}

	@Override
	public int getRecordcount(ReportRequest rrequest)
	{
		// Always reports one record, matching the single row getDataSet adds, even when no store
		// matches.
		return 1;
	}
	
	@Override
	public List<Map<String, Object>> getDataSet(ReportRequest rrequest, List<AbsReportDataPojo> lstReportData,int startRownum, int endRownum)
	{
		List<Map<String,Object>> lisResult=new ArrayList<Map<String,Object>>();
		String storeId=rrequest.getRequest().getParameter("STORE_ID");
		if(StringUtil.isEmpty(storeId))
		{
			// Without a STORE_ID the report gets an empty list rather than null.
			return lisResult;
		}
		ReportBean rbean=getReportBean();
		// The report subtitle names the database column to show; for example, a subtitle of
		// STORE_DESC selects E_STORE_INFO.STORE_DESC.
		String htmlCol=rbean.getSubtitle(rrequest);
		if(StringUtil.isEmpty(htmlCol))
		{
			htmlCol="STORE_DESC";
		}
		//查询机构信息
		StringBuilder selSQL=new StringBuilder("SELECT STORE_ID,STORE_NO,");
		// Single quotes in the id are doubled so the value stays inside the quoted literal; for
		// example, O'K becomes 'O''K'.
		selSQL.append(htmlCol).append(" AS STORE_HTML FROM E_STORE_INFO WHERE STORE_ID='").append(storeId.replace("'", "''")).append("'");
		lisResult.add(RDPUtil.queryRowData(selSQL.toString()));
		return lisResult;
	}
	
	
	@Override
	public Map<String, Object> getStatisticDataSet(
			ReportRequest rrequest,
			AbsListReportRowGroupSubDisplayRowBean rowGroupSubDisplayRowBean,
			Map<String, String> mRowGroupColumnValues) {
		return null;
	}
	

}
