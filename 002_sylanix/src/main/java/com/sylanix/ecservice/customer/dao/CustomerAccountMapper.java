/*
 * Declares the account queries and writes that AccountDataService calls with string or object
 * maps: account rows per customer, a single account lookup, account and deal inserts and updates,
 * paged deal lists, and bulk maintenance of deal data.
 */
package com.sylanix.ecservice.customer.dao;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface CustomerAccountMapper {

	List<Map<String,String>> getCustomerAccountList(String customerId);
	
	Map<String,String> getCustomerAccountInfo(Map<String,String> param);
	
	int createCustomerAccount(Map<String,String> param);
	
	int updateCustomerAccount(Map<String,String> param);
	
	int insertCustomerAccountDeal(Map<String,String> param);
	
	/**
	 * Paged by the caller, which calls PageHelper.startPage just before this query.
	 */
	List<Map<String,String>> getCustomerAccountDealList(Map<String,String> param);
	
	/**
	 * 备份账户流水
	 * @param paramMap
	 * @return
	 */
	int backupCustomerAccountDeal(Map<String,Object> paramMap);
	
	/**
	 * 删除账户流水
	 * @param paramMap
	 * @return
	 */
	int deleteAccountDealData(Map<String,Object> paramMap);
	
	/**
	 * 同步流水数据到账户
	 * @param paramMap
	 * @return
	 */
	int syncDealDataToAccount(Map<String,Object> paramMap);
	
	/**
	 * 获取账户内的用户信息
	 * @param paramMap
	 * @return
	 */
	List<String> getCustomerIdsInAccount(Map<String,Object> paramMap);
}
