/*
 * Routes order reads and updates by the "method" entry of the params map. Each branch reads its
 * ids from params and fetches data from OrderDataService. Some branches also call other business
 * services by name through RDPUtil.execBaseBizService. Results gather in one map, and RESULT "1"
 * is added at the end for every branch; an unrecognised method returns a map holding only RESULT.
 * The getOrderInfo and getOrderDetailList branches add logistics and order-service details to the
 * order data, and orderPayBefore computes a payFlag by counting paid orders that share a main
 * order.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单底层接口对外
 */

@Service("OrderProviderService")
public class OrderProviderService extends ECBaseBean implements RDPBaseBizService {

	/**
	 * Injected by Spring; it is the only data source this class calls directly, and every other
	 * lookup goes through RDPUtil by service name.
	 */
	@Autowired
	private OrderDataService orderDataService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sylanix.rdp.common.service.RDPBaseBizService#execute(java.util.Map)
	 */
	public Map<String, Object> execute(Map<String, Object> params) {
		// The getLinkOrderInfo, getOrderList and querySaleOrderList branches replace this map with
		// the data service's own result, so RESULT is then written into that returned map.
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		String method = (String) params.get("method");
		if ("getOrderInfo".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			// Order header fields are merged at the top level, so the later reads of ORDER_TYPE
			// and ORDER_SERVICE_IDS come from this result.
			MapUtil.mergeMap(mapReturn, orderDataService.getOrderInfo(orderId));
			String orderType = (String) mapReturn.get("ORDER_TYPE");
			// Only orders of type ECR602 get the extra map from getOrderTgInfo, under the key
			// orderTgInfoMap.
			if ("ECR602".equals(orderType)) {
				Map<String, String> orderTgInfoMap = orderDataService.getOrderTgInfo(orderId);
				mapReturn.put("orderTgInfoMap", orderTgInfoMap);
			}
			List<Map<String, Object>> lisOrderDetail = orderDataService.getOrderDetailList(orderId);
			mapReturn.put("valueList", lisOrderDetail);

			// 物流信息
			List<Map<String, Object>> logisticsList = new ArrayList<Map<String, Object>>();
			// Any exception from the logistics call is caught, so the order data is still
			// returned; logisticsList then stays the empty list set just above.
			try {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("ORDER_ID", orderId);
				Map<String, Object> logisticsReturn = RDPUtil.execBaseBizService("DeliveryLogisticsBizService", "getDeliveryLogisticsListById", paramMap);
				logisticsList = (List<Map<String, Object>>) logisticsReturn.get("valueList");
			} catch (Exception e) {
			}
			mapReturn.put("logisticsList", logisticsList);

			// 订单服务信息
			List<Map<String, Object>> orderServiceList = new ArrayList<Map<String, Object>>();
			// ORDER_SERVICE_IDS is a comma-separated id list; for example, "12,15" makes two
			// StoreProviderService calls and adds two entries in that order. Ids are not trimmed
			// here, and each "list" result is added as returned.
			String orderServiceIds = (String) mapReturn.get("ORDER_SERVICE_IDS");
			if(StringUtil.isNotEmpty(orderServiceIds)) {
				String[] ids = orderServiceIds.split(",");
				for (String id : ids) {
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("method", "getOrderServiceDetailInfo");
					param.put("id", id);
					Map<String, Object> orderServiceDetailMap = RDPUtil
							.execBaseBizService("StoreProviderService", param);
					Map<String, Object> map = (Map<String, Object>) orderServiceDetailMap.get("list");
					orderServiceList.add(map);
				}
			}
			mapReturn.put("orderServiceList", orderServiceList);
		} else if ("getLinkOrderInfo".equals(method)) {
			String linkOrderId = (String) params.get("LINK_ORDER_ID");
			if (StringUtil.isEmpty(linkOrderId)) {
				RDPUtil.messageBox("Link Order Id is not exist!");
			}
			mapReturn = orderDataService.getLinkOrderInfo(linkOrderId);
		} else if ("getOrderList".equals(method)) {
			Map<String, String> mapQuery = new HashMap<String, String>();
			// Every param, including "method", is copied as the query, so any filter key the
			// caller sends reaches queryOrderList.
			MapUtil.mergeMap(mapQuery, params);
			mapReturn = orderDataService.queryOrderList(mapQuery);
		} else if("querySaleOrderList".equals(method)){  
			String customerId = (String) params.get("CUSTOMER_ID"); 
			if (StringUtil.isEmpty(customerId)) {
				RDPUtil.messageBox("customerId is not exist!");
			}
			String saleServiceDays = (String) params.get("SALE_SERVICE_DAYS"); 
			Map<String, String> paramMap = new HashMap<String, String>();
			// All params are copied first, then CUSTOMER_ID and SALE_SERVICE_DAYS are written
			// again from the values read above.
			MapUtil.mergeMap(paramMap, params);
			paramMap.put("CUSTOMER_ID", customerId);
			paramMap.put("SALE_SERVICE_DAYS", saleServiceDays);
			mapReturn = orderDataService.querySaleOrderList(paramMap);
		} else if ("getOrderStatusNum".equals(method)) {
			String cookieValue = (String) params.get("COOKIE_VALUE");
			// The customer is resolved from the cookie value, not from a CUSTOMER_ID in params.
			String customerId = ECCustomerBean.getCustomerId(cookieValue);
			if (StringUtil.isEmpty(customerId)) {
				RDPUtil.messageBox("customer is not exist!");
			}
			Map<String, String> mapQuery = new HashMap<String, String>();
			MapUtil.mergeMap(mapQuery, params);
			// This is written after the merge, so the cookie-derived id replaces any CUSTOMER_ID
			// the caller passed.
			mapQuery.put("CUSTOMER_ID", customerId);
			Map<String,String> resMap = orderDataService.getOrderStatusNum(mapQuery);
			// Counts are copied only when the data service returned a non-empty map.
			if(MapUtils.isNotEmpty(resMap))
				mapReturn.putAll(resMap);
		} else if ("getOrderDetailList".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			List<Map<String, Object>> lisOrderDetail = orderDataService.getOrderDetailList(orderId);
			Map<String, String> orderMap = orderDataService.getOrderInfoById(orderId);
			// If the order record is missing or empty, the orderServiceList key is left out
			// entirely, and only valueList is returned.
			if(orderMap != null && orderMap.size() > 0) {
				List<Map<String, Object>> orderServiceList = new ArrayList<Map<String, Object>>();
				String orderServiceIds = orderMap.get("ORDER_SERVICE_IDS");
				String orderServiceDesc = orderMap.get("ORDER_SERVICE_DESC");

				if(StringUtil.isNotEmpty(orderServiceIds)) {
					String[] ids = orderServiceIds.split(",");
					for (String id : ids) {
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("method", "getOrderServiceDetailInfo");
						// Ids are trimmed here, so "12, 15" resolves both ids.
						param.put("id", id.trim());
						Map<String, Object> orderServiceDetailMap = RDPUtil.execBaseBizService("StoreProviderService", param);
						Map<String, Object> map = (Map<String, Object>) orderServiceDetailMap.get("list");
						// Service entries with no detail map are skipped rather than added.
						if(map != null && map.size() > 0) {
							String orderServiceType = (String) map.get("ORDER_SERVICE_TYPE");
							// For services of type OS0102, ORDER_SERVICE_DESC is parsed as a JSON
							// object. toName, toDesc and fromName are copied onto the service
							// entry only when that JSON holds a non-empty pCardId.
							if ("OS0102".equals(orderServiceType) && StringUtil.isNotEmpty(orderServiceDesc)) {
								net.sf.json.JSONObject jsonObject = JSONObject.fromObject(orderServiceDesc);
								String pCardId = (String)jsonObject.get("pCardId");
								if(StringUtil.isNotEmpty(pCardId)) {
									map.put("toName", jsonObject.get("toName"));
									map.put("toDesc", jsonObject.get("toDesc"));
									map.put("fromName", jsonObject.get("fromName"));
								}
							}
							orderServiceList.add(map);
						}
					}
				}
				mapReturn.put("orderServiceList", orderServiceList);
			}
			mapReturn.put("valueList", lisOrderDetail);
		} else if ("getOrderDetailAllList".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			List<Map<String, String>> lisOrderDetail = orderDataService.getOrderDetailAllList(orderId);
			mapReturn.put("valueList", lisOrderDetail);
		} else if ("getOrderAllInfo".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			MapUtil.mergeMap(mapReturn, orderDataService.getOrderInfo(orderId));
			List<Map<String, String>> lisOrderDetail = orderDataService.getOrderDetailAllList(orderId);
			mapReturn.put("valueList", lisOrderDetail);
		} else if ("updateOrderInfo".equals(method)) {
			String orderId = (String) params.get("ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			Map<String, String> mapOrderInfo = new HashMap<String, String>();
			// All params, including "method", go to updateOrderInfo; the caller gets back only
			// RESULT.
			MapUtil.mergeMap(mapOrderInfo, params);
			orderDataService.updateOrderInfo(mapOrderInfo);
		} else if ("orderPayBefore".equals(method)) {  // 支付前判断
			String orderId = (String) params.get("ORDER_ID");
			String order_type = (String) params.get("ORDER_TYPE");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.messageBox("Order Id is not exist!");
			}
			// payFlag starts as "true" and can only turn "false" for orders of type ECR602 that
			// already have paid orders under the same main order.
			mapReturn.put("payFlag", "true"); 
			if("ECR602".equals(order_type)) {
				// 统计同一主单下已支付的订单数
				Map<String, String> orderTgInfo = orderDataService.getOrderTgInfo(orderId);
				
				// Counts orders sharing this order's TGMAIN_ORDERID that match the listed type, TG
				// status, non-ECR102 order status and ECR802 pay status.
				String queryStr = "SELECT count(A.ORDER_ID) AS ORDER_NUM FROM E_ORDER_INFO A JOIN E_ORDER_TG C ON C.ORDER_ID=A.ORDER_ID AND C.IS_DELETE='0'" +
						"  WHERE C.TGMAIN_ORDERID='"+ orderTgInfo.get("TGMAIN_ORDERID") +"'"
						+ "AND A.ORDER_TYPE='ECR602' AND  C.TG_STATUS='DV0101' AND A.ORDER_STATUS<>'ECR102' "
						+ "AND A.PAY_STATUS='ECR802' AND A.IS_DELETE='0'";
				Map<String, String> queryRowData = RDPUtil.queryRowData(queryStr);
				if(queryRowData!=null) {
					int ORDER_NUM = StringUtil.toInt(queryRowData.get("ORDER_NUM"));
					// With a count of 0 the flag stays "true". Otherwise the promotion's
					// TG_PEOPLENUM caps it: a count of 3 with a limit of 3 gives "false", and a
					// count of 2 with a limit of 3 keeps "true".
					if(ORDER_NUM > 0) {
						// 查询促销人数限制
						Map<String, Object> proReturn = null;
						// Any exception from the promotion lookup leaves proReturn null, which
						// sets payFlag to "false" below.
						try {
							Map<String, Object> proParam = new HashMap<String, Object>();
							proParam.put("PROMOTION_ID", orderTgInfo.get("PROMOTION_ID"));
							proParam.put("CARGO_ID", orderTgInfo.get("TG_CARAGO_ID"));
							proReturn = RDPUtil.execBaseBizService("PromotionBizService", "getTgCaraoPromoption", proParam);
						} catch (Exception e) {
						}
						if(proReturn!=null) {
							int TG_PEOPLENUM = StringUtil.toInt(proReturn.get("TG_PEOPLENUM"));
							if(ORDER_NUM >= TG_PEOPLENUM) {
								mapReturn.put("payFlag", "false");
							}
						}else {
							mapReturn.put("payFlag", "false");
						}
					}
				}
			}
		}
		// Set here, after whichever branch ran, so every normal return reports RESULT "1".
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}
}
