/*
 * Serves appraisal reads and writes for orders, stores and goods on top of AppraiseDataService.
 * execute is the generic entry: it looks up the logged-in customer from the cookie cache, adds the
 * customer keys to the request map and dispatches on the "method" value. Reads call
 * getAppraiseList with type and class filters. submitAppraises checks ownership and state for one
 * order, inserts each item, then marks the order appraised through the order status service.
 * appendAppraise inserts a follow-up row linked to an earlier appraisal.
 */
package com.sylanix.ecservice.appraise.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 评论业务服务
 * 
 */
@Service("AppraiseBizService")
public class AppraiseBizService extends ECBaseBean implements RDPBaseBizService {
	@Autowired
	private AppraiseDataService appraiseDataService;

	/**
	 * 评论业务主方法，所有业务类的子类方法都需要在此方法做一次转发
	 * 
	 * @category RDPBaseBizService方法实现
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> execute(Map<String, Object> paramMap) {
		// 获取使用方法
		String method = (String) paramMap.get("method");

		// 初始化变量
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		// 获取用户
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		// Customer keys are added only when the cookie maps to a cached customer, so read methods
		// still run for anonymous callers; the write methods look the customer up again
		// themselves.
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		if (customerInfo != null) {
			paramMap.put("CUSTOMER_ID", customerInfo.getCustomerId());
			paramMap.put("CUSTOMER_NICKNAME", customerInfo.getCustomerNickName());
		}
		
		// 根据方法分发
		if ("getOrderAppraise".equals(method)) {
			mapReturn.putAll(getOrderAppraise(paramMap));
		} else if ("getStoreAppraise".equals(method)) {
			mapReturn.putAll(getStoreAppraise(paramMap));
		} else if ("getGoodsAppraise".equals(method)) {
			mapReturn.putAll(getGoodsAppraise(paramMap));
		} else if ("submitAppraises".equals(method)) {
			submitAppraises(paramMap);
		} else if ("appendAppraise".equals(method)) {
			// An append without an APPRAISE_ID is skipped without an error.
			String appraiseId = (String) paramMap.get("APPRAISE_ID");
			if (StringUtil.isNotEmpty(appraiseId)) {
				appendAppraise(appraiseId, paramMap);
			}
		}
		
		// 设置结果
		mapReturn.put("RESULT", "1");

		// RESULT is "1" whenever dispatch returns without an exception, including for an unknown
		// method, where the map holds nothing else.
		return mapReturn;
	}


	/**
	 * 获取订单评论对象
	 * 
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getOrderAppraise(Map<String, Object> paramMap) {
		// 初始化返回
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		// 获取订单对象
		String orderId = (String) paramMap.get("ORDER_ID");
		// With no order id the caller gets an empty map, lacking the rnum, pnum, cpno and
		// valueList keys that a query returns.
		if (StringUtil.isEmpty(orderId)) {
			return mapReturn;
		}
		// 获取订单详细信息
		Map<String, Object> params = new HashMap<String, Object>();
		// Merging into a fresh map keeps the added filter keys out of the caller's map, while
		// paging keys pnum and cpno and any other filters pass through to the query.
		MapUtil.mergeMap(params, paramMap);
		//订单评价
		params.put("APPRAISE_TYPE", "EAP101");
		mapReturn = appraiseDataService.getAppraiseList(params);
		
		return mapReturn;
	}

	/**
	 * 获取门店评论
	 * 
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getStoreAppraise(Map<String, Object> paramMap) {
		// 初始化返回
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		// 获取门店ID
		String storeId = (String) paramMap.get("STORE_ID");
		if (StringUtil.isEmpty(storeId)) {
			return mapReturn;
		}
		// 获取门店评论
		Map<String, Object> params = new HashMap<String, Object>();
		MapUtil.mergeMap(params, paramMap);
		params.put("STORE_ID", storeId);
		// Store reads filter by store id plus APPRAISE_CLASS STORE on top of the shared
		// APPRAISE_TYPE.
		params.put("APPRAISE_CLASS", "STORE");
		//订单评价
		params.put("APPRAISE_TYPE", "EAP101");
		mapReturn = appraiseDataService.getAppraiseList(params);
		
		return mapReturn;
	}

	/**
	 * 获取商品评论
	 * 
	 * @param paramMap
	 * @return
	 */
	public Map<String, Object> getGoodsAppraise(Map<String, Object> paramMap) {
		// 初始化返回
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		// 获取商品ID
		String goodsId = (String) paramMap.get("GOODS_ID");
		if (StringUtil.isEmpty(goodsId)) {
			return mapReturn;
		}
		// 获取商品评论
		Map<String, Object> params = new HashMap<String, Object>();
		MapUtil.mergeMap(params, paramMap);
		// GOODS_ID already arrives through the merge, so only the class filter is added here.
		params.put("APPRAISE_CLASS", "GOODS");
		//订单评价
		params.put("APPRAISE_TYPE", "EAP101");
		mapReturn = appraiseDataService.getAppraiseList(params);
		
		return mapReturn;
	}
	
	/**
	 * 提交一个订单的所有评价
	 * @param mapParam
	 */
	public void submitAppraises(Map<String, Object> mapParam){
		//获取用户信息
		String cookieValue = (String) mapParam.get("COOKIE_VALUE");
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		if(customerInfo == null || StringUtil.isEmpty(customerInfo.getCustomerId())){
			RDPUtil.messageBox("customer not login");
		}	
		//获取订单评价列表
		List<Map<String, String>> lisAppraise = getListParam(mapParam, "APPRAISE_DATAS");
		// An absent or empty APPRAISE_DATAS list is rejected before anything is written.
		if(lisAppraise == null || lisAppraise.size() < 1){
			RDPUtil.exception("appraise data is empty");
		}	
		//1、判断订单为未评价订单
		String orderId = lisAppraise.get(0).get("ORDER_ID");
		// Every item must carry the same ORDER_ID as the first. Because Objects.equals treats two
		// nulls as equal, items that all lack an order id pass, and the order checks and status
		// update below are then skipped.
		for(Map<String, String> mapItem : lisAppraise){
			if(!Objects.equals(orderId, mapItem.get("ORDER_ID"))){
				RDPUtil.exception("appraise order not match");
			}
		}
		if(StringUtil.isNotEmpty(orderId)){
			Map<String, Object> orderParams = new HashMap<String, Object>();
			orderParams.put("ORDER_ID", orderId);
			Map<String, Object> mapReturn = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
			// String.valueOf turns a non-string CUSTOMER_ID from the order service into text
			// before the comparison. A non-empty ORDER_APPRAISE_TIME then rejects the whole batch
			// before any insert.
			if(!customerInfo.getCustomerId().equals(String.valueOf(mapReturn.get("CUSTOMER_ID")))){
				RDPUtil.exception("order not belong to customer");
			}
			String appraiseTime = (String) mapReturn.get("ORDER_APPRAISE_TIME");
			if(StringUtil.isNotEmpty(appraiseTime)){
				RDPUtil.exception("order have appraised");
			}
		}
		
		//2、提交每条评论信息
		for(Map<String, String> mapAppraise : lisAppraise){
			//补全默认值
			int appraiseScore  = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE"), 100);
			// Each score defaults to 100 and QUANTITY to 0 when absent or not a number, and the
			// parsed value is written back as text: APPRAISE_SCORE "abc" becomes "100", and
			// QUANTITY "3" stays "3".
			int appraiseScore1 = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE1"), 100);
			int appraiseScore2 = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE2"), 100);
			int appraiseScore3 = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE3"), 100);
			int appraiseScore4 = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE4"), 100);
			int appraiseScore5 = StringUtil.toInt(mapAppraise.get("APPRAISE_SCORE5"), 100);
			int quantity = StringUtil.toInt(mapAppraise.get("QUANTITY"), 0);
			mapAppraise.put("APPRAISE_SCORE",  appraiseScore+"");
			mapAppraise.put("APPRAISE_SCORE1", appraiseScore1+"");
			mapAppraise.put("APPRAISE_SCORE2", appraiseScore2+"");
			mapAppraise.put("APPRAISE_SCORE3", appraiseScore3+"");
			mapAppraise.put("APPRAISE_SCORE4", appraiseScore4+"");
			mapAppraise.put("APPRAISE_SCORE5", appraiseScore5+"");
			mapAppraise.put("QUANTITY", quantity+"");
			
			// Customer fields come from the login and replace any the client sent;
			// insertAppraiseInfo then adds APPRAISE_ID and the audit fields to this same map.
			mapAppraise.put("CUSTOMER_ID", customerInfo.getCustomerId());
			mapAppraise.put("CUSTOMER_NICKNAME", customerInfo.getCustomerNickName());
			appraiseDataService.insertAppraiseInfo(mapAppraise);
		}
		//3、全部评论完成后修改订单状态为评论完成
		if(StringUtil.isNotEmpty(orderId)){
			Map<String, Object> orderParams = new HashMap<String, Object>();
			orderParams.put("ORDER_ID", orderId);
			// The order status changes only after every item in the loop has been inserted.
			RDPUtil.execBaseBizService("OrderStatusService", "orderAppraise", orderParams);
		}
	}
	
	/**
	 * 追加评论
	 * @param appraiseId 要追加的评论id
	 * @param mapParam 提交的内容
	 */
	@SuppressWarnings("unchecked")
	public void appendAppraise(String appraiseId,Map<String, Object> mapParam){
		//获取用户信息
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache((String) mapParam.get("COOKIE_VALUE"));
		if(customerInfo == null || StringUtil.isEmpty(customerInfo.getCustomerId())){
			RDPUtil.exception("customer not login");
		}
		//获取评论内容
		Map<String, Object> mapQuery = new HashMap<String, Object>();
		mapQuery.put("APPRAISE_ID", appraiseId);
		// The lookup goes through the paged list query (page 1, size 10 by default) and takes its
		// first row; an unknown id returns without inserting anything.
		Map<String, Object> mapReturn = appraiseDataService.getAppraiseList(mapQuery);
		List<Map<String, Object>> listAppraise = (List<Map<String, Object>>) mapReturn.get("valueList");
		if(listAppraise == null || listAppraise.size() < 1){
			return;
		}
		//获取评论信息
		Map<String, Object> mapAppraise = listAppraise.get(0);
		if(!customerInfo.getCustomerId().equals(String.valueOf(mapAppraise.get("CUSTOMER_ID")))){
			RDPUtil.exception("appraise not belong to customer");
		}
		String linkAppraiseId = (String) mapAppraise.get("LINK_APPRAISE_ID");
		// A root appraisal has no link, so the follow-up links to it. A follow-up already carries
		// its root's link, which is kept: appending to B, which links to A, links the new row to A
		// as well.
		if(StringUtil.isEmpty(linkAppraiseId)){
			mapAppraise.put("LINK_APPRAISE_ID", appraiseId);
		}
		mapAppraise.put("APPRAISE_TYPE", "EAP102");
		// The earlier row's text, label, score and param fields are dropped so the new row holds
		// only what was submitted, while its other keys carry over.
		mapAppraise.remove("APPRAISE_LABELS");
		mapAppraise.remove("APPRAISE_TEXT");
		mapAppraise.remove("APPRAISE_SCORE");
		mapAppraise.remove("APPRAISE_SCORE1");
		mapAppraise.remove("APPRAISE_SCORE2");
		mapAppraise.remove("APPRAISE_SCORE3");
		mapAppraise.remove("APPRAISE_SCORE4");
		mapAppraise.remove("APPRAISE_SCORE5");
		mapAppraise.remove("APPRAISE_PARAM1");
		mapAppraise.remove("APPRAISE_PARAM2");
		mapAppraise.remove("APPRAISE_PARAM3");
		mapAppraise.remove("APPRAISE_PARAM4");
		mapAppraise.remove("APPRAISE_PARAM5");
		// Saving the link and restoring it after putAll stops a LINK_APPRAISE_ID in the request
		// from redirecting the follow-up; the customer fields are likewise reset from the login.
		Object linkId = mapAppraise.get("LINK_APPRAISE_ID");
		mapAppraise.putAll(mapParam);
		mapAppraise.put("LINK_APPRAISE_ID", linkId);
		mapAppraise.put("CUSTOMER_ID", customerInfo.getCustomerId());
		mapAppraise.put("CUSTOMER_NICKNAME", customerInfo.getCustomerNickName());
		
		Map<String, String> mapInsert = new HashMap<String, String>();
		// The Object map is folded into the String map the insert expects, and insertAppraiseInfo
		// replaces the copied APPRAISE_ID with a new one.
		MapUtil.mergeMap(mapInsert, mapAppraise);
		appraiseDataService.insertAppraiseInfo(mapInsert);
	}
	
}
