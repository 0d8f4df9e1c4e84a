/*
 * Routes delivery-logistics requests by the "method" key of the params map. It can create a
 * logistics sheet from chosen application detail rows, close a sheet and push order status and
 * notices, or read sheets and their details. Reads and stamped inserts go through
 * DeliveryDataService; status updates and count queries are built as SQL strings, with quotes
 * doubled by escapeSql, and run through RDPUtil. After a create or close, DeliveryParamService is
 * called with a matching method name, and any exception it throws is ignored.
 */
package com.sylanix.ecservice.delivery.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 物流信息处理
 *
 */
@Service("DeliveryLogisticsBizService")
public class DeliveryLogisticsBizService extends ECBaseBean implements
		RDPBaseBizService {

	/**
	 * Supplies the mapper-backed reads and the audit-stamped inserts and updates.
	 */
	@Autowired
	private DeliveryDataService deliveryDataService;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		// The response always starts with RESULT "1"; an unknown or missing method skips every
		// branch and returns only that key.
		Map<String, Object> mapReturn = new HashMap<String,Object>();
		mapReturn.put("RESULT", "1");
		String method = (String)params.get("method");
		
		if ("createDeliveryLogistics".equals(method)){
			Map<String, Object> mapDeliveryLogistics = createDeliveryLogistics(params);
			mapReturn.putAll(mapDeliveryLogistics);
		}
		else if ("confrimDeliveryLogistics".equals(method)){
			confrimDeliveryLogistics(params);
			// Closing returns nothing, so the response echoes the request params, and a RESULT key
			// in them would replace the default.
			mapReturn.putAll(params);
		}
		else if("getDeliveryLogisticsById".equals(method)){
			Map<String, String> paramsMap = new HashMap<String, String>();
			// Both keys are put even when absent, so the mapper receives null for any missing
			// filter.
			paramsMap.put("DELIVERY_LOGISTICS_ID", (String)params.get("DELIVERY_LOGISTICS_ID"));
			paramsMap.put("ORDER_ID", (String)params.get("ORDER_ID"));

			List<Map<String, String>> deliveryLogisticsInfoList = deliveryDataService.getDeliveryLogisticsInfoById(paramsMap);
			mapReturn.put("valueList", deliveryLogisticsInfoList);
		}
		else if("getDeliveryLogisticsDetailById".equals(method)){
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("DELIVERY_LOGISTICS_ID", (String)params.get("DELIVERY_LOGISTICS_ID"));
			paramsMap.put("DETAIL_ID", (String)params.get("DETAIL_ID"));

			List<Map<String, String>> deliveryLogisticsDetailList = deliveryDataService.getDeliveryLogisticsDetailById(paramsMap);
			mapReturn.put("valueList", deliveryLogisticsDetailList);
		}
		else if("getDeliveryLogisticsListById".equals(method)){
			//物流管理查询 行展开
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("ORDER_ID", (String)params.get("ORDER_ID"));
			// Only ORDER_ID is set, so the info query is reused to list every sheet of the order;
			// each sheet then gets its own detail query and is returned with those rows under
			// detailList.
			List<Map<String, String>> deliveryLogisticsInfoList = deliveryDataService.getDeliveryLogisticsInfoById(paramsMap);
			
			List<Map<String, Object>> deliveryLogisticsAllList = new ArrayList<Map<String,Object>>();
			// A null or empty sheet list still yields an empty valueList rather than no key.
			if (deliveryLogisticsInfoList != null && deliveryLogisticsInfoList.size() > 0){
				for (Map<String, String> deliveryLogisticsInfo:deliveryLogisticsInfoList){
					Map<String, Object> deliveryLogisticsAll = new HashMap<String,Object>();
					Map<String, String> detailMap = new HashMap<String, String>();
					detailMap.put("DELIVERY_LOGISTICS_ID", deliveryLogisticsInfo.get("DELIVERY_LOGISTICS_ID"));
					List<Map<String, String>> deliveryLogisticsDetailList = deliveryDataService.getDeliveryLogisticsDetailById(detailMap);
					deliveryLogisticsAll.putAll(deliveryLogisticsInfo);
					deliveryLogisticsAll.put("detailList", deliveryLogisticsDetailList);
					deliveryLogisticsAllList.add(deliveryLogisticsAll);
				}
			}
			mapReturn.put("valueList", deliveryLogisticsAllList);
		}
		//根据配送单号查询配送申请信息
		else if("getDeliveryApplyInfoBySheetID".equals(method)){
			// The whole request map, including the method key, is handed to the mapper as query
			// parameters.
			List<Map<String, Object>> deliveryApplyInfos = deliveryDataService.getDeliveryApplyInfoBySheetID(params);
			mapReturn.put("valueList", deliveryApplyInfos);
		}
		
		return mapReturn;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubling each quote keeps a value such as O'Neil inside its SQL literal as O''Neil; null
		// returns null, and string concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 订单物流结单
	 * @param params 结单参数
	 */
	private void confrimDeliveryLogistics(Map<String, Object> params) {
		String DELIVERY_LOGISTICS_ID = (String)params.get("DELIVERY_LOGISTICS_ID");
		// The raw ID is used for map-based calls, and the escaped copy only inside SQL strings.
		String escapedLogisticsId = escapeSql(DELIVERY_LOGISTICS_ID);
		
		//更新物流单信息
		Map<String, String> deliveryLogisticsMap = new HashMap<String,String>();
		MapUtil.mergeMap(deliveryLogisticsMap, params);
		// When there is no LOGISTICS_NO, or it is empty, LOGISTICS_TYPE is stored empty.
		if (deliveryLogisticsMap.get("LOGISTICS_NO")==null||"".equals(deliveryLogisticsMap.get("LOGISTICS_NO"))){
			deliveryLogisticsMap.put("LOGISTICS_TYPE", "");
		}
		deliveryLogisticsMap.put("DELIVERY_LOGISTICS_STATUS", "ECD102");//配送状态 ：已完成
		deliveryDataService.updateDeliveryLogisticsInfo(deliveryLogisticsMap);
		
		//更新物流单详情信息
		String nowTime = StringUtil.getNowTime();
		String updateStr = "";
		String update_user= (String)(params.get("UPDATE_USER"));
		// The two SQL variants differ only in UPDATE_USER, which is left unchanged when no user is
		// given; either way, every detail row of the sheet gets ECR702 and the current time.
		if (update_user==null||"".equals(update_user)){
			updateStr = "UPDATE E_DELIVERY_LOGISTICS_DETAIL  D  SET D.DETAIL_STATUS='ECR702',D.UPDATE_TIME='" + nowTime + "' WHERE D.DELIVERY_LOGISTICS_ID='" + escapedLogisticsId+ "'";
		}
		else{
			updateStr = "UPDATE E_DELIVERY_LOGISTICS_DETAIL  D  SET D.UPDATE_USER='" + escapeSql(update_user) + "',D.DETAIL_STATUS='ECR702',D.UPDATE_TIME='" + nowTime + "' WHERE D.DELIVERY_LOGISTICS_ID='" + escapedLogisticsId+ "'"; 
		}
		RDPUtil.updateData(updateStr);
		
		//更改订单状态
		Map<String, String> paramsMap = new HashMap<String,String>();
		paramsMap.put("DELIVERY_LOGISTICS_ID",DELIVERY_LOGISTICS_ID);
		// Fetched early because the first row's DELIVERY_TYPE later picks the notice template.
		List<Map<String, String>> deliveryLogisticsInfoList = deliveryDataService.getDeliveryLogisticsInfoById(paramsMap);
		
		// For each order on this sheet, counts ECR702 detail rows across all of that order's
		// sheets, so the update above must run first for this sheet's rows to be counted.
		String queryStr ="SELECT B.ORDER_ID,count(B.ORDER_ID) AS ORDER_NUM FROM E_DELIVERY_LOGISTICS_DETAIL B WHERE  B.IS_DELETE='0' AND B.DETAIL_STATUS='ECR702' "
		+"AND B.ORDER_ID IN (SELECT DISTINCT D.ORDER_ID FROM e_delivery_logistics_detail D WHERE D.DELIVERY_LOGISTICS_ID='"+escapedLogisticsId+"' AND D.IS_DELETE='0') Group BY B.ORDER_ID";
		
		List<Map<String, String>> orderList = RDPUtil.queryData(queryStr);
		// For the same orders, counts application detail rows with DETAIL_CHECK DV0102; this is
		// the total that each shipped count is compared with.
		queryStr = "SELECT B.ORDER_ID,count(B.ORDER_ID) AS ORDER_TOTAL FROM e_delivery_apply_detail B WHERE  B.IS_DELETE='0' AND B.DETAIL_CHECK='DV0102' "+
					"AND B.ORDER_ID IN (SELECT DISTINCT D.ORDER_ID FROM e_delivery_logistics_detail D WHERE D.DELIVERY_LOGISTICS_ID='"+escapedLogisticsId+"' AND D.IS_DELETE='0') Group BY B.ORDER_ID";
		
		List<Map<String, String>> orderTotalList = RDPUtil.queryData(queryStr);
		// Status pushes and notices run only when both count queries return rows.
		if (orderList != null && orderList.size() >0 && orderTotalList != null && orderTotalList.size() > 0){
			for (Map<String, String>orderMap:orderList){
				String orderId= orderMap.get("ORDER_ID");
				int order_num = StringUtil.toInt(orderMap.get("ORDER_NUM"), 0);
				
				
				for (Map<String, String>orderTotalMap:orderTotalList){
					String orderTotalId=orderTotalMap.get("ORDER_ID");
					int order_total=StringUtil.toInt(orderTotalMap.get("ORDER_TOTAL"), 0);
					
					if (orderId.equals(orderTotalId)){
						// Example: 3 shipped of a total of 5 gives ECU102, and 5 of 5 gives
						// ECU103; a zero count or a count above the total sets no SEND_STATUS.
						if (order_num !=0 && order_num < order_total ){
							orderMap.put("SEND_STATUS", "ECU102");//部分发货
						}
						else if (order_num !=0 && order_num == order_total){
							orderMap.put("SEND_STATUS", "ECU103");//已发货
						}
						// The matched total row is removed so later scans are shorter, and the
						// loop breaks at once so the for-each iterator never advances over the
						// changed list.
						orderTotalList.remove(orderTotalMap);
						break;
					}
				}
			}
		
			// Lists the goods on this sheet with their order number and customer, which are used
			// to build each order's notice text.
			String orderSql = "SELECT D.CARGO_NAME,D.QUANTITY,D.ORDER_ID,C.ORDER_NO,C.CUSTOMER_ID FROM E_DELIVERY_LOGISTICS_DETAIL D " 
						+" LEFT JOIN E_ORDER_INFO C ON C.ORDER_ID=D.ORDER_ID AND C.IS_DELETE='0' WHERE  D.DELIVERY_LOGISTICS_ID='"+escapedLogisticsId+"'"
						+"  AND D.IS_DELETE='0'";
			List<Map<String, String>>  orderDetailList = RDPUtil.queryData(orderSql);
			for (Map<String, String>orderMap:orderList){
				String orderNo = "";
				String customer_id = "";
				String order_detail = "";
				Map<String, Object> paramMap = new HashMap<String,Object>();
				paramMap.putAll(orderMap);				
				// Each order goes to OrderStatusService with method orderSend, carrying ORDER_ID,
				// ORDER_NUM and SEND_STATUS when it was set.
				RDPUtil.execBaseBizService("OrderStatusService", "orderSend", paramMap);
				
				// Joins this order's goods lines, for example two rows give
				// "商品名称:A,发送数量:1;商品名称:B,发送数量:2;"; the order number and customer come from the last
				// matching row.
				for (Map<String, String> orderDetail : orderDetailList){
					if (orderDetail.get("ORDER_ID").equals(orderMap.get("ORDER_ID"))){
						orderNo = orderDetail.get("ORDER_NO");
						customer_id = orderDetail.get("CUSTOMER_ID");
						order_detail += "商品名称:"+orderDetail.get("CARGO_NAME")+",发送数量:"+orderDetail.get("QUANTITY")+";";
					}
				} 
				
				//发送通知
				String orderFlag = RDPUtil.getSysConfig("rdp.notify.order");
				// Notices are skipped only when the rdp.notify.order setting is exactly "2"; any
				// other value, or none, sends them.
				boolean flag = false;
				if("2".equals(orderFlag)){
					flag = false;
				}else{
					flag = true;
				}
				if(flag){
					Map<String,String> replaceParam = new HashMap<String,String>();
					replaceParam.put("orderId",orderMap.get("ORDER_ID"));
					replaceParam.put("orderNo",orderNo);
					replaceParam.put("busitime",StringUtil.getNowTime());
					replaceParam.put("logistics_no",(String)params.get("LOGISTICS_NO"));
					replaceParam.put("order_detail",order_detail);
					// A notice failure is printed and does not stop the loop over the remaining
					// orders.
					try {
						Map<String,Object> mapParam = new HashMap<String,Object>();
						if (deliveryLogisticsInfoList != null && deliveryLogisticsInfoList.size() > 0){
							// The first sheet row's DELIVERY_TYPE picks the notice: ECR301 uses
							// ORDER_SELF_MENTION and ECR302 uses ORDER_SEND; any other type still
							// calls NotifyService, but with no notify_id or customerId.
							if ("ECR301".equals(deliveryLogisticsInfoList.get(0).get("DELIVERY_TYPE"))){
								mapParam.put("notify_id","ORDER_SELF_MENTION");
								mapParam.put("customerId",customer_id);
								mapParam.put("notifyStatus","经销商已准备好商品");
							}
							else if ("ECR302".equals(deliveryLogisticsInfoList.get(0).get("DELIVERY_TYPE"))){
								mapParam.put("notify_id","ORDER_SEND");
								mapParam.put("customerId",customer_id);
								mapParam.put("notifyStatus","经销商已发货");
							}
							mapParam.put("replaceParam",replaceParam);
							mapParam.put("method","sendNotifyToSingle");
							Map<String,String> notifyParam = new HashMap<String,String>();
							notifyParam.put("MSG_CLASS","0");
							mapParam.put("notifyParam",notifyParam);
							mapParam.put("msgClassName", "物流助手");
							RDPUtil.execBaseBizService("NotifyService", mapParam, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Runs after all order updates and even when no orders were counted; an exception here is
		// ignored, so the close already written stays in place.
		try{
			Map map = new HashMap();
			map.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);
			map.put("method", "modifyDeliveryLogisticsStatus");
			RDPUtil.execBaseBizService("DeliveryParamService", map);
		}
		catch(Exception e){
			
		}
		
	}

	//根据前台传递参数新增配送物流录入记录
	public Map<String, Object> createDeliveryLogistics(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String,Object> ();
		//参数内容
		Map<String, String> mapDeliveryLogistics = (Map<String, String> )(params.get("deliveryLogisticsParam"));
		
		//配送申请物流详情编号
		String detail_ids = mapDeliveryLogistics.get("DETAIL_IDS");
		//配送申请物流单ID
		String DELIVERY_LOGISTICS_ID = StringUtil.getUuid32();
		// A new ID from StringUtil.getUuid32 names the sheet and is the only value returned to the
		// caller.
		mapReturn.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);	
		mapDeliveryLogistics.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);
		
		// For example, "12,32" yields two detail IDs, each looked up by its own query, while an
		// empty string yields one empty ID.
		String[] detailList = detail_ids.split(",");
		String paramDetailTemp = "";
		
		String sqlStr = "SELECT B.DELIVERY_TYPE,B.SERVICE_STORE_TYPE,B.CUSTOMER_ID,B.ADDRESS_ID,B.RECEIVE_TEL,B.RECEIVE_EMAIL,B.INVOICE_TITLE,B.INVOICE_TYPE,B.INVOICE_REMARK,"+
						"A.CARGO_ID,A.GOODS_ID,A.CARGO_NO,A.TRANSPORT_TYPE,A.CARGO_NAME,A.PICTURE_ID,A.QUANTITY,A.LABEL_IDS,A.PROMOTION_ID,A.DETAIL_STATUS,A.DETAIL_DESC,A.DETAIL_ID AS DELIVERY_APPLY_DETAIL_ID,A.ORDER_ID,C.ORDER_NO,A.ORDER_DETAIL_ID "+
						"FROM E_DELIVERY_APPLY_DETAIL A "+
						" LEFT JOIN E_DELIVERY_APPLY_INFO B ON A.DELIVERY_APPLY_ID=B.DELIVERY_APPLY_ID LEFT JOIN E_ORDER_INFO C ON A.ORDER_ID=C.ORDER_ID "+
						" WHERE A.DETAIL_ID='#replaceData#'";
		List<Map<String, String>> mapDeliveryDetailList = new ArrayList<Map<String, String>>();
		String DELIVERY_LOGISTICS_ORDERNOS = "";
		for (int i=0;i< detailList.length;i++){
			Map<String, String> mapDeliveryDetail = new HashMap<String,String>();
			paramDetailTemp = detailList[i];
			// The placeholder is replaced by the escaped ID, so each query reads one application
			// detail row joined to its application and its order.
			String replaceStr = sqlStr.replace("#replaceData#",escapeSql(paramDetailTemp));
			mapDeliveryDetail = RDPUtil.queryRowData(replaceStr);
			// A null row is skipped, so the sheet holds only the IDs that resolved.
			if (mapDeliveryDetail != null){
				//配送申请物流详情编号
				String DELIVERY_LOGISTICS_DETAIL_ID = StringUtil.getUuid32();	
				// Each kept row gets a new detail ID and the sheet ID, and its old ID stays as
				// DELIVERY_APPLY_DETAIL_ID for the status update below.
				mapDeliveryDetail.put("DETAIL_ID", DELIVERY_LOGISTICS_DETAIL_ID);
				mapDeliveryDetail.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);	
				mapDeliveryDetailList.add(mapDeliveryDetail);
				if (i == 0){
					DELIVERY_LOGISTICS_ORDERNOS += mapDeliveryDetail.get("ORDER_NO");
				}
				else{
					// Builds a list of distinct order numbers, for example A, B, A gives "A,B";
					// wrapping both sides in commas stops A1 from matching inside A12.
					if (!("," + DELIVERY_LOGISTICS_ORDERNOS + ",").contains("," + mapDeliveryDetail.get("ORDER_NO") + ",")){
						DELIVERY_LOGISTICS_ORDERNOS += ","+mapDeliveryDetail.get("ORDER_NO");
					}					
				}
			}		
		}
		
		// Nothing is written when no ID resolved, but the caller still receives the new sheet ID.
		if (mapDeliveryDetailList != null && mapDeliveryDetailList.size() > 0){
			//以第一条明细的申请信息填充物流单
			mapDeliveryLogistics.put("DELIVERY_TYPE", mapDeliveryDetailList.get(0).get("DELIVERY_TYPE"));
			mapDeliveryLogistics.put("SERVICE_STORE_TYPE", mapDeliveryDetailList.get(0).get("SERVICE_STORE_TYPE"));
			mapDeliveryLogistics.put("CUSTOMER_ID",  mapDeliveryDetailList.get(0).get("CUSTOMER_ID"));
			mapDeliveryLogistics.put("ADDRESS_ID",  mapDeliveryDetailList.get(0).get("ADDRESS_ID"));
			mapDeliveryLogistics.put("RECEIVE_TEL",  mapDeliveryDetailList.get(0).get("RECEIVE_TEL"));
			mapDeliveryLogistics.put("RECEIVE_EMAIL",  mapDeliveryDetailList.get(0).get("RECEIVE_EMAIL"));
			mapDeliveryLogistics.put("DELIVERY_LOGISTICS_ORDERNOS",  DELIVERY_LOGISTICS_ORDERNOS);
			
			// The sheet row is inserted before its details, and each detail insert is paired with
			// setting its source application detail to ECR702.
			deliveryDataService.insertDeliveryLogisticsInfo(mapDeliveryLogistics);
			for (Map<String, String> deliveryDetail : mapDeliveryDetailList){
				deliveryDataService.insertDeliveryLogisticsDetail(deliveryDetail);
				String deliveryApplyDetailSql = "UPDATE E_DELIVERY_APPLY_DETAIL SET DETAIL_STATUS='"+ "ECR702"+ "' WHERE DETAIL_ID='"+escapeSql(deliveryDetail.get("DELIVERY_APPLY_DETAIL_ID"))+"'";
				RDPUtil.updateData(deliveryApplyDetailSql);
			}
			try{
				// The caller's own params map is reused, so DELIVERY_LOGISTICS_ID and method are
				// written into it before DeliveryParamService runs; any exception from that call
				// is ignored.
				Map map = params;
				map.put("DELIVERY_LOGISTICS_ID", DELIVERY_LOGISTICS_ID);
				map.put("method", "createDeliveryLogisticsInfo");
				RDPUtil.execBaseBizService("DeliveryParamService", map);
			}
			catch(Exception e){
				
			}
		}
		return mapReturn;
	}

	public static void main(String[] args){
		String rgge="12,32";
		// Prints 12, the first piece of "12,32" split on commas, the same split that DETAIL_IDS
		// goes through.
		System.out.println(rgge.split(",")[0]);
	}
}
