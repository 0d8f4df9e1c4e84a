/*
 * Supplies the report rows of suggested delivery lines for one order. getDataSet takes ORDER_ID
 * from the request attributes and asks DeliveryApplyBizService.tuijianDeliveryApply for its
 * valueList. It then adds each goods item's NOSTOCK_SALE flag from E_GOODS_INFO to its row.
 * getRecordcount reuses the same full fetch, while column filters and statistics return null.
 */
package com.sylanix.ec.order.dataset;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.config.component.application.report.AbsReportDataPojo;
import com.wabacus.config.component.application.report.ColBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.abstractreport.configbean.AbsListReportRowGroupSubDisplayRowBean;
import com.wabacus.system.dataset.select.report.value.AbsReportDataSetValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class DeliveryTuijianDataSet extends AbsReportDataSetValueProvider {

	public List<String> getColFilterDataSet(ReportRequest rrequest, ColBean filterColBean, boolean isGetSelectedOptions, int maxOptionCount) {
		return null;
	}

	@Override
	public int getRecordcount(ReportRequest rrequest) {
		// The count reruns the whole fetch with -1 bounds and takes the size of the result.
		return getDataSet(rrequest, null, -1, -1).size();
	}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public List<Map<String, Object>> getDataSet(ReportRequest rrequest, List<AbsReportDataPojo> lstReportData, int startRownum, int endRownum) {
		List<Map<String, Object>> lisTask = new ArrayList<Map<String, Object>>();

		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("ORDER_ID", (String) rrequest.getAttribute("ORDER_ID"));
			Map<String, Object> mapReturn = RDPUtil.execBaseBizService("DeliveryApplyBizService","tuijianDeliveryApply", paramMap);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// A null or empty valueList skips the loop and yields an empty list.
			list = (List<Map<String, String>>)mapReturn.get("valueList");
			if(CollectionUtils.isNotEmpty(list)) {
				for (Map<String, String> map : list) {
					String goodsId = map.get("GOODS_ID");
					Map<String, String> dataMap = RDPUtil.queryRowData("SELECT NOSTOCK_SALE FROM E_GOODS_INFO WHERE GOODS_ID = '"+escapeSql(goodsId)+"'");
					String nostock_sale = dataMap.get("NOSTOCK_SALE");
					map.put("NOSTOCK_SALE", nostock_sale);
					if(StringUtil.isNotEmpty(nostock_sale)) {
						if("D00002".equals(nostock_sale)) {//可售卖
							// For this flag, the suggested DELIVERY_QUANTITY becomes the ordered
							// QUANTITY and FACT_NUMBER becomes the fixed 999999; rows with other
							// flags keep the service's values.
							map.put("DELIVERY_QUANTITY", map.get("QUANTITY"));
							map.put("FACT_NUMBER", "999999");
						}
					}
					Map<String, Object> newMap = new HashMap<String, Object>();
					// The row is copied into an Object-valued map to match the list type this
					// method returns.
					MapUtil.mergeMap(newMap, map);
					lisTask.add(newMap);
				}
				// Every row is returned, whatever startRownum and endRownum are.
				return lisTask;
			}

		} catch (Exception e) {
			// Any exception is rethrown unchecked, so the report sees the failure instead of an
			// empty result.
			throw new RuntimeException(e);
		}
			
		return lisTask;
	}

	@Override
	public Map<String, Object> getStatisticDataSet(ReportRequest rrequest, AbsListReportRowGroupSubDisplayRowBean rowGroupSubDisplayRowBean, Map<String, String> mRowGroupColumnValues) {
		return null;
	}
	

}
