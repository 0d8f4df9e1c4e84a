/*
 * Serves account requests routed by the method parameter. Four maintenance methods (backup, delete
 * and sync of deal data, and listing customer ids in an account) pass the whole parameter map to
 * AccountDataService and return at once, without needing a customer. The rest need a customer id,
 * taken from CUSTOMER_ID or else from the customer cached under COOKIE_VALUE. They then read
 * balances, accounts or paged deals, or record a deal and return the refreshed balances.
 */
package com.sylanix.ecservice.customer.service;

import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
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
@Service("AccountBizService")
public class AccountBizService extends BaseBusinessService {

	@Autowired
	private AccountDataService accountDataService;
	
	@Autowired
	private CustomerService customerService;

	protected Map<String, Object> process(Map<String, Object> paramMap)

	{

		Map<String, Object> mapReturn = new HashMap<String, Object>();

		String cookieValue = (String) paramMap.get("COOKIE_VALUE");

		String method = (String) paramMap.get("method");
		String customerId = (String) paramMap.get("CUSTOMER_ID");

		if ("backupAccountDealData".equals(method)) {
			// 备份账户流水
			int result = accountDataService.backupCustomerAccountDeal(paramMap);
			mapReturn.put("affectRows", result);
			return mapReturn;
		}
		if ("deleteAccountDealData".equals(method)) {
			// 删除账户流水
			int result = accountDataService.deleteAccountDealData(paramMap);
			mapReturn.put("affectRows", result);
			return mapReturn;
		}
		
		if ("syncDealDataToAccount".equals(method)) {
			// 同步流水数据到账户
			int result = accountDataService.syncDealDataToAccount(paramMap);
			mapReturn.put("affectRows", result);
			return mapReturn;
		}
		
		if ("getCustomerIdsInAccount".equals(method)) {
			// 获取账户内的用户信息
			List<String> customerIdList = accountDataService.getCustomerIdsInAccount(paramMap);
			mapReturn.put("customerIdList", customerIdList);
			return mapReturn;
		}

		// If neither CUSTOMER_ID nor the cookie cache yields an id, an empty map is returned,
		// without RESULT.
		if (StringUtil.isEmpty(customerId)) {

			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);

			if (customerInfo == null || StringUtil.isEmpty(customerInfo.getCustomerId())) {
				return mapReturn;
			}

			customerId = customerInfo.getCustomerId();

		}

		// 获取账户余额
		if ("getAccountAmount".equals(method)) {

			mapReturn.putAll(getAccountAmount(customerId));

		}
		// 获取账户列表
		else if ("getAccountList".equals(method)) {

			mapReturn.put("valueList", getAccountList(customerId));

		}
		// 获取指定账户内的流水记录
		else if ("getAccountDealList".equals(method)) {

			Map<String, String> param = new HashMap<String, String>();

			// Paging keys pnum and cpno pass through with the other parameters; CUSTOMER_ID is
			// then set so the deals are limited to the resolved customer.
			MapUtil.mergeMap(param, paramMap);
			param.put("CUSTOMER_ID", customerId);

			Map<String, Object> mapDealReturn = accountDataService.getCustomerAccountDealList(param);

			mapReturn.putAll(mapDealReturn);
			
		}
		// 账户充值、支付
		else if ("insertAccountDeal".equals(method)) {

			String accountType = (String) paramMap.get("ACCOUNT_TYPE");
			String dealType = (String) paramMap.get("DEAL_TYPE");
			if (StringUtil.isEmpty(accountType) || StringUtil.isEmpty(dealType)) {
				RDPUtil.messageBox("deal type or account type not exist!");
			}

			Map<String, String> param = new HashMap<String, String>();

			MapUtil.mergeMap(param, paramMap);

			// DEAL_TYPE ECC701 adds the amount to the balance and any other type deducts it; see
			// AccountDataService.insertAccountDeal.
			insertAccountDeal(customerId, accountType, param);

			// 刷新客户账户
			Map<String, String> mapAccount = accountDataService.getCustomerAccountMap(customerId);
			// Balances are read after the deal, as a map from account type to amount.
			mapReturn.putAll(mapAccount);
			
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("CUSTOMER_NO", customerId);
			map.put("CUSTOMER_NO_TYPE", "ID");
			map.put("COOKIE_VALUE", cookieValue);

			// After the balance change, customerService.login is called with the resolved id as
			// CUSTOMER_NO of type ID and the same cookie.
			customerService.login(map);

		}

		// RESULT 1 is set for every method that reaches here, including an unknown one.
		mapReturn.put("RESULT", "1");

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
