/*
 * Declares customer lookups by id, number, email, phone, token or union id, each returning a
 * CustomerInfo, and map-based reads and writes of extended customer info and customer addresses.
 */
package com.sylanix.ecservice.customer.dao;

import com.sylanix.ecservice.common.entity.CustomerInfo;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface CustomerDataMapper {

	/**
	 * AccountDataService.createCustomerAccount uses this to name a new account after the
	 * customer's nickname and treats null as an unknown customer.
	 */
	CustomerInfo getCustomerById(String customerId);
	
	CustomerInfo getCustomerByNo(String customerNo);
	
	CustomerInfo getCustomerByEmail(String email);
	
	CustomerInfo getCustomerByPhone(String phone);
	
	CustomerInfo getCustomerByToken(String token);
	
	CustomerInfo getCustomerByUnionId(String unionId);
	
	int createCustomer(Map<String,String> param);
	
	int updateCustomer(Map<String,String> param);
	
	int insertCustomerExtInfo(Map<String,String> param);
	
	int updateCustomerExtInfo(Map<String,String> param);
	
	Map<String,String> getCustomerExtInfo(Map<String,String> param);
	
	int insertCustomerAddress(Map<String,String> param);
	
	int updateCustomerAddress(Map<String,String> param);
	
	int deleteCustomerAddress(String param);
	
	List<Map<String,String>> getCustomerAddressList(Map<String,String> param);
	
	Map<String,String> getCustomerAddressInfo(Map<String,String> param);
	
}
