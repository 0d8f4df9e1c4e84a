/*
 * Holds the customer account logic on top of the two mappers: listing accounts and balances, paged
 * deal history, creating accounts and recording deals. insertAccountDeal is the core path: it
 * finds or creates the account for a type, signs the amount by deal type, and checks the resulting
 * balance. It then inserts the deal row and updates the account from the same map. Business
 * services call these methods directly, and execute offers the same deal recording through the
 * RDPBaseBizService entry point.
 */
package com.sylanix.ecservice.customer.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.sylanix.ecservice.common.base.ECBaseBean;
import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.customer.dao.CustomerAccountMapper;
import com.sylanix.ecservice.customer.dao.CustomerDataMapper;
import com.sylanix.rdp.common.service.RDPBaseBizService;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 账户
 * 
 */
@Service("AccountDataService")
public class AccountDataService extends ECBaseBean implements RDPBaseBizService {

	@Autowired
	private CustomerAccountMapper customerAccountMapper;
	@Autowired
	private CustomerDataMapper customerDataMapper;

	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(Map<String, Object> params) {
		String method = (String) params.get("method");

		//充值、支付
		if ("insertAccountDeal".equals(method)) {

			String customerId = (String) params.get("CUSTOMER_ID");
			String type = (String) params.get("TYPE");
			Map<String, String> mapCustomerDeal = (Map<String, String>) params.get("CUSTOMER_MAP");

			insertAccountDeal(customerId, type, mapCustomerDeal);

		}

		return null;
	}

	/**
	 * 获取账户列表
	 * @param customerId
	 * @return
	 */
	public List<Map<String, String>> getCustomerAccountList(String customerId) {

		return customerAccountMapper.getCustomerAccountList(customerId);
	}

	/**
	 * 获取账户流水
	 * @param param
	 * @return
	 */
	public Map<String,Object> getCustomerAccountDealList(Map<String, String> param) {
		Map<String,Object> mapReturn = new HashMap<String,Object>();

		// Defaults are 10 rows per page and page 1 when pnum or cpno is missing.
		int pnum = StringUtil.toInt(param.get("pnum"),10);
		int cpno = StringUtil.toInt(param.get("cpno"),1);

		PageHelper.startPage(cpno,pnum);
		List<Map<String, String>> lisDeal = customerAccountMapper.getCustomerAccountDealList(param);
		List<Map<String, String>> lisResult = new ArrayList<Map<String, String>>();
		// Copied into a separate list so it can be emptied below without changing the list
		// PageInfo reads.
		lisResult.addAll(lisDeal);

		PageInfo page = new PageInfo(lisDeal);
		// A page past the last one returns no rows: 25 deals at 10 per page give 3 pages, so cpno
		// 4 yields an empty valueList.
		if(cpno > page.getPages()) {
			lisResult.clear();
		}

		mapReturn.put("valueList", lisResult);

		mapReturn.put("rnum", page.getTotal()+"");
		// In the result pnum is the page count, not the page size, and rnum the total row count.
		mapReturn.put("pnum", page.getPages()+"");
		mapReturn.put("cpno", page.getPageNum()+"");
		mapReturn.put("rnum", page.getTotal()+"");

		return mapReturn;
	}

	/**
	 * 获取账户余额
	 * @param customerId
	 * @return
	 */
	public Map<String, String> getCustomerAccountMap(String customerId) {

		Map<String, String> mapAccount = new HashMap<String, String>();

		List<Map<String, String>> lisAccount = getCustomerAccountList(customerId);

		// Each row maps ACCOUNT_TYPE to ACCOUNT_AMOUNT; a customer with no accounts gets an empty
		// map, and two rows with the same type keep the later amount.
		for (Map<String, String> theAccount : lisAccount) {

			mapAccount.put(theAccount.get("ACCOUNT_TYPE"), theAccount.get("ACCOUNT_AMOUNT"));

		}

		return mapAccount;
	}

	/**
	 * 获取账户信息
	 * @param customerId
	 * @param accountType
	 * @return
	 */
	public Map<String, String> getCustomerAccountInfo(String customerId, String accountType) {

		// Returns null for a missing id or type, which insertAccountDeal treats like a missing
		// account.
		if (StringUtil.isEmpty(customerId) || StringUtil.isEmpty(accountType)) {
			return null;
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("CUSTOMER_ID", customerId);
		param.put("ACCOUNT_TYPE", accountType);

		return customerAccountMapper.getCustomerAccountInfo(param);
	}

	/**
	 * 创建账户信息
	 * @param customerId
	 * @param accountType
	 * @return
	 */
	public Map<String, String> createCustomerAccount(String customerId, String accountType) {

		Map<String, String> param = new HashMap<String, String>();

		param.put("CUSTOMER_ACCOUNT_ID", StringUtil.getUuid32());
		param.put("CUSTOMER_ID", customerId);
		param.put("ACCOUNT_NO", RDPUtil.getSeqVal("EC_ACCOUNTNO"));

		CustomerInfo customerInfo = customerDataMapper.getCustomerById(customerId);

		if (customerInfo == null) {
			RDPUtil.exception("customer is not exist");
		}

		// 转义单引号，防止SQL注入
		String selSQL = "SELECT ITEM_NAME FROM R_BASE_DICT_ITEM WHERE ITEM_CODE='" + String.valueOf(accountType).replace("'", "''") + "'";
		String accountTypeName = (String) RDPUtil.queryRowData(selSQL).get("ITEM_NAME");
		// An empty dictionary label falls back to the type code, so the name becomes the nickname,
		// a hyphen and the code.
		if (StringUtil.isEmpty(accountTypeName)) {
			accountTypeName = accountType;
		}

		String accountName = customerInfo.getCustomerNickName() + "-" + accountTypeName;

		param.put("ACCOUNT_NAME", accountName);
		param.put("ACCOUNT_TYPE", accountType);
		param.put("ACCOUNT_LEVEL", "");
		param.put("ACCOUNT_AMOUNT", "0");
		param.put("IS_DELETE", "0");

		String nowTime = StringUtil.getNowTime();
		param.put("ADD_TIME", nowTime);
		param.put("ADD_USER", customerId);
		param.put("UPDATE_TIME", nowTime);
		param.put("UPDATE_USER", customerId);

		customerAccountMapper.createCustomerAccount(param);

		// The returned map doubles as the account record in insertAccountDeal, where
		// ACCOUNT_AMOUNT 0 is the opening balance and CUSTOMER_ACCOUNT_ID is the new key.
		return param;
	}

	/**
	 * 账户充值、支付
	 * @param customerId
	 * @param accountType
	 * @param param
	 */
	public void insertAccountDeal(String customerId, String accountType, Map<String, String> param) {

		if (StringUtil.isEmpty(customerId) || StringUtil.isEmpty(accountType)) {
			RDPUtil.exception("customer Id or account type is empty");
		}

		Map<String, String> mapAccount = getCustomerAccountInfo(customerId, accountType);
		if (mapAccount == null || mapAccount.isEmpty()) {
			// 如果账户不存在则创建一个
			mapAccount = createCustomerAccount(customerId, accountType);
		}

		String nowTime = StringUtil.getNowTime();

		// 交易前的余额
		double balanceValue = StringUtil.toDouble(mapAccount.get("ACCOUNT_AMOUNT"), 0);

		// 交易金额
		String dealType = param.get("DEAL_TYPE");
		// A missing or empty amount counts as 0.
		double dealValue = StringUtil.toDouble(param.get("DEAL_AMOUNT"), 0);
		double dealAmount1 = StringUtil.toDouble(param.get("DEAL_AMOUNT1"), 0);
		double dealAmount2 = StringUtil.toDouble(param.get("DEAL_AMOUNT2"), 0);
		double dealAmount3 = StringUtil.toDouble(param.get("DEAL_AMOUNT3"), 0);

		// The sign of DEAL_AMOUNT is ignored and only DEAL_TYPE decides it: ECC701 adds, while any
		// other type, or none, deducts. For example, balance 100 with DEAL_AMOUNT -30 gives 130
		// under ECC701 and 70 otherwise.
		if (dealValue < 0) {
			dealValue = dealValue * -1;
		}

		// 如果是支付类型（ECC702）金额需要为负数
		if (!"ECC701".equals(dealType)) {
			dealValue = dealValue * -1;
		}

		// 计算交易后金额
		balanceValue += dealValue;
		// A deduction that would leave the balance below zero is rejected here, before either
		// write; for example, balance 20 with a 30 payment gives -10.
		if (balanceValue < 0) {
			RDPUtil.exception("account balance is not enough");
		}

		// 构造传入的参数
		param.put("CUSTOMER_ACCOUNT_DEAL_ID", StringUtil.getUuid32());
		param.put("CUSTOMER_ACCOUNT_ID", mapAccount.get("CUSTOMER_ACCOUNT_ID"));
		param.put("CUSTOMER_ID", customerId);

		// The caller's map is filled in and used for both writes, so DEAL_AMOUNT is overwritten
		// with the signed value, such as "-30.0", and amounts are stored in Java's double text
		// form, so "5" becomes "5.0".
		param.put("DEAL_AMOUNT", dealValue + "");

		param.put("DEAL_AMOUNT1", dealAmount1 + "");
		param.put("DEAL_AMOUNT2", dealAmount2 + "");
		param.put("DEAL_AMOUNT3", dealAmount3 + "");

		param.put("ACCOUNT_BALANCE", balanceValue + "");
		param.put("DEAL_TIME", nowTime);

		param.put("ACCOUNT_TYPE", accountType);
		// ACCOUNT_AMOUNT carries the new balance for updateCustomerAccount, equal to the
		// ACCOUNT_BALANCE recorded on the deal.
		param.put("ACCOUNT_AMOUNT", balanceValue + "");

		param.put("ADD_TIME", nowTime);
		param.put("ADD_USER", customerId);
		param.put("UPDATE_TIME", nowTime);
		param.put("UPDATE_USER", customerId);

		customerAccountMapper.insertCustomerAccountDeal(param);
		customerAccountMapper.updateCustomerAccount(param);
		
		// Called only after both the deal insert and the account update.
		ECCustomerBean.updateAccountAmount(customerId);

	}
	
	/**
	 * 备份账户流水
	 * @param paramMap
	 */
	public int backupCustomerAccountDeal(Map<String, Object> paramMap) {
		
		return customerAccountMapper.backupCustomerAccountDeal(paramMap);

	}
	
	/**
	 * 删除账户流水
	 * @param paramMap
	 */
	public int deleteAccountDealData(Map<String, Object> paramMap) {
		
		return customerAccountMapper.deleteAccountDealData(paramMap);

	}
	
	/**
	 * 同步流水数据到账户
	 * @param paramMap
	 */
	public int syncDealDataToAccount(Map<String, Object> paramMap) {
		
		return customerAccountMapper.syncDealDataToAccount(paramMap);

	}
	
	/**
	 * 获取账户内的用户信息
	 * @param paramMap
	 */
	public List<String> getCustomerIdsInAccount(Map<String, Object> paramMap) {
		return customerAccountMapper.getCustomerIdsInAccount(paramMap);

	}

}
