/*
 * Provides a report with a single-row dataset built from request attributes: receiving, transport
 * and store fields, with three text fields URL-decoded. It also sums quantity and goods weight
 * over a comma-separated list of detail ids. Most attributes are echoed back, several codes are
 * copied into matching Label keys, and the logistics fields are left empty. getRecordcount builds
 * the whole dataset just to count it, so when getDataSet returns it yields 1. Filter options and
 * statistic rows return null.
 */
package com.sylanix.ec.delivery.dataset;

import com.sylanix.rdp.common.service.RDPUtil;
import com.wabacus.config.component.application.report.AbsReportDataPojo;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportRowGroupSubDisplayRowBean;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeliveryLogisticsDataSet extends AbsReportDataSetValueProvider {

	@Override
	public List<String> getColFilterDataSet(ReportRequest rrequest, ColBean filterColBean, boolean isGetSelectedOptions, int maxOptionCount) {
		return null;
	}

	@Override
	public int getRecordcount(ReportRequest rrequest) {
		// The paging arguments are ignored, so counting repeats the database query and always sees
		// one row.
		return getDataSet(rrequest, null, -1, -1).size();
	}

	@Override
	public List<Map<String, Object>> getDataSet(ReportRequest rrequest, List<AbsReportDataPojo> lstReportData, int startRownum, int endRownum) {
		// DETAIL_IDS is only echoed into the row; DETAIL_IDEditS is the list the totals are
		// computed over.
		String DETAIL_IDS = (String) rrequest.getAttribute("DETAIL_IDS");
		String DETAIL_IDEditS = (String) rrequest.getAttribute("DETAIL_IDEditS");
		String PROVINCE_CODE = (String) rrequest.getAttribute("PROVINCE_CODE");
		String CITY_CODE = (String) rrequest.getAttribute("CITY_CODE");
		String COUNTY_CODE = (String) rrequest.getAttribute("COUNTY_CODE");
		String RECEIVE_ADDRESS = (String) rrequest.getAttribute("RECEIVE_ADDRESS");
		String RECEIVE_CONSIGNER = (String) rrequest.getAttribute("RECEIVE_CONSIGNER");
		String RECEIVE_MOBILE = (String) rrequest.getAttribute("RECEIVE_MOBILE");
		String TRANSPORT_TYPE = (String) rrequest.getAttribute("TRANSPORT_TYPE");
		String SERVICE_STORE_ID = (String) rrequest.getAttribute("SERVICE_STORE_ID");
		String SERVICE_STORE_NAME = (String) rrequest.getAttribute("SERVICE_STORE_NAME");
		String RECEIVE_DAYTYPE = (String) rrequest.getAttribute("RECEIVE_DAYTYPE");
		String RECEIVE_ZIPCODE = (String) rrequest.getAttribute("RECEIVE_ZIPCODE");
		
		// Decoding turns '+' into a space and %XX sequences into UTF-8 text. UTF-8 is a charset
		// every Java platform must support, so the catch only guards the checked exception.
		try {
			SERVICE_STORE_NAME = URLDecoder.decode(SERVICE_STORE_NAME, "UTF-8");
			RECEIVE_ADDRESS = URLDecoder.decode(RECEIVE_ADDRESS, "UTF-8");
			RECEIVE_CONSIGNER = URLDecoder.decode(RECEIVE_CONSIGNER, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		String QUANTITY = "";
		String GOODS_WEIGHT = "";
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("SELECT IFNULL(SUM(A.QUANTITY),0) AS QUANTITY,");
		// The LEFT JOIN keeps details whose cargo is missing or deleted. Their quantity still
		// counts, but their weight term is NULL and SUM skips it: a detail of 2 at 1.5 plus a
		// detail of 3 with no cargo gives QUANTITY 5 and GOODS_WEIGHT 3.
		strBuilder.append("IFNULL(SUM(A.QUANTITY * C.CARGO_WEIGHT),0) AS GOODS_WEIGHT  FROM E_DELIVERY_APPLY_DETAIL A  LEFT JOIN E_GOODS_CARGO C ON A.CARGO_ID = C.CARGO_ID AND C.IS_DELETE='0' WHERE A.DETAIL_ID IN (");
		strBuilder.append(toInList(DETAIL_IDEditS));
		strBuilder.append(")  AND A.IS_DELETE = '0' ");
		
		String sqlStr = strBuilder.toString();
		
		Map<String, String> rowData = RDPUtil.queryRowData(sqlStr);

		// If no row comes back, QUANTITY and GOODS_WEIGHT stay as empty strings in the output.
		if (rowData != null) {
			QUANTITY = rowData.get("QUANTITY");
			GOODS_WEIGHT = rowData.get("GOODS_WEIGHT");
		}
		List lisTask = new ArrayList();
		
		Map<String,String> returnMap=new HashMap<String,String>();
		returnMap.put("QUANTITY", QUANTITY);
		returnMap.put("GOODS_WEIGHT", GOODS_WEIGHT);
		returnMap.put("LOGISTICS_TYPE", "");
		returnMap.put("LOGISTICS_AMOUNT", "");
		returnMap.put("SERVICE_STORE_ID", SERVICE_STORE_ID);
		returnMap.put("SERVICE_STORE_NAME", SERVICE_STORE_NAME);
		returnMap.put("TRANSPORT_TYPE", TRANSPORT_TYPE);
		// Each Label key holds the same raw code as its value key; no lookup to a display name is
		// done here.
		returnMap.put("TRANSPORT_TYPELabel", TRANSPORT_TYPE);
		returnMap.put("RECEIVE_CONSIGNER",RECEIVE_CONSIGNER);
		returnMap.put("RECEIVE_MOBILE", RECEIVE_MOBILE);
		returnMap.put("PROVINCE_CODE", PROVINCE_CODE);
		returnMap.put("PROVINCE_CODELabel", PROVINCE_CODE);
		returnMap.put("CITY_CODE", CITY_CODE);
		returnMap.put("CITY_CODELabel", CITY_CODE);
		returnMap.put("COUNTY_CODE", COUNTY_CODE);
		returnMap.put("COUNTY_CODELabel", COUNTY_CODE);
		returnMap.put("RECEIVE_ADDRESS", RECEIVE_ADDRESS);
		returnMap.put("DELIVERY_LOGISTICS_DESC", "");
		returnMap.put("LOGISTICS_NO", "");
		returnMap.put("DETAIL_IDS", DETAIL_IDS);
		returnMap.put("RECEIVE_DAYTYPE", RECEIVE_DAYTYPE);
		returnMap.put("RECEIVE_DAYTYPELabel", RECEIVE_DAYTYPE);
		returnMap.put("RECEIVE_ZIPCODE", RECEIVE_ZIPCODE);
		lisTask.add(returnMap);
		return lisTask;
	}
	
	@Override
	public Map<String, Object> getStatisticDataSet(ReportRequest rrequest, AbsListReportRowGroupSubDisplayRowBean rowGroupSubDisplayRowBean, Map<String, String> mRowGroupColumnValues) {
		return null;
	}

	/**
	 * Quotes each comma-separated id for an SQL IN list: "a, 'b',c'd" becomes 'a','b','c''d'. One
	 * pair of surrounding quotes is stripped before escaping, so already-quoted ids are not quoted
	 * twice. Null or blank input is returned unchanged. An empty item between commas becomes '',
	 * and trailing empty items are dropped by split.
	 */
	private static String toInList(String ids) {
		if (ids == null || ids.trim().length() == 0) {
			return ids;
		}
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			String v = id.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(v.replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

}
