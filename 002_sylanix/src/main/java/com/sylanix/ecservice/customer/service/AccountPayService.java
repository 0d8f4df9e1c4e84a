/*
 * Settles payments and refunds against customer accounts by method. pay records a deduction of
 * type ECC702 through AccountDataService.insertAccountDeal, then tells OrderPayService to run its
 * notify method for the BIZ_ID order payment. refund finds the customer's ECC702 deals for a
 * BIZ_ID and records each one again as an ECC701 credit, then returns the new balances.
 */
package com.sylanix.ecservice.customer.service;

import com.sylanix.ecservice.common.service.BaseBusinessService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 账户
 * 
 */
@Service("AccountPayService")
public class AccountPayService extends BaseBusinessService {

	@Autowired
	private AccountDataService accountDataService;

	protected Map<String, Object> process(Map<String, Object> paramMap)

	{

		Map<String, Object> mapReturn = new HashMap<String, Object>();

		mapReturn.put("RESULT", "1");

		String method = (String) paramMap.get("method");
		String customerId = (String) paramMap.get("CUSTOMER_ID");

		// A missing customer id is reported through RDPUtil.exception for both methods.
		if (StringUtil.isEmpty(customerId)) {
			RDPUtil.exception("Customer is not exist!");
		}

		// 支付
		if ("pay".equals(method)) {

			String accountType = (String) paramMap.get("ACCOUNT_TYPE");

			// The deal type is forced to ECC702 so the amount is deducted, whatever the caller
			// sent.
			paramMap.put("DEAL_TYPE", "ECC702");

			if (StringUtil.isEmpty(accountType)) {
				RDPUtil.exception("account type not exist!");
			}

			Map<String, String> param = new HashMap<String, String>();

			MapUtil.mergeMap(param, paramMap);

			insertAccountDeal(customerId, accountType, param);

			Map<String, Object> orderPayNotify = new HashMap<String, Object>();

			orderPayNotify.put("ORDER_PAY_ID", paramMap.get("BIZ_ID"));
			orderPayNotify.put("method", "notify");

			// The order payment is notified only after the deal call returns.
			RDPUtil.execBaseBizService("OrderPayService", orderPayNotify, true);

		}
		// 退款
		else if ("refund".equals(method)) {

			String bizId = (String) paramMap.get("BIZ_ID");

			if (StringUtil.isEmpty(bizId)) {

				mapReturn.put("RESULT", "-1");
				mapReturn.put("EXCEPTION", "biz id is not exist!");

				return mapReturn;

			}

			Map<String, String> param = new HashMap<String, String>();

			param.put("BIZ_ID", bizId);
			param.put("CUSTOMER_ID", customerId);
			param.put("DEAL_TYPE", "ECC702");

			// No pnum or cpno is set, so the lookup uses the defaults: page 1 with 10 rows.
			Map<String, Object> mapDealReturn = accountDataService.getCustomerAccountDealList(param);

			List<Map<String,String>> lisDeal = (List<Map<String,String>>)mapDealReturn.get("valueList");
			
			//循环更新流水数据
			for( Map<String,String> mapDeal:lisDeal ) {

				mapDeal.put("DEAL_TYPE", "ECC701");
				
				String accountType = mapDeal.get("ACCOUNT_TYPE");

				mapDeal.put("DEAL_DESC", "退款:" + mapDeal.get("DEAL_DESC"));
				mapDeal.put("BIZ_TYPE", "退款:" + mapDeal.get("BIZ_TYPE"));

				// Payments recorded by insertAccountDeal store a negative DEAL_AMOUNT;
				// insertAccountDeal drops the sign and ECC701 credits it, so a -30.0 payment puts
				// 30.0 back under a new deal id.
				insertAccountDeal(customerId, accountType, mapDeal);
			}

			mapReturn.putAll(getAccountAmount(customerId));

		}

		return mapReturn;

	}

	/**
	 * 获取账户余额（数组）
	 * 
	 * @return
	 */
	public Map<String, String> getAccountAmount(String customerId) {

		return accountDataService.getCustomerAccountMap(customerId);

	}

	/**
	 * 获取账户列表
	 * 
	 * @return
	 */
	public List<Map<String, String>> getAccountList(String customerId) {

		return accountDataService.getCustomerAccountList(customerId);

	}

	/**
	 * 充值、支付
	 * 
	 */
	public void insertAccountDeal(String customerId, String accountType, Map<String, String> param) {
		accountDataService.insertAccountDeal(customerId, accountType, param);
	}

}
