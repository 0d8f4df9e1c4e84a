/*
 * Runs refunds for order payments and records their completion, dispatched on the "method" param.
 * "refund" works from a single payment when ORDER_PAY_ID is given, and otherwise from the order's
 * first paid records. Payments of type ECR201 go to PaymentBizService. Other payments are passed
 * by name to this service's own "notify" branch, which updates the payment through
 * refundSucOrderPay and returns local-account money through AccountPayService. The class and
 * execute roll back on any Exception, and a failed local-account refund marks the transaction
 * rollback-only; refundConfirm separately swaps unpaid records for a paid ECR202 record.
 */
package com.sylanix.ecservice.order.service;

import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 订单退款业务接口
 */

@Service("OrderRefundService")
@Transactional(rollbackFor = Exception.class)
public class OrderRefundService extends ECBaseBean implements RDPBaseBizService {
	/**
	 * Injected by Spring; holds all direct payment and order record access for this class.
	 */
	@Autowired
	private OrderDataService orderDataService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sylanix.rdp.common.service.RDPBaseBizService#execute(java.util.Map)
	 */
	@Transactional(rollbackFor = Exception.class)
	public Map<String, Object> execute(Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		String method = (String) params.get("method");
		// ORDER_ID is checked even when ORDER_PAY_ID is present, and a non-empty ORDER_PAY_ID
		// takes priority over the whole-order path.
		if ("refund".equals(method)) {
			String orderPayId = getParam(params, "ORDER_PAY_ID");
			String orderId = getParam(params, "ORDER_ID");
			if (StringUtil.isEmpty(orderId)) {
				RDPUtil.exception("Order Id is not exist!");
			}
			if(StringUtil.isNotEmpty(orderPayId))
				mapReturn = refundProcessByOrderPayId(orderPayId, params);
			else
			mapReturn = refundProcess(orderId, params);
		} else if ("notify".equals(method)) {
			//退款结果只由服务端(退款、支付平台回调)通知，页面调用(带COOKIE_VALUE)不能通知
			if(params.containsKey("COOKIE_VALUE")){
				RDPUtil.exception("Order refund notify is not allowed!");
			}
			String orderPayId = getParam(params, "ORDER_PAY_ID");
			// The payment is loaded by id, and the refund work runs only when its PAY_STATUS is
			// ECR802. Either way, ORDER_PAY_ID is echoed back further down.
			Map<String, String> orderPayMap = orderDataService.getOrderPayInfo(orderPayId);
			String thePayStatus =orderPayMap.get("PAY_STATUS");			
			mapReturn.remove("ORDER_PAY_ID");
			if("ECR802".equals(thePayStatus)) {
				String orderId=orderPayMap.get("ORDER_ID");
			// 退款
			List<Map<String, String>> lisOrderPay=orderDataService.getOrderPayList(orderId);
			Map<String, String> ecPayInfo = null;
			Map<String, String> localPayInfo = null;
			// localPayInfo is set only for the ECR203 paid record whose id equals the notified
			// orderPayId. For a notified ECR201 payment it stays null, so no account refund runs.
			for(Map<String, String> mapOrderPay:lisOrderPay) {
				String payStatus = mapOrderPay.get("PAY_STATUS");
				String payType = mapOrderPay.get("PAY_TYPE");
				if("ECR201".equals(payType) && "ECR802".equals(payStatus) && ecPayInfo==null)
					ecPayInfo = mapOrderPay;
				if("ECR203".equals(payType) && "ECR802".equals(payStatus) && orderPayId.equals(mapOrderPay.get("ORDER_PAY_ID")))
					localPayInfo = mapOrderPay;
			}
		     // 更新订单退款支付状态
			orderDataService.refundSucOrderPay(orderPayId,orderId);
			// 本地账户退款
				if(localPayInfo!=null) {
					Map<String, Object> mapLocalPay = new HashMap<String, Object>();
					mapLocalPay.putAll(localPayInfo);
					mapLocalPay.put("BIZ_TYPE", "订单支付");
					mapLocalPay.put("BIZ_ID", orderPayId);
					String accountType=(String) mapLocalPay.get("ACCOUNT_TYPE");
					if(StringUtil.isEmpty(accountType))accountType="ECC601";
					String accoutPer=RDPUtil.getSysConfig(new StringBuilder("ec.accountper.").append(accountType).toString());
					double dAccountPer=StringUtil.toDouble(accoutPer,1d);
					double dPayAmount = StringUtil.toDouble(localPayInfo.get("PAY_AMOUNT")+"",0d);
					double dAccountAmount =dAccountPer*dPayAmount;
					// 0.001 is added before formatting to two places; for example, a rate of 1 and
					// PAY_AMOUNT 19.9 gives 19.901 before formatting.
					String strAccountAmount=StringUtil.toDoubleNoE((dAccountAmount+0.001),2);
					mapLocalPay.put("DEAL_AMOUNT", strAccountAmount);
					mapLocalPay.put("DEAL_DESC", new StringBuilder("订单号：").append(localPayInfo.get("ORDER_NO")).append("本地帐号退款" ).toString());
					mapLocalPay.put("CUSTOMER_ID", localPayInfo.get("CUSTOMER_ID"));
					Map<String, Object> mapLocalReturn = RDPUtil.execBaseBizService("AccountPayService", "refund", mapLocalPay);
					// A non-"1" result marks the transaction rollback-only, so the
					// refundSucOrderPay update above is undone. AccountPayService's map is
					// returned unchanged, without RESULT "1" added.
					if(!"1".equals(mapLocalReturn.get("RESULT"))) {
						TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
						return mapLocalReturn;
					}
				}
			}
				mapReturn.put("ORDER_PAY_ID", orderPayId);
		}
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}

	/**
	 * Confirms the order exists by requiring a non-empty ORDER_NO from OrderProviderService
	 * getOrderInfo. It then picks the first paid ECR201 and the first paid ECR203 record, and
	 * refunds only one per call: the ECR201 record for its full PAY_AMOUNT if present, otherwise
	 * the ECR203 record.
	 */
	public Map<String, Object> refundProcess(String orderId,Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		Map<String, Object> orderParams = new HashMap<String, Object>();
		orderParams.put("ORDER_ID", orderId);
		Map<String, Object> mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
		if (StringUtil.isEmpty((String) mapOrderInfo.get("ORDER_NO"))) {
			RDPUtil.exception("Order is not exist!");
		}
		List<Map<String, String>> lisOrderPay=orderDataService.getOrderPayList(orderId);
		lisOrderPay=orderDataService.getOrderPayList(orderId);
		Map<String, String> ecPayInfo = null;
		Map<String, String> localPayInfo = null;
		for(Map<String, String> mapOrderPay:lisOrderPay) {
			String payStatus = mapOrderPay.get("PAY_STATUS");
			String payType = mapOrderPay.get("PAY_TYPE");
			if("ECR201".equals(payType) && "ECR802".equals(payStatus) && ecPayInfo==null)
				ecPayInfo = mapOrderPay;
			if("ECR203".equals(payType) && "ECR802".equals(payStatus) && localPayInfo==null)
				localPayInfo = mapOrderPay;
		}
		if(ecPayInfo==null && localPayInfo==null) {
			RDPUtil.exception("Pay record is not exist!");
		}
		if(ecPayInfo!=null) {
			Map<String, Object> mapECPay = new HashMap<String, Object>();
			mapECPay.put("ORDER_PAY_ID", ecPayInfo.get("ORDER_PAY_ID"));
			mapECPay.put("REFUND_FEE", ecPayInfo.get("PAY_AMOUNT"));
			mapECPay.put("REFUND_REASON", params.get("REFUND_REASON"));
			mapECPay.put("PAY_SERVER_ID", ecPayInfo.get("PAY_SERVER_ID"));
			Map<String, Object> mapECReturn = RDPUtil.execBaseBizService("PaymentBizService", "refund", mapECPay);
			// On success the gateway's result is merged into the return map; on failure its map
			// goes back to execute as is.
			if("1".equals(mapECReturn.get("RESULT"))) {
				mapReturn.putAll(mapECReturn);
			}else {
				return mapECReturn;
			}
		}else {
			Map<String, Object> mapECPay = new HashMap<String, Object>();
			mapECPay.put("ORDER_PAY_ID", localPayInfo.get("ORDER_PAY_ID"));
			// Only ORDER_PAY_ID is sent, without COOKIE_VALUE, so the notify branch's guard lets
			// the call through.
			Map<String, Object> mapECReturn = RDPUtil.execBaseBizService("OrderRefundService", "notify", mapECPay);
			if("1".equals(mapECReturn.get("RESULT"))) {
				mapReturn.putAll(mapECReturn);
			}else {
				return mapECReturn;
			}
		}
		
		return mapReturn;
	}
	
	/**
	 * Requires the payment to exist and have PAY_STATUS ECR802. For ECR201 the refund fee comes
	 * from the caller's REFUND_FEE, not from the record. Any other type goes to notify, which
	 * refunds an account only for ECR203 records.
	 */
	public Map<String, Object> refundProcessByOrderPayId(String orderPayId,Map<String, Object> params) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		Map<String, String> ecPayInfo = orderDataService.getOrderPayInfo(orderPayId);
		if(ecPayInfo==null || StringUtil.isEmpty(ecPayInfo.get("ORDER_PAY_ID"))) {
			RDPUtil.exception("Order Pay info is not exist!");
		}
		if(!"ECR802".equals(ecPayInfo.get("PAY_STATUS"))) {
			RDPUtil.exception("Order Pay status is not correct!");
		}
		String payType = ecPayInfo.get("PAY_TYPE");
		if("ECR201".equals(payType)) {
			Map<String, Object> mapECPay = new HashMap<String, Object>();
			mapECPay.put("ORDER_PAY_ID", ecPayInfo.get("ORDER_PAY_ID"));
			mapECPay.put("REFUND_FEE", params.get("REFUND_FEE"));
			mapECPay.put("REFUND_REASON", params.get("REFUND_REASON"));
			mapECPay.put("PAY_SERVER_ID", ecPayInfo.get("PAY_SERVER_ID"));

			Map<String, Object> mapECReturn = RDPUtil.execBaseBizService("PaymentBizService", "refund", mapECPay);
			if("1".equals(mapECReturn.get("RESULT"))) {
				mapReturn.putAll(mapECReturn);
			}else {
				return mapECReturn;
			}
		}else {
			Map<String, Object> mapECPay = new HashMap<String, Object>();
			mapECPay.put("ORDER_PAY_ID", ecPayInfo.get("ORDER_PAY_ID"));
			Map<String, Object> mapECReturn = RDPUtil.execBaseBizService("OrderRefundService", "notify", mapECPay);
			if("1".equals(mapECReturn.get("RESULT"))) {
				mapReturn.putAll(mapECReturn);
			}else {
				return mapECReturn;
			}
		}
		
		return mapReturn;
	}
	/**
	 * Every existing payment of the order must be ECR801; each one is deleted as the loop reaches
	 * it. A new ECR202 payment for the full ORDER_AMOUNT is then inserted and marked successful,
	 * and OrderPayService notify is called with its id.
	 */
	public Map<String, Object> refundConfirm(String orderId) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		Map<String, Object> orderParams = new HashMap<String, Object>();
		orderParams.put("ORDER_ID", orderId);
		Map<String, Object> mapOrderInfo = RDPUtil.execBaseBizService("OrderProviderService", "getOrderInfo", orderParams);
		if (StringUtil.isEmpty((String) mapOrderInfo.get("ORDER_NO"))) {
			RDPUtil.exception("Order is not exist!");
		}
		String customerId = (String)mapOrderInfo.get("CUSTOMER_ID");
		// 删除未支付记录
		List<Map<String, String>> lisOrderPay=orderDataService.getOrderPayList(orderId);
		if(lisOrderPay!=null && lisOrderPay.size()>0) {
			for(Map<String, String> mapOrderPay:lisOrderPay) {
				String payStatus = mapOrderPay.get("PAY_STATUS");
				if(!"ECR801".equals(payStatus)) {
					RDPUtil.exception("Order pay has exist!");
				}else {
					orderDataService.deleteOrderPayinfo(mapOrderPay.get("ORDER_PAY_ID"));
				}
			}
		}
		Map<String, String> mapPayInfo = new HashMap<String, String>();
		mapPayInfo.put("ORDER_ID", orderId);
		mapPayInfo.put("ORDER_NO", (String)mapOrderInfo.get("ORDER_NO"));
		mapPayInfo.put("ORDER_NAME", (String)mapOrderInfo.get("ORDER_NAME"));
		mapPayInfo.put("CUSTOMER_ID", customerId);
		mapPayInfo.put("PAY_TYPE", "ECR202");
		mapPayInfo.put("PAY_AMOUNT", (String)mapOrderInfo.get("ORDER_AMOUNT"));
		String orderPayId = orderDataService.insertOrderPayInfo(mapPayInfo);
		orderDataService.successOrderPay(orderPayId, orderId);
		mapReturn.put("ORDER_PAY_ID", orderPayId);
		// The return map holds only ORDER_PAY_ID; the notify result is not merged into it.
		RDPUtil.execBaseBizService("OrderPayService", "notify", mapReturn);
		return mapReturn;
	}

}
