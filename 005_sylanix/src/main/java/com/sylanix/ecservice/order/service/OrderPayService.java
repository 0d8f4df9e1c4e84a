/*
 * Handles order payment requests, choosing the work from the "method" entry of a parameter map:
 * pay, payConfirm, notify, getOrderPayStatus, getOrderInfo or singleQuery. Order data is fetched
 * through OrderProviderService, and payment rows are read and written through OrderDataService.
 * Paying reconciles the requested payment lines with stored rows, runs local account payments at
 * once and hands the first unpaid ECR201 row to PaymentBizService. Cash confirmation replaces
 * unpaid rows with one successful ECR202 row, then calls back into this service's notify branch.
 * Each call runs in one transaction that is rolled back on any Exception.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * <b>功能：</b>订单支付服务<br>
 * <b>用法：</b><br>
 * <b>描述：</b><br>
 *
 */
@Service("OrderPayService")
@Transactional(rollbackFor = { Exception.class})
public class OrderPayService extends ECBaseBean implements RDPBaseBizService {

	// Shared by every branch for payment-row lookups, inserts, deletes, success marking and order
	// updates.
	@Autowired
	private OrderDataService orderDataService;
	
	// The "pay" test is a separate if, so after a pay request the following chain is also checked;
	// no other branch matches "pay", so only payProcess runs.
	@Transactional(rollbackFor = { Exception.class})
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String,Object>();
		
		String method = (String)params.get("method");
		if("pay".equals(method)){
			String cookieValue = (String)params.get("COOKIE_VALUE");
			checkLoginToException(cookieValue);
			
			String orderId = this.getParam(params, "ORDER_ID");
			if(StringUtil.isEmpty(orderId)){
				RDPUtil.exception("Order Id is not exist!");
			}
			List lisPay = this.getListParam(params, "PAY_LIST");
			if(lisPay == null || lisPay.size() < 1){
				RDPUtil.exception("Pay Info is not exist!");
			}
			
			mapReturn = this.payProcess(orderId, lisPay, params);
		}
		
		if("payConfirm".equals(method)){
			String cookieValue = (String)params.get("COOKIE_VALUE");
			checkLoginToException(cookieValue);
			
			String orderId = this.getParam(params, "ORDER_ID");
			if(StringUtil.isEmpty(orderId)){
				RDPUtil.exception("Order Id is not exist!");
			}
			//只能确认本人订单的现金支付
			Map<String,String> mapOrder = orderDataService.getOrderInfo(orderId);
			// The customer id taken from the cookie must equal the order's CUSTOMER_ID; someone
			// else's order gets the same message as a missing one.
			if(mapOrder == null || !ECCustomerBean.getCustomerId(cookieValue).equals(mapOrder.get("CUSTOMER_ID"))){
				RDPUtil.exception("Order is not exist!");
			}
			
			mapReturn = this.payConfirm(orderId);
		}else if("notify".equals(method)){
			//支付结果只由服务端(支付平台回调、对账、本地支付、现金确认)通知，页面调用(带COOKIE_VALUE)不能通知
			if(params.containsKey("COOKIE_VALUE")){
				RDPUtil.exception("Order pay notify is not allowed!");
			}
			String orderPayId = this.getParam(params, "ORDER_PAY_ID");
			
			// The row found here is used without a null check, so ORDER_PAY_ID must name an
			// existing payment row.
			Map<String,String> orderPayMap = orderDataService.getOrderPayInfo(orderPayId);
			
			String payStatus = orderPayMap.get("PAY_STATUS");
			//未支付
			if(!"ECR802".equals(payStatus)){
				String orderId = orderPayMap.get("ORDER_ID");
				orderDataService.successOrderPay(orderPayId, orderId);
				
				mapReturn.put("ORDER_PAY_ID", orderPayId);
			}else{
				//已经支付成功
				mapReturn.remove("ORDER_PAY_ID");
			}
			
		}else if("getOrderPayStatus".equals(method)){
			String orderPayId = this.getParam(params, "ORDER_PAY_ID");
			
			Map<String,String> orderPayMap = orderDataService.getOrderPayInfo(orderPayId);
			
			String payStatus = orderPayMap.get("PAY_STATUS");
			mapReturn.put("PAY_STATUS", payStatus);
			// The return page address comes from the ec.pay.returnurl setting, the same value
			// payProcess returns.
			mapReturn.put("url", RDPUtil.getSysConfig("ec.pay.returnurl"));
			
		}else if("getOrderInfo".equals(method)){
			String orderPayId = this.getParam(params, "ORDER_PAY_ID");
			
			Map<String,String> orderPayMap = orderDataService.getOrderPayInfo(orderPayId);
			mapReturn.put("ORDERINFO", orderPayMap);
			mapReturn.put("ORDER_PAY_ID", orderPayId);
			
		}else if("singleQuery".equals(method)){
			String orderId = this.getParam(params, "ORDER_ID");
			if(StringUtil.isEmpty(orderId)){
				RDPUtil.exception("Order Id is not exist!");
			}
			
			Map<String, Object> orderParams = new HashMap<String, Object>();
			orderParams.put("ORDER_ID", orderId);
			// The order is loaded first so an unknown ORDER_ID is rejected before any gateway
			// queries are made.
			Map<String, Object> mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
			String orderNo = (String)mapOrderInfo.get("ORDER_NO");
			if(StringUtil.isEmpty(orderNo)){
				RDPUtil.exception("Order is not exist!");
			}
			
			List<Map<String,String>> lisOrderPay = orderDataService.getOrderPayList(orderId);
			if(lisOrderPay != null && lisOrderPay.size()> 0){
				for(Map<String,String> mapOrderPay : lisOrderPay){
					String payStatus = mapOrderPay.get("PAY_STATUS");
					String payType = mapOrderPay.get("PAY_TYPE");
					
					
					// Only unpaid (ECR801) rows of type ECR201 are queried at the payment service;
					// errors are swallowed so one failed query does not stop the others.
					if("ECR801".equals(payStatus) && "ECR201".equals(payType)){
						//查询状态
						try{
							RDPUtil.execBaseBizService("PaymentBizService", "singleQuery", mapOrderPay);
						}catch(Exception e){
							
						}
						
						
					}
				}
				
				
				// Re-read after the queries so the returned order data reflects whatever state the
				// queries stored.
				mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
				
			}
			
			mapReturn.putAll(mapOrderInfo);
		}
		
		// An unknown or missing method still returns a map holding just this entry.
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}
	
	
	
	// Reconciles the requested lines (lisPay, a list of maps with PAY_TYPE, PAY_SERVER_ID and
	// PAY_AMOUNT) with stored rows, inserts new lines, settles ECR203 rows through
	// AccountPayService, and starts a gateway payment for the first unpaid ECR201 row. lisPay maps
	// are changed in place.
	public Map<String, Object> payProcess(String orderId , List lisPay, Map<String, Object> params){
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		Map<String, Object> orderParams = new HashMap<String, Object>();
		orderParams.put("ORDER_ID", orderId);
		Map<String, Object> mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
		String orderNo = (String)mapOrderInfo.get("ORDER_NO");
		if(StringUtil.isEmpty(orderNo)){
			RDPUtil.exception("Order is not exist!");
		}
		String customerId = (String)mapOrderInfo.get("CUSTOMER_ID");
		//只能支付本人的订单
		if(!ECCustomerBean.getCustomerId((String)params.get("COOKIE_VALUE")).equals(customerId)){
			RDPUtil.exception("Order is not exist!");
		}
		String clientIp = (String)params.get("CLIENT_IP");
		
		// From here on the order id is the one stored on the order, not the raw request value.
		orderId = (String)mapOrderInfo.get("ORDER_ID");
		List<Map<String,String>> lisOrderPay = orderDataService.getOrderPayList(orderId);
		if(lisOrderPay != null && lisOrderPay.size()> 0){
			for(Map<String,String> mapOrderPay : lisOrderPay){
				String payStatus = mapOrderPay.get("PAY_STATUS");
				String payType = mapOrderPay.get("PAY_TYPE");
				
				// Stored rows may be reconciled only when unpaid or of type ECR203; any other row,
				// such as a paid gateway row, rejects the whole request.
				if("ECR801".equals(payStatus) || "ECR203".equals(payType)){
					
					boolean isExist = false;
					
					String existPayType = mapOrderPay.get("PAY_TYPE");
					String existPayServerId = mapOrderPay.get("PAY_SERVER_ID");
					String existPayAmount =  StringUtil.toDoubleNoE(StringUtil.toDouble(mapOrderPay.get("PAY_AMOUNT"),0.0),2);
					// Both sides build the key the same way, PAY_TYPE + PAY_SERVER_ID + amount
					// kept to two places; a null part becomes the text "null" on both sides.
					String existsPayCheckStr = existPayType+existPayServerId+existPayAmount;
					
					for(int i= 0 ;i < lisPay.size(); i ++){
						Map<String,String> mapPayInfo = (Map<String,String>)lisPay.get(i);
						String payServerId = mapPayInfo.get("PAY_SERVER_ID");
						String payAmount = StringUtil.toDoubleNoE(StringUtil.toDouble(mapPayInfo.get("PAY_AMOUNT"),0.0),2);
						String payCheckStr = mapPayInfo.get("PAY_TYPE")+payServerId+payAmount;
						if(payCheckStr.equals(existsPayCheckStr)){
							// The flag stops the matching request line from being inserted again
							// below; break means only the first equal request line is flagged, so
							// a duplicate line is still inserted.
							mapPayInfo.put("IS_EXISTS", "TRUE");
							isExist = true;
							break;
						}
					}
					//存在的支付信息已经不存在了，删除
					if(!isExist){
						//删除允许已经过的支付
						if(!"ECR203".equals(payType)){
							// Unmatched ECR203 rows are kept; other unmatched unpaid rows are
							// deleted so the stored set follows the new request.
							orderDataService.deleteOrderPayinfo(mapOrderPay.get("ORDER_PAY_ID"));
						}
					}
					
					
				}else{
					RDPUtil.exception("Order pay has exist!");
				}
			}
		}
		
		
		
		// Every line, flagged or not, gets the order's identity; a missing or unparsable amount
		// counts as 0.0 and is rejected like a negative one.
		for(int i= 0 ;i < lisPay.size(); i ++){
			Map<String,String> mapPayInfo = (Map<String,String>)lisPay.get(i);
			mapPayInfo.put("ORDER_ID", orderId);
			mapPayInfo.put("ORDER_NO", (String)mapOrderInfo.get("ORDER_NO"));
			mapPayInfo.put("ORDER_NAME", (String)mapOrderInfo.get("ORDER_NAME"));
			mapPayInfo.put("CUSTOMER_ID", customerId);
			
			double payAmount = StringUtil.toDouble(mapPayInfo.get("PAY_AMOUNT"),0.0);
			if(payAmount<=0){
				RDPUtil.exception("order pay mount is zero");
			}
			String isExists = mapPayInfo.get("IS_EXISTS");
			if(!"TRUE".equals(isExists)){
				mapPayInfo.put("CLIENT_IP", clientIp);
				
				orderDataService.insertOrderPayInfo(mapPayInfo);
			}
			
			
			
		}
		
		//检查支付信息
		lisOrderPay = orderDataService.getOrderPayList(orderId);
		// Only the first unpaid ECR201 row is sent to the gateway; later ones stay stored but are
		// not paid in this call.
		Map<String,String> ecPayInfo = null;
		for(Map<String,String> mapOrderPay : lisOrderPay){
			String orderPayId = mapOrderPay.get("ORDER_PAY_ID");
			String payStatus = mapOrderPay.get("PAY_STATUS");
			String payType = mapOrderPay.get("PAY_TYPE");
			
			//不需要支付
			if(!"ECR801".equals(payStatus))
				continue;
			if("ECR201".equals(payType)){
				if(ecPayInfo == null)
					ecPayInfo = mapOrderPay;
			}else if("ECR203".equals(payType)){
				//支付，执行本地支付,没有商品
				Map<String, Object> mapLocalPay = new HashMap<String, Object>();
				// Copying into a new map keeps the stored row map unchanged while account fields
				// are added.
				mapLocalPay.putAll(mapOrderPay);
				
				mapLocalPay.put("BIZ_TYPE", "订单支付");
				mapLocalPay.put("BIZ_ID", orderPayId);
				String accountType = (String)mapLocalPay.get("ACCOUNT_TYPE");
				if(StringUtil.isEmpty(accountType)){
					// Rows without an account type are paid from ECC601.
					accountType = "ECC601";
				}
				mapLocalPay.put("ACCOUNT_TYPE", accountType);
				String accoutPer = RDPUtil.getSysConfig("ec.accountper."+accountType);
				double dAccountPer = StringUtil.toDouble(accoutPer,1.0);
				double dPayAmount = StringUtil.toDouble(mapOrderPay.get("PAY_AMOUNT")+"",0.0);
				double dAccountAmount = dAccountPer*dPayAmount;
				// Charged amount is the configured ratio for the account type (1.0 when unset)
				// times the pay amount, plus 0.001 before two-place formatting; ratio 0.5 and
				// amount 19.99 give 9.995, nudged to 9.996.
				String strAccountAmount = StringUtil.toDoubleNoE(dAccountAmount+0.001,2);
				mapLocalPay.put("DEAL_AMOUNT", strAccountAmount);
				mapLocalPay.put("DEAL_DESC", "订单号："+mapOrderInfo.get("ORDER_NO")+"本地帐号支付");
				mapLocalPay.put("CUSTOMER_ID", customerId);
				
				Map<String, Object> mapLocalReturn = RDPUtil.execBaseBizService("AccountPayService", "pay", mapLocalPay);
				
				// A failed local payment returns its own map immediately, skipping later rows and
				// the gateway call.
				if(!"1".equals(mapLocalReturn.get("RESULT"))){
					return mapLocalReturn;
				}else{
					mapReturn.putAll(mapLocalReturn);
				}
			}
		}
		
		mapReturn.put("url", RDPUtil.getSysConfig("ec.pay.returnurl"));
		
		if(ecPayInfo != null){
			Map<String, Object> mapECPay = new HashMap<String, Object>();
			mapECPay.putAll(ecPayInfo);
			
			String web_No = (String)params.get("WEB_NO");
			mapECPay.put("web_No", web_No);
			
			orderNo = ecPayInfo.get("ORDER_NO");
			if(orderNo == null){
				orderNo = "";
			}
			// nowTime is the current time in milliseconds as decimal digits.
			String nowTime = new Date().getTime()+"";
			int nOrderMaxLen = 28;
			//订单号加时间戳，超出最大长度时截断
			if(orderNo.length() > nOrderMaxLen){
				orderNo = orderNo.substring(0,nOrderMaxLen);
			}else{
				// A 20-character order number plus a 13-digit time is 33 characters; theTimeS = 20
				// + 13 - 28 = 5, so only the last 8 time digits are appended, giving exactly 28.
				// Numbers longer than 28 are cut and get no time at all.
				if((orderNo+nowTime).length() > nOrderMaxLen){
					int nOrderLen = orderNo.length();
					int nTimeLen = nowTime.length();
					int theTimeS = nOrderLen+nTimeLen - nOrderMaxLen;
					orderNo = orderNo+nowTime.substring(theTimeS);
				}else{
					orderNo = orderNo+nowTime;
				}
			}
			
			mapECPay.put("ORDER_NO", orderNo);
			
			StringUtil.toDouble(ecPayInfo.get("PAY_AMOUNT"),0.0);
			
			// In development mode or when ec.pay.test is "1", the gateway is asked for 0.01
			// instead of the stored amount.
			if(RDPUtil.isDevelop()||"1".equals(RDPUtil.getSysConfig("ec.pay.test"))){
				mapECPay.put("PAY_AMOUNT", "0.01");
			}
			// The gateway receives the amount as text; the map holds Objects, so it is converted
			// with +"".
			mapECPay.put("PAY_AMOUNT", mapECPay.get("PAY_AMOUNT")+"");
			
			mapECPay.put("COOKIE_VALUE", params.get("COOKIE_VALUE"));
			
			String tradeType = (String)params.get("TRADE_TYPE");
			if(StringUtil.isEmpty(tradeType))
				tradeType = "JSAPI";
			if(StringUtil.isNotEmpty((String)params.get("OPEN_ID")))
				mapECPay.put("OPEN_ID", (String)params.get("OPEN_ID"));
			mapECPay.put("TRADE_TYPE", tradeType);
			mapECPay.put("PARAMS", JSONUtil.getJSONStrFromMap(params));
			
			Map<String, Object> mapECReturn = RDPUtil.execBaseBizService("PaymentBizService", "pay", mapECPay);
			
			// A failed gateway call returns the gateway map as is, without the url or any local
			// payment entries gathered before.
			if(!"1".equals(mapECReturn.get("RESULT"))){
				return mapECReturn;
			}else{
				mapReturn.putAll(mapECReturn);
				
				if("1".equals(mapECReturn.get("RESULT"))){
					//清除关联订单标记
					String linkOrderId = (String)mapOrderInfo.get("LINK_ORDER_ID");
					// After a successful gateway call a linked order mark is cleared by storing an
					// empty LINK_ORDER_ID with a fresh UPDATE_TIME.
					if(StringUtil.isNotEmpty(linkOrderId)){
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("LINK_ORDER_ID", "");
						paramMap.put("ORDER_ID", (String)mapOrderInfo.get("ORDER_ID"));
						paramMap.put("UPDATE_TIME", StringUtil.getNowTime());
						orderDataService.updateOrderInfo(paramMap);
					}
					
				}
			}
		}
		
		
		return mapReturn;
	}


	// Records a cash payment covering the whole order amount; the caller in execute has already
	// checked login and ownership.
	public Map<String, Object> payConfirm(String orderId){
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		Map<String, Object> orderParams = new HashMap<String, Object>();
		orderParams.put("ORDER_ID", orderId);
		Map<String, Object> mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
		String orderNo = (String)mapOrderInfo.get("ORDER_NO");
		if(StringUtil.isEmpty(orderNo)){
			RDPUtil.exception("Order is not exist!");
		}
		String customerId = (String)mapOrderInfo.get("CUSTOMER_ID");
		
		
		
		List<Map<String,String>> lisOrderPay = orderDataService.getOrderPayList(orderId);
		if(lisOrderPay != null && lisOrderPay.size()> 0){
			for(Map<String,String> mapOrderPay : lisOrderPay){
				String payStatus = mapOrderPay.get("PAY_STATUS");
				
				// Unpaid rows are deleted so the cash row replaces them; any row in another status
				// rejects the confirmation.
				if("ECR801".equals(payStatus)){
					//删除允许已经过的支付
					orderDataService.deleteOrderPayinfo(mapOrderPay.get("ORDER_PAY_ID"));
				}else{
					RDPUtil.exception("Order pay has exist!");
				}
			}
		}
		
		//确认现金支付
		Map<String,String> mapPayInfo = new HashMap<String, String>();
		mapPayInfo.put("ORDER_ID", orderId);
		mapPayInfo.put("ORDER_NO", (String)mapOrderInfo.get("ORDER_NO"));
		mapPayInfo.put("ORDER_NAME", (String)mapOrderInfo.get("ORDER_NAME"));
		mapPayInfo.put("CUSTOMER_ID", customerId);
		mapPayInfo.put("PAY_TYPE", "ECR202");
		// The cash row takes ORDER_AMOUNT from the order, so it always covers the full order
		// regardless of earlier partial rows.
		mapPayInfo.put("PAY_AMOUNT", (String)mapOrderInfo.get("ORDER_AMOUNT"));
		// The insert returns the new row's id, which is then marked successful right away.
		String orderPayId = orderDataService.insertOrderPayInfo(mapPayInfo);
		orderDataService.successOrderPay(orderPayId, orderId);
		
		mapReturn.put("ORDER_PAY_ID", orderPayId);
		// mapReturn holds only ORDER_PAY_ID and no COOKIE_VALUE, so the notify branch's guard
		// against page calls lets this server-side notice through.
		RDPUtil.execBaseBizService("OrderPayService", "notify", mapReturn);
		
		return mapReturn;
	}
}
