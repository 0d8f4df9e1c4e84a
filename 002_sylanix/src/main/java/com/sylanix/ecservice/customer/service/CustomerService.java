/*
 * Handles customer accounts, sessions, saved session values and delivery addresses. process reads
 * a METHOD (or method) key from a request map and calls the matching handler; the handlers read
 * and write string-keyed maps. Session state lives in ECCustomerBean, keyed by the COOKIE_VALUE
 * token that getToken issues. login and setCustomerLogin fill that cache, and later calls such as
 * updateCustomer, setLocation and the address methods read the customer id back from it. Stored
 * data goes through CustomerDataMapper, plus a few direct SQL updates through RDPUtil.updateData,
 * and passwords are encrypted with one fixed key before they are stored or compared.
 */
package com.sylanix.ecservice.customer.service;

import com.sylanix.ecservice.common.base.ECCustomerBean;
import com.sylanix.ecservice.common.entity.CustomerInfo;
import com.sylanix.ecservice.common.entity.ECConstant;
import com.sylanix.ecservice.common.service.BaseBusinessService;
import com.sylanix.ecservice.customer.dao.CustomerDataMapper;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 客户信息业务处理类
 *
 */
@Service("customerService")
public class CustomerService extends BaseBusinessService {

	/**
	 * 密码加密的秘钥
	 */
	private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

	/********************************************************************
	 * 
	 *************************变量定义区域******************************* *
	 * 
	 ********************************************************************/
	/**
	 * 客户数据访问
	 */
	@Autowired
	private CustomerDataMapper customerDataMapper;

	/**
	 * 根据method参数分发客户相关的请求
	 */
	protected Map<String, Object> process(Map<String, Object> paramMap) {
		// Dispatches on the method name. The upper-case METHOD key wins, and lower-case method is
		// read only when METHOD is empty. A missing or unknown name matches no branch, so the
		// reply is the empty map created below. Some branches return the handler's own new map;
		// others, such as logout and setSessionValue, return the caller's paramMap with RESULT
		// added.
		String method = null;
		Map<String, Object> mapReturn = new HashMap<String, Object>();

		method = (String) paramMap.get("METHOD");
		if (StringUtil.isEmpty(method)) {
			method = (String) paramMap.get("method");
		}

		if ("getToken".equals(method)) {
			mapReturn = getToken(paramMap);
		} else if ("login".equals(method)) {
			mapReturn = login(paramMap);
		} else if ("logout".equals(method)) {
			mapReturn = logout(paramMap);
		} else if ("getCustomerId".equals(method)) {
			// The customer comes from the session cache for this token, not from the request. A
			// null id is sent back as an empty string, so CUSTOMER_ID is always in the reply
			// whenever the cache hands back an object.
			CustomerInfo customerInfo = ECCustomerBean.getCustomerCache((String) paramMap.get("COOKIE_VALUE"));
			String customerId = customerInfo.getCustomerId();
			if (customerId == null) {
				customerId = "";
			}
			mapReturn.put("CUSTOMER_ID", customerId);
		} else if ("getCustomerIdByNo".equals(method)) {
			String bizId = (String) paramMap.get("CUSTOMER_NO"); // ID,NO,EMAIL,PHONE
			String type = (String) paramMap.get("CUSTOMER_NO_TYPE");// ID,NO,EMAIL,PHONE
			// The type must be one that getCustomerInfo understands (ID, NO, EMAIL, PHONE, TOKEN
			// or UNIONID). Any other type finds nothing, and the reply stays empty. CUSTOMER_ID is
			// added only when a record is found and its id is non-empty.
			CustomerInfo customerInfo = getCustomerInfo(bizId, type);
			if (customerInfo != null) {
				String customerId = customerInfo.getCustomerId();
				if (StringUtil.isNotEmpty(customerId)) {
					mapReturn.put("CUSTOMER_ID", customerId);
				}
			}
		} else if ("createCustomer".equals(method)) {
			mapReturn = createCustomer(paramMap);
		} else if ("checkCaptcha".equals(method)) {
			mapReturn = checkCaptcha(paramMap);
		} else if ("checkLoginNo".equals(method)) {
			mapReturn = checkLoginNo(paramMap);
		} else if ("updateCustomer".equals(method)) {
			mapReturn = updateCustomer(paramMap);
		} else if ("setSessionValue".equals(method)) {
			mapReturn = setSessionValue(paramMap);
		} else if ("setSessionValues".equals(method)) {
			mapReturn = setSessionValues(paramMap);
		} else if ("removeSessionValues".equals(method)) {
			mapReturn = removeSessionValues(paramMap);
		} else if ("getSessionValue".equals(method)) {
			mapReturn = getSessionValue(paramMap);
		} else if ("getSessionValues".equals(method)) {
			mapReturn = getSessionValues(paramMap);
		} else if ("getCustomerExtInfo".equals(method)) {
			mapReturn = getCustomerExtInfo(paramMap);
		} else if ("updateCustomerExtInfo".equals(method)) {
			mapReturn = updateCustomerExtInfo(paramMap);
		}  else if ("insertCustomerAddress".equals(method)) {
			mapReturn = insertCustomerAddress(paramMap);
		}  else if ("updateCustomerAddress".equals(method)) {
			mapReturn = updateCustomerAddress(paramMap);
		}  else if ("deleteCustomerAddress".equals(method)) {
			mapReturn = deleteCustomerAddress(paramMap);
		}  else if ("getCustomerAddressList".equals(method)) {
			mapReturn = getCustomerAddressList(paramMap);
		} else if ("setDefaultAddress".equals(method)) {
			mapReturn = setDefaultAddress(paramMap);
		} else if ("userExit".equals(method)) {
			mapReturn = userExit(paramMap);
		} else if ("modifyPassword".equals(method)) {
			mapReturn = modifyPassword(paramMap);
		} else if ("updateCustomerExtInfo".equals(method)) {
			mapReturn = updateCustomerExtInfo(paramMap);
		} else if ("setLocation".equals(method)) {
			mapReturn = setLocation(paramMap);
		} else if ("getCustomerInfo".equals(method)) {
			String bizId = (String) paramMap.get("CUSTOMER_NO"); // ID,NO,EMAIL,PHONE
			String type = (String) paramMap.get("CUSTOMER_NO_TYPE");// ID,NO,EMAIL,PHONE
			// Because && binds tighter than ||, the condition below reads: no COOKIE_VALUE key at
			// all, or a found record whose id equals the session's id. Example: a request carrying
			// customer A's token that asks for customer B's number gets an empty map, because the
			// two ids differ.
			CustomerInfo customerInfo = getCustomerInfo(bizId, type);
			// A call with a session (the biz-service front door) gets only its own customer; the
			// program's own look-ups without a session (SNS sign-in) get the record.
			if (!paramMap.containsKey("COOKIE_VALUE") || customerInfo != null && customerInfo.getCustomerId() != null
					&& customerInfo.getCustomerId().equals(ECCustomerBean.getCustomerId((String) paramMap.get("COOKIE_VALUE")))) {
				mapReturn.put("CUSTOMER_INFO", customerInfo);
			}
		} else if ("updateCustomerWithOutSession".equals(method)) {
			mapReturn = updateCustomerWithOutSession(paramMap);
		} else if ("checkPassword".equals(method)) {
			String oldpassword = (String) paramMap.get("OLD_PASSWORD");
			String cookievalue = (String) paramMap.get("COOKIE_VALUE");
			// The record is looked up by the session's customer id, never by a request value, so
			// only the logged-in customer's password is checked. If the record is missing or the
			// password does not match, the reply has error set to "1"; on success the reply has no
			// error key at all.
			CustomerInfo customerInfo = getCustomerInfo(ECCustomerBean.getCustomerId(cookievalue), "ID");
			if (customerInfo == null || !validateCustomer(customerInfo, oldpassword)) {
				mapReturn.put("error", "1");
			}
		} else if ("refreshCustomer".equals(method)) {
			String cookievalue = (String) paramMap.get("COOKIE_VALUE");
			String customerId = (String) paramMap.get("CUSTOMER_ID");
			// A CUSTOMER_ID that is empty or differs from the session's id is replaced by the
			// session's id, so a refresh can only reload the caller's own customer. Because login
			// then looks the record up by that same id, its BUSINESS_NO check sees matching ids
			// and does not ask for a password.
			if (StringUtil.isEmpty(customerId) || !customerId.equals(ECCustomerBean.getCustomerId(cookievalue))) {
				customerId = ECCustomerBean.getCustomerId(cookievalue);
			}
			// This overwrites the caller's CUSTOMER_NO and CUSTOMER_NO_TYPE, which are the two
			// keys login reads to find the record.
			paramMap.put("CUSTOMER_NO", customerId);
			paramMap.put("CUSTOMER_NO_TYPE", "ID");
			mapReturn = login(paramMap);
		}
		return mapReturn;
	}

	/********************************************************************
	 * 
	 ***********************************************公共方法区域
	 * ******************************************************************
	 * ***
     */

	/**
	 * 获取链接令牌
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {CLIENT_TYPE}
	 * @return
	 */
	public Map<String, Object> getToken(Map<String, Object> paramMap) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// The token is the key for every session value. When none is sent, a fresh one is made
		// with StringUtil.getUuid32 and returned as __RDPEC_TOKEN; the client must send it back as
		// COOKIE_VALUE on later calls.
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		if (StringUtil.isEmpty(cookieValue)) {
			cookieValue = StringUtil.getUuid32();
		}
		String clientType = (String) paramMap.get("CLIENT_TYPE");
		if (StringUtil.isEmpty(clientType)) {
			// Without a CLIENT_TYPE the session is recorded as WEB, the ECConstant default.
			clientType = ECConstant.ClientType.WEB.value;
		}
		ECCustomerBean.setClientType(cookieValue, clientType);
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		// LOGIN_STATUS is "1" only when the cached customer has a non-empty id. Guests and unknown
		// tokens get "0".
		String loginStatus = "0";
		if (customerInfo != null && StringUtil.isNotEmpty(customerInfo.getCustomerId())) {
			loginStatus = "1"; // 已登陆
		}
		mapReturn.put("LOGIN_STATUS", loginStatus);
		mapReturn.put("__RDPEC_TOKEN", cookieValue);
		return mapReturn;
	}

	/**
	 * 登出
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE}
	 * @return
	 */
	public Map<String, Object> logout(Map<String, Object> paramMap) {
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		// The caller's own map is returned with RESULT added, after ECCustomerBean.clearCache is
		// asked to drop this token's cached data.
		paramMap.put("RESULT", "1");
		ECCustomerBean.clearCache(cookieValue);
		return paramMap;
	}

	/**
	 * 创建客户
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {CUSTOMER_NO} {CUSTOMER_NO_TYPE}
	 *            {CUSTOMER_PASSWORD} {CUSTOMER_NICKNAME} {CUSTOMER_NAME}
	 *            {CUSTOMER_PHONE} CUSTOMER_EMAIL
	 * @return
	 */
	public Map<String, Object> createCustomer(Map<String, Object> paramMap) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		// The new id is used as CUSTOMER_ID and also as ADD_USER and UPDATE_USER, because the
		// customer creates its own record.
		String uuid = StringUtil.getUuid32();
		String customerNo = (String) paramMap.get("CUSTOMER_NO");
		// When no type is given, checkloginNoType guesses one from the shape of the number: NO by
		// default, PHONE or EMAIL when a pattern matches.
		String customerNoType = checkloginNoType(paramMap);

		if (StringUtil.isEmpty(customerNoType)) {
			customerNoType = "NO";
		}
		if ("NO".equals(customerNoType)) {
			paramMap.put("CUSTOMER_NO", customerNo);
		} else if ("EMAIL".equals(customerNoType)) {
			paramMap.put("CUSTOMER_EMAIL", customerNo);
			paramMap.put("CUSTOMER_NO", customerNo); // 默认customerNo同email，同时也可用于登陆
		} else if ("PHONE".equals(customerNoType)) {
			paramMap.put("CUSTOMER_PHONE", customerNo);
			paramMap.put("CUSTOMER_NO", customerNo); // 默认customerNo同phone，同时也可用于登陆
		} else if ("TOKEN".equals(customerNoType)) {
			paramMap.put("CUSTOMER_TOKEN", customerNo);
		}

		// The duplicate check uses the same number and type as the new record, so an existing
		// account under that type is refused.
		CustomerInfo existCustomerInfo = getCustomerInfo(customerNo, customerNoType);
		if (existCustomerInfo != null && StringUtil.isNotEmpty(existCustomerInfo.getCustomerId())) {
			RDPUtil.exception("customer is exist!");
		}

		// One timestamp is shared by last-login, add and update times, so the new record's times
		// all agree.
		String time = StringUtil.getNowTime();
		paramMap.put("CUSTOMER_ID", uuid);
		paramMap.put("CUSTOMER_LASTLOGIN_TIME", time);

		// CUSTOMER_TYPE and CUSTOMER_STATUS get fixed codes only when the caller left them empty;
		// values from the caller are kept.
		if (StringUtil.isEmpty((String) paramMap.get("CUSTOMER_TYPE"))) {
			paramMap.put("CUSTOMER_TYPE", "ECC201");
		}
		if (StringUtil.isEmpty((String) paramMap.get("CUSTOMER_STATUS"))) {
			paramMap.put("CUSTOMER_STATUS", "ECC101");
		}
		paramMap.put("IS_DELETE", "0");
		paramMap.put("ADD_TIME", time);
		paramMap.put("ADD_USER", uuid);
		paramMap.put("UPDATE_TIME", time);
		paramMap.put("UPDATE_USER", uuid);
		// The nickname passes through StringUtil.filterEmoji before it is stored.
		paramMap.put("CUSTOMER_NICKNAME", StringUtil.filterEmoji((String) paramMap.get("CUSTOMER_NICKNAME")));
		String password = (String) paramMap.get("CUSTOMER_PASSWORD");

		try {
			// The password is stored encrypted with ENCRYPT_KEY, and validateCustomer encrypts
			// login attempts with the same key, so the two values can be compared directly.
			password = StringUtil.encrypt(password, ENCRYPT_KEY);
		} catch (Exception e) {

		}
		paramMap.put("CUSTOMER_PASSWORD", password);
		Map<String, String> updateMap = new HashMap<String, String>();
		// mergeMap copies the request into the String-valued map the mapper takes. The same map
		// feeds both the customer insert and the extension-info insert, so both rows share
		// CUSTOMER_ID and the audit columns.
		MapUtil.mergeMap(updateMap, paramMap);
		try {
			customerDataMapper.createCustomer(updateMap);
			customerDataMapper.insertCustomerExtInfo(updateMap);
		} catch (Exception e) {
			e.printStackTrace();
			// Any mapper failure is printed and passed to RDPUtil.exception together with the
			// cause text.
			RDPUtil.exception("customer create error " + e.toString());
		}
		// The reply carries the new id and RESULT, then every request key, including generated
		// columns and the encrypted password.
		mapReturn.put("CUSTOMER_ID", uuid);
		mapReturn.put("RESULT", "1");
		mapReturn.putAll(paramMap);
		return mapReturn;
	}

	/**
	 * 验登陆账号是否存在
	 * 
	 * @param paramMap 
	 * {COOKIE_VALUE}
	 * {CUSTOMER_NO}
	 * */
	public Map<String, Object> checkLoginNo(Map<String, Object> paramMap) {
		// The same string is tried as NO, then EMAIL, then PHONE, stopping at the first record
		// found. RESULT is set before the check, and a match is reported through
		// RDPUtil.messageBox.
		String loginNo = (String) paramMap.get("CUSTOMER_NO");
		CustomerInfo customerInfo = getCustomerInfo(loginNo, "NO");
		if (customerInfo == null) {
			customerInfo = getCustomerInfo(loginNo, "EMAIL");
		}
		if (customerInfo == null) {
			customerInfo = getCustomerInfo(loginNo, "PHONE");
		}
		
		paramMap.put("RESULT", "1");
		if (customerInfo != null) {
			RDPUtil.messageBox("Customer have Exist");
		}
		return paramMap;
	}

	/**
	 * 验证Captcha
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {CAPTCHA}
	 * @return
	 */
	public Map<String, Object> checkCaptcha(Map<String, Object> paramMap) {
		// RESULT gets whatever checkCaptchaUtil returns, written into the caller's map.
		paramMap.put("RESULT", checkCaptchaUtil(paramMap));

		return paramMap;
	}

	/**
	 * 验证Captcha
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {CAPTCHA}
	 * @return
	 */
	private String checkCaptchaUtil(Map<String, Object> paramMap) {
		// An empty captcha is reported through messageBox before any comparison is made.
		String captcha = (String) paramMap.get("CAPTCHA");
		if (StringUtil.isEmpty(captcha)) {
			RDPUtil.messageBox("Captcha is null");
		}
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		// The expected answer is cached under the token plus the _RANDONCODEKEY suffix. The input
		// is lower-cased before comparing, so the cached value must already be lower case.
		// Example: input "AbC4" matches a cached "abc4".
		String cookieId = cookieValue + "_RANDONCODEKEY";
		String captchaVal = (String) getCache(cookieId);
		if (captchaVal == null || !captchaVal.equals(captcha.toLowerCase())) {
			RDPUtil.messageBox("Captcha is error");
		}
		return "1";
	}

	/**
	 * Returns the caller's CUSTOMER_NO_TYPE when it is set. Otherwise it returns NO, or PHONE or
	 * EMAIL if the number matches that pattern, with phone checked first. Both createCustomer and
	 * login rely on this guess.
	 */
	public String checkloginNoType(Map<String, Object> paramMap) {
		String customerNo = (String) paramMap.get("CUSTOMER_NO");
		String customerNoType = (String) paramMap.get("CUSTOMER_NO_TYPE");// null,NO,EMAIL,PHONE
		if (StringUtil.isEmpty(customerNoType)) {
			customerNoType = "NO";
			if (checkPhone(customerNo)) {
				customerNoType = "PHONE";
			} else if (checkEmail(customerNo)) {
				customerNoType = "EMAIL";
			}
		}
		return customerNoType;
	}

	/**
	 * 登陆
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {CUSTOMER_NO} {CUSTOMER_NO_TYPE} {PASSWORD}
	 * @return
	 */
	public Map<String, Object> login(Map<String, Object> paramMap) {
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		String customerNo = (String) paramMap.get("CUSTOMER_NO");

		// The type is guessed from the number in the same way as in createCustomer, so a number
		// registered as an email or phone finds its record without naming a type.
		String customerNoType = checkloginNoType(paramMap);
		CustomerInfo customerInfo = getCustomerInfo(customerNo, customerNoType);

		if (customerInfo == null) {
			RDPUtil.messageBox("Customer is not exist");
		}
		// Status ECC102 or ECC103 is rejected as a locked account before any password is checked.
		if ("ECC102".equals(customerInfo.getCustomerStatus())
				|| "ECC103".equals(customerInfo.getCustomerStatus())) {
			RDPUtil.messageBox("Customer account is locked");
		}

		// The type check runs only when the request names a CUSTOMER_TYPE; otherwise any customer
		// type may log in.
		if (StringUtil.isNotEmpty((String) paramMap.get("CUSTOMER_TYPE"))
				&& !customerInfo.getCustomerType().equals(paramMap.get("CUSTOMER_TYPE"))) {
			RDPUtil.messageBox("Customer type error");
		}
		// The program's own sign-ins by ID, TOKEN or UNIONID need no password; a biz-service request
		// (BUSINESS_NO) skips it only for its session's own customer (refreshCustomer).
		if (!"ID".equals(customerNoType) && !"TOKEN".equals(customerNoType) && !"UNIONID".equals(customerNoType)
				|| paramMap.containsKey("BUSINESS_NO") && !customerInfo.getCustomerId().equals(ECCustomerBean.getCustomerId((String) paramMap.get("COOKIE_VALUE")))) {
			// Worked cases: type EMAIL or NO always checks PASSWORD. Type ID without BUSINESS_NO
			// skips the check. Type ID with BUSINESS_NO for a customer other than the session's
			// own does check it.
			if (!validateCustomer(customerInfo, (String) paramMap.get("PASSWORD"))) {
				RDPUtil.messageBox("incorrect password");
			}
			String cookieValue = (String) paramMap.get("COOKIE_VALUE");
			// __alk is issued only on the password path. It is built from the token by
			// StringUtil.createValidKey.
			mapReturn.put("__alk", StringUtil.createValidKey(cookieValue));
		}

		ECCustomerBean.getCustomerCache((String) paramMap.get("COOKIE_VALUE"));
		setCustomerLogin(paramMap, customerInfo);
		ECCustomerBean.getCustomerCache((String) paramMap.get("COOKIE_VALUE"));

		// setCustomerLogin may have copied a saved LOGIN_RETURN_URL from the session into
		// paramMap, so this also forwards a URL the request itself did not send.
		if (StringUtil.isNotEmpty((String) paramMap.get("LOGIN_RETURN_URL"))) {
			mapReturn.put("LOGIN_RETURN_URL", paramMap.get("LOGIN_RETURN_URL"));
		}
		// On success the reply holds the id, nickname and RESULT.
		mapReturn.put("CUSTOMER_ID", customerInfo.getCustomerId());
		mapReturn.put("CUSTOMER_NICKNAME", customerInfo.getCustomerNickName());
		mapReturn.put("RESULT", "1");
		return mapReturn;
	}

	/**
	 * Maps a lookup type to exactly one mapper query. Any other type, null included, returns null
	 * without touching the database. Callers treat null as "no such customer".
	 */
	public CustomerInfo getCustomerInfo(String bizId, String loginNoType) {
		CustomerInfo customerInfo = null;
		if ("ID".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerById(bizId);
		} else if ("NO".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerByNo(bizId);
		} else if ("EMAIL".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerByEmail(bizId);
		} else if ("PHONE".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerByPhone(bizId);
		} else if ("TOKEN".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerByToken(bizId);
		} else if ("UNIONID".equals(loginNoType)) {
			customerInfo = customerDataMapper.getCustomerByUnionId(bizId);
		}
		return customerInfo;
	}

	public void setCustomerLogin(Map<String, Object> paramMap, CustomerInfo customerInfo) {
		// The caller must pass a non-null customerInfo. Extension info, plus the default address
		// when one is set, is loaded through getCustomerExtInfo and merged into the object before
		// it is stored under the token. That stored object is what getToken and the session-based
		// handlers read later.
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		String customerId = customerInfo.getCustomerId();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("CUSTOMER_ID", customerId);
		Map<String, Object> mapExtInfo = getCustomerExtInfo(mapParam);
		// 更新客户信息缓存
		MapUtil.mergeMap(customerInfo.getExtInfo(), mapExtInfo);
		ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);
		// 更新客户账户余额
		paramMap.put("CUSTOMER_ID", customerId);
		// The cached account balance is refreshed for this customer right after the session entry
		// is written.
		ECCustomerBean.updateAccountAmount(customerId);
		// 向前台返回
		paramMap.put("RESULT", "1");
		// 修改客户.最后一次登陆时间和当前时间
		Map<String, String> mapUpdate = new HashMap<String, String>();
		// The last-login and update times are written to the customer row, with the customer
		// recorded as its own updater.
		String time = StringUtil.getNowTime();
		mapUpdate.put("CUSTOMER_ID", customerInfo.getCustomerId());
		mapUpdate.put("UPDATE_TIME", time);
		mapUpdate.put("UPDATE_USER", customerInfo.getCustomerId());
		mapUpdate.put("CUSTOMER_LASTLOGIN_TIME", time);
		customerDataMapper.updateCustomer(mapUpdate);

		// 跳转返回页逻辑
		String loginReturnURL = (String) paramMap.get("LOGIN_RETURN_URL");
		// A return URL sent with the request wins. Otherwise one saved in the session is used once
		// and then cleared by saving an empty string, so a later login does not reuse it. Any
		// exception while reading the session is ignored and leaves the URL empty.
		if (StringUtil.isEmpty(loginReturnURL)) {
			try {
				loginReturnURL = (String) ECCustomerBean.getSessionCache(cookieValue, "LOGIN_RETURN_URL");
			} catch (Exception e) {

			}
			if (StringUtil.isNotEmpty(loginReturnURL)) {
				paramMap.put("LOGIN_RETURN_URL", loginReturnURL);
				ECCustomerBean.saveSessionCache(cookieValue, "LOGIN_RETURN_URL", "");
			}
		}
	}

	/**
	 * 更新客户
	 * 
	 * @param param
	 *            {COOKIE_VALUE} {CUSTOMER_PASSWORD} {CUSTOMER_NICKNAME}
	 *            {CUSTOMER_AVATAR} 其它客户表信息
	 */
	public Map<String, Object> updateCustomer(Map<String, Object> param) {
		String cookieValue = (String) param.get("COOKIE_VALUE");
		// Only the session's customer can be changed here. CUSTOMER_ID from the request is
		// overwritten by the cached id before the update map is built.
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		param.put("CUSTOMER_ID", customerInfo.getCustomerId());
		String time = StringUtil.getNowTime();
		param.put("UPDATE_TIME", time);
		param.put("UPDATE_USER", customerInfo.getCustomerId());
		Map<String, String> mapUpdate = new HashMap<String, String>();
		// Every request key is copied into mapUpdate. A non-empty password is then put back in
		// encrypted form, replacing the plain value that the copy brought in.
		MapUtil.mergeMap(mapUpdate, param);

		String password = (String) param.get("CUSTOMER_PASSWORD");

		if (StringUtil.isNotEmpty(password)) {// 如果修改了密码需要加密
			try {
				password = StringUtil.encrypt(password, ENCRYPT_KEY);
			} catch (Exception e) {

			}
			mapUpdate.put("CUSTOMER_PASSWORD", password);
		}
		customerDataMapper.updateCustomer(mapUpdate);
		// After the update the record is reloaded from the database, so the cache holds stored
		// values. Extension info is merged in, the session entry is replaced, and the balance is
		// refreshed.
		customerInfo = customerDataMapper.getCustomerById(customerInfo.getCustomerId());
		Map<String, Object> mapExtInfo = getCustomerExtInfo(param);
		MapUtil.mergeMap(customerInfo.getExtInfo(), mapExtInfo);
		ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);
		ECCustomerBean.updateAccountAmount(customerInfo.getCustomerId());
		param.put("RESULT", "1");
		return param;
	}

	/**
	 * 验证客户
	 * 
	 * @param customerInfo
	 *            用户信息
	 * @param password
	 *            密码
	 * 
	 */
	private boolean validateCustomer(CustomerInfo customerInfo, String password) {
		// Encrypts the candidate with the same key used when storing and compares it to the stored
		// value. A null stored password never matches, since equals(null) is false.
		boolean bReturn = false;
		if (StringUtil.isEmpty(password)) {
			RDPUtil.messageBox("Password is null");
		}
		String encryptPassword = password;
		try {
			encryptPassword = StringUtil.encrypt(password, ENCRYPT_KEY);
		} catch (Exception e) {

		}
		if (encryptPassword.equals(customerInfo.getCustomerPassword())) {
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * 验证phone
	 * 
	 * @param phone
	 * @return
	 */
	private boolean checkPhone(String phone) {

		// matches() must cover the whole input. Example: "13812345678" (13 followed by nine
		// digits) counts as a phone number, so checkloginNoType returns PHONE for it.
		Pattern pattern = Pattern.compile("^13\\d{9}||15\\d{9}||18\\d{9}$");
		Matcher matcher = pattern.matcher(phone);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * 验证Email
	 * 
	 * @param email
	 * @return
	 */
	private boolean checkEmail(String email) {
		Pattern pattern = Pattern.compile("^\\w+([-.]\\w+)*@\\w+([-]\\w+)*\\.(\\w+([-]\\w+)*\\.)*[a-z]{2,3}$");
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * 设置会话缓存
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {key} k {value}
	 * @return
	 */
	public Map<String, Object> setSessionValue(Map<String, Object> paramMap) {
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		String key = (String) paramMap.get("key");
		String value = (String) paramMap.get("value");

		// An empty key or value returns the request unchanged and without RESULT, so the caller
		// can tell that nothing was stored.
		if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) {
			return paramMap;
		}
		ECCustomerBean.saveSessionCache(cookieValue, key, value);
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");
		paramMap.putAll(mapReturn);
		return paramMap;
	}

	/**
	 * 设置会话缓存(列表)
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {key} k {value}
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> setSessionValues(Map<String, Object> paramMap) {
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		String key = (String) paramMap.get("key");
		String value = (String) paramMap.get("value");

		if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) {
			return paramMap;
		}
		// The value string is split by StringUtil.split into the items to save under the key.
		List<String> lisValue = StringUtil.split(value);
		List<String> lisCache = null;
		Object obj = ECCustomerBean.getSessionCache(cookieValue, key);
		// An existing cached list is edited in place. Each new item is removed and then put back
		// at the front, walking backwards so the items keep their given order. Example: cache
		// [c,a] and value "a,b" give [a,b,c].
		if (obj != null && obj instanceof List) {
			lisCache = (List<String>) obj;
			// 新值移到列表最前面
			for (int i = lisValue.size() - 1; i >= 0; i--) {
				String strValue = lisValue.get(i);
				if (StringUtil.isNotEmpty(strValue)) {
					lisCache.remove(strValue);
					lisCache.add(0, strValue);
				}
			}
			// The list is capped at 50 entries by dropping from the end, which holds the oldest
			// items.
			while (lisCache.size() > 50) {
				lisCache.remove(lisCache.size() - 1);
			}
		} else {
			// With no list cached yet, the split items are stored as given, without the 50-entry
			// cap or duplicate removal.
			lisCache = lisValue;
		}
		ECCustomerBean.saveSessionCache(cookieValue, key, lisCache);

		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");
		paramMap.putAll(mapReturn);
		return paramMap;
	}

	/**
	 * 移除会话缓存
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {key} value:移除key下面的缓存值;若value为空则移除key
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	public Map<String, Object> removeSessionValues(Map<String, Object> paramMap) {
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		String key = (String) paramMap.get("key");
		String value = (String) paramMap.get("value");

		if (StringUtil.isEmpty(key)) {
			return paramMap;
		}
		// An empty value deletes the whole key by rewriting the session map. It returns without
		// RESULT, unlike the list path below.
		if (StringUtil.isEmpty(value)) {// 移除key
			Map<String, Object> mapCache = ECCustomerBean.getSessionCache(cookieValue);
			if (mapCache != null) {
				mapCache.remove(key);
				ECCustomerBean.saveSessionCache(cookieValue, mapCache);
			}
			return paramMap;
		}
		Object obj = ECCustomerBean.getSessionCache(cookieValue, key);
		if (obj != null && obj instanceof List) {
			// Only the named items are removed from a cached list. List.remove drops just the
			// first match of each item. An entry that is not a list is deleted whole in the else
			// branch.
			List<String> lisValue = StringUtil.split(value);
			List<String> lisCache = (List<String>) obj;
			for (int i = lisValue.size() - 1; i >= 0; i--) {
				String strValue = lisValue.get(i);
				if (StringUtil.isNotEmpty(strValue)) {
					lisCache.remove(strValue);
				}
			}
			ECCustomerBean.saveSessionCache(cookieValue, key, lisCache);
		} else {// 移除key
			Map<String, Object> mapCache = ECCustomerBean.getSessionCache(cookieValue);
			if (mapCache != null) {
				mapCache.remove(key);
				ECCustomerBean.saveSessionCache(cookieValue, mapCache);
			}
		}
		Map<String, Object> mapReturn = new HashMap<String, Object>();
		mapReturn.put("RESULT", "1");
		paramMap.putAll(mapReturn);
		return paramMap;
	}

	/**
	 * 获取会话缓存
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {key}
	 * @return
	 */
    public Map<String, Object> getSessionValue(Map<String, Object> paramMap) {
        String cookieValue = (String) paramMap.get("COOKIE_VALUE");
        String key = (String) paramMap.get("key");
        // An empty key returns the request unchanged. Otherwise the stored value comes back under
        // the key's own name, next to RESULT.
        if (StringUtil.isEmpty(key)) {
            return paramMap;
        }
        Object obj = ECCustomerBean.getSessionCache(cookieValue, key);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        mapReturn.put(key, obj);
        return mapReturn;
    }

    /**
     * 获取会话缓存
     * 
     * @param paramMap
     *            {COOKIE_VALUE} {key}
     * @return
     */
    public Map<String, Object> getSessionValues(Map<String, Object> paramMap) {
        // Same lookup as getSessionValue; a stored list comes back as a single value.
        return getSessionValue(paramMap);
    }

    /********************************************************************
     * 
     ***********************************************客户的扩展属性功能
     * ******************************************************************
     * ***
     */

    /**
     * 获取用户的扩展属性
     * 
     * @param paramMap
     *            {CUSTOMER_ID}
     * @return
     */
    public Map<String, Object> getCustomerExtInfo(Map<String, Object> paramMap) {
        Map<String, String> mapQuery = new HashMap<String, String>();
        // All request keys become query parameters. The mapper's map is copied first. When it
        // names an ADDRESS_ID, that address's columns are added afterwards and win on keys both
        // maps share.
        MapUtil.mergeMap(mapQuery, paramMap);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        Map<String, String> mapExtInfo = customerDataMapper.getCustomerExtInfo(mapQuery);
        mapReturn.putAll(mapExtInfo);
        String addressId = mapExtInfo.get("ADDRESS_ID");
        if (StringUtil.isNotEmpty(addressId)) {
            Map<String, String> mapAddress = customerDataMapper.getCustomerAddressInfo(mapExtInfo);
            if (mapAddress != null) {
                mapReturn.putAll(mapAddress);
            }
        }
        return mapReturn;
    }

    /**
     * 保存用户收货地址
     * 
     * @param paramMap
     *            {COOKIE_VALUE} {ADDRESS_ID} {DELIVERY_TYPE} 送货方式
     *            {CUSTOMER_NAME} {LOCATION_CODE} 地址区域码 {LOCATION_NAME}
     *            地址详细信息 {PROVINCE_CODE} {PROVINCE_NAME} {CITY_CODE} {CITY_NAME}
     *            {COUNTY_CODE} {COUNTY_NAME} {SERVICE_AREA_ID} {SERVICE_AREA_CODE}
     *            {SERVICE_AREA_NAME}
     * @return
     */
    public Map<String, Object> insertCustomerAddress(Map<String, Object> paramMap) {
        // checkLoginToException runs first, before any value is read or generated.
        checkLoginToException(paramMap);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        String cookieValue = (String) paramMap.get("COOKIE_VALUE");
        String nowTime = StringUtil.getNowTime();
        String customerId = ECCustomerBean.getCustomerId(cookieValue);
        String addressId = StringUtil.getUuid32();
        String deliveryType = (String) paramMap.get("DELIVERY_TYPE");
        if (StringUtil.isEmpty(deliveryType)) {
            // The delivery type defaults to ECR302 when none is given, the same default used by
            // getCustomerAddressList and setDefaultAddress.
            deliveryType = "ECR302";
            paramMap.put("DELIVERY_TYPE", deliveryType);
        }
        // 送货信息
        paramMap.put("IS_DEFAULT", "D00001");
        // New rows start with IS_DEFAULT D00001; only setDefaultAddress marks an address D00002,
        // the default flag. The id is new, and the owner comes from the session, not from the
        // request.
        paramMap.put("ADDRESS_ID", addressId);
        paramMap.put("CUSTOMER_ID", customerId);
        // 数据库默认
        paramMap.put("IS_DELETE", '0');
        paramMap.put("ADD_TIME", nowTime);
        paramMap.put("ADD_USER", customerId);
        paramMap.put("UPDATE_TIME", nowTime);
        paramMap.put("UPDATE_USER", customerId);

        mapReturn.put("ADDRESS_ID", addressId);
        Map<String, String> mapUpdate = new HashMap<String, String>();
        MapUtil.mergeMap(mapUpdate, paramMap);
        // Request keys go into the insert along with the generated columns; only the new
        // ADDRESS_ID is returned with RESULT.
        customerDataMapper.insertCustomerAddress(mapUpdate);
        return mapReturn;
    }

    public Map<String, Object> updateCustomerAddress(Map<String, Object> paramMap) {
        checkLoginToException(paramMap);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        // An empty ADDRESS_ID is reported through messageBox before the update.
        String addressId = (String) paramMap.get("ADDRESS_ID");
        if (StringUtil.isEmpty(addressId)) {
            RDPUtil.messageBox("address id is not exist");
        }
        String cookieValue = (String) paramMap.get("COOKIE_VALUE");

        String nowTime = StringUtil.getNowTime();
        String customerId = ECCustomerBean.getCustomerId(cookieValue);

        // 送货信息
        paramMap.put("CUSTOMER_ID", customerId);
        paramMap.put("UPDATE_TIME", nowTime);
        paramMap.put("UPDATE_USER", customerId);
        Map<String, String> mapUpdate = new HashMap<String, String>();
        MapUtil.mergeMap(mapUpdate, paramMap);
        customerDataMapper.updateCustomerAddress(mapUpdate);

        // The saved row is read back. When it is the default address (D00002), its columns are
        // written to the customer's extension info, and the cached CustomerInfo is refreshed so
        // the session sees the changed default.
        Map<String, String> theAddress = customerDataMapper.getCustomerAddressInfo(mapUpdate);

        if ("D00002".equals(theAddress.get("IS_DEFAULT"))) {
            CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
            customerDataMapper.updateCustomerExtInfo(theAddress);
            Map mapExtInfo = getCustomerExtInfo(paramMap);
            customerInfo.getExtInfo().putAll(mapExtInfo);
            ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);
        }
        return mapReturn;
    }

    public Map<String, Object> deleteCustomerAddress(Map<String, Object> paramMap) {
        checkLoginToException(paramMap);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        String addressId = (String) paramMap.get("ADDRESS_ID");
        if (StringUtil.isEmpty(addressId)) {
            RDPUtil.messageBox("address id is not exist");
        }

        Map<String, String> mapQuery = new HashMap<String, String>();
        mapQuery.put("ADDRESS_ID", addressId);
        // Before deleting, an address found under another customer's id is reported through
        // messageBox. An id that finds no row skips this ownership check.
        Map<String, String> mapAddress = customerDataMapper.getCustomerAddressInfo(mapQuery);
        if (mapAddress != null && !ECCustomerBean.getCustomerId((String) paramMap.get("COOKIE_VALUE")).equals(mapAddress.get("CUSTOMER_ID"))) {
            RDPUtil.messageBox("address id is not exist");
        }

        customerDataMapper.deleteCustomerAddress(addressId);
        // When the deleted row was the default, setDefaultAddress runs for the same delivery type
        // with no ADDRESS_ID, so it picks a replacement from the remaining addresses.
        if (mapAddress != null && "D00002".equals(mapAddress.get("IS_DEFAULT"))) {
            Map<String, Object> mapDefault = new HashMap<String, Object>();
            mapDefault.put("COOKIE_VALUE", paramMap.get("COOKIE_VALUE"));
            mapDefault.put("DELIVERY_TYPE", mapAddress.get("DELIVERY_TYPE"));
            setDefaultAddress(mapDefault);
        }
        return mapReturn;
    }

    /**
     * 获取用户收货地址列表
     * 
     * @param paramMap
     *            {COOKIE_VALUE} {DELIVERY_TYPE} 送货方式 ECR301 ECR302
     * @return
     */
    public Map<String, Object> getCustomerAddressList(Map<String, Object> paramMap) {
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        String cookieValue = (String) paramMap.get("COOKIE_VALUE");

        // 送货信息
        String deliveryType = (String) paramMap.get("DELIVERY_TYPE");
        if (StringUtil.isEmpty(deliveryType)) {
            deliveryType = "ECR302";
            paramMap.put("DELIVERY_TYPE", deliveryType);
        }

        Map<String, String> mapQuery = new HashMap<String, String>();
        MapUtil.mergeMap(mapQuery, paramMap);
        // CUSTOMER_ID is always set from the session after the request is copied, so the list is
        // the caller's own; the other request keys, such as DELIVERY_TYPE, are passed to the
        // mapper too.
        mapQuery.put("CUSTOMER_ID", ECCustomerBean.getCustomerId(cookieValue));
        mapReturn.put("list", customerDataMapper.getCustomerAddressList(mapQuery));
        return mapReturn;
    }

    public Map<String, Object> setDefaultAddress(Map<String, Object> paramMap) {
        checkLoginToException(paramMap);
        String cookieValue = (String) paramMap.get("COOKIE_VALUE");

        String customerId = ECCustomerBean.getCustomerId(cookieValue);
        Map<String, Object> mapReturn = new HashMap<String, Object>();
        mapReturn.put("RESULT", "1");
        Map<String, String> mapAddress = null;
        // With an ADDRESS_ID, the row must exist, have an id and belong to the session's customer;
        // otherwise RDPUtil.exception is called.
        String addressId = (String) paramMap.get("ADDRESS_ID");
        if (StringUtil.isNotEmpty(addressId)) {
            Map<String, String> mapQuery = new HashMap<String, String>();
            mapQuery.put("ADDRESS_ID", addressId);
            mapAddress = customerDataMapper.getCustomerAddressInfo(mapQuery);
            if (mapAddress == null || StringUtil.isEmpty(mapAddress.get("ADDRESS_ID")) || !customerId.equals(mapAddress.get("CUSTOMER_ID"))) {
                RDPUtil.exception("address id is not exist!");
            }
        }
        else {
            // Without an ADDRESS_ID, a default is chosen from the list for this delivery type. For
            // ECR301, every address of the customer is first reset to D00001.
            String deliveryType = (String) paramMap.get("DELIVERY_TYPE");
            if (StringUtil.isEmpty(deliveryType)) {
                deliveryType = "ECR302";
                paramMap.put("DELIVERY_TYPE", deliveryType);
            }
            else if ("ECR301".equals(deliveryType)) {
                RDPUtil.updateData("UPDATE E_CUSTOMER_ADDRESS SET IS_DEFAULT='D00001' WHERE CUSTOMER_ID='" + customerId + "'");
            }
            List<Map<String, String>> lisAddress = (List<Map<String, String>>) getCustomerAddressList(paramMap).get("list");

            // The first address is kept as a fallback, and an existing default replaces it and
            // stops the loop. Example: [A(D00001), B(D00002)] picks B; [A(D00001), C(D00001)]
            // picks A.
            for (Map<String, String> theAddress : lisAddress) {
                if (mapAddress == null) {
                    mapAddress = theAddress; // 默认取第一个
                }
                if ("D00002".equals(theAddress.get("IS_DEFAULT"))) {
                    mapAddress = theAddress;
                    break;// 取默认
                }
            }
            // With no addresses at all, a placeholder with an empty ADDRESS_ID is used, so the
            // extension info is still updated below.
            if (mapAddress == null) {
                mapAddress = new HashMap<String, String>();
                mapAddress.put("ADDRESS_ID", "");
                mapAddress.put("CUSTOMER_ID", customerId);
                mapAddress.put("DELIVERY_TYPE", deliveryType);
            }
        }
        // Nothing is written when the chosen address is already the default. Otherwise the
        // defaults for this customer and delivery type are cleared first and the chosen one is
        // marked second, which leaves one default per delivery type.
        if (mapAddress != null && !"D00002".equals(mapAddress.get("IS_DEFAULT"))) {
            String deliveryType = mapAddress.get("DELIVERY_TYPE");
            addressId = mapAddress.get("ADDRESS_ID");
            if (StringUtil.isNotEmpty(addressId)) {
                // 同一送货方式下只保留一个默认地址
                RDPUtil.updateData("UPDATE E_CUSTOMER_ADDRESS SET IS_DEFAULT='D00001' WHERE DELIVERY_TYPE='" + escapeSql(deliveryType) + "' AND CUSTOMER_ID='" + customerId + "'");
                RDPUtil.updateData("UPDATE E_CUSTOMER_ADDRESS SET IS_DEFAULT='D00002' WHERE ADDRESS_ID ='" + escapeSql(addressId) + "'");
            }
            // 配送的信息保存到客户信息上
            Map<String, Object> upadateCustomerExt = new HashMap<String, Object>();
            // The choice is copied into the customer's extension info through
            // updateCustomerExtInfo. For the placeholder the ADDRESS_ID passed on is empty.
            upadateCustomerExt.put("COOKIE_VALUE", cookieValue);
            upadateCustomerExt.put("CUSTOMER_ID", customerId);
            upadateCustomerExt.put("ADDRESS_ID", addressId);
            upadateCustomerExt.put("DELIVERY_TYPE", deliveryType);
            updateCustomerExtInfo(upadateCustomerExt);
        }
        return mapReturn;
    }

	public Map<String, Object> userExit(Map<String, Object> paramMap) {
		String cookievalue = (String) paramMap.get("COOKIE_VALUE");
		// Unlike logout, the cache is cleared and RESULT set only when a token is present;
		// otherwise the request comes back without RESULT.
		if (StringUtil.isNotEmpty(cookievalue)) {
			ECCustomerBean.clearCache(cookievalue);
			paramMap.put("RESULT", "1");
		}
		return paramMap;
	}

	public Map<String, Object> modifyPassword(Map<String, Object> paramMap) {
		checkLoginToException(paramMap);
		String oldpassword = (String) paramMap.get("OLD_PASSWORD");
		String newpassword = (String) paramMap.get("NEW_PASSWORD");
		String cookievalue = (String) paramMap.get("COOKIE_VALUE");
		// The record is loaded by the session's id, so only the logged-in account can be changed.
		// The old password is checked first; then a new password equal to the old one is reported.
		CustomerInfo customerInfo = getCustomerInfo(ECCustomerBean.getCustomerId(cookievalue), "ID");

		if (!validateCustomer(customerInfo, oldpassword)) {// 校验密码是否一致
			RDPUtil.messageBox("Incorrent Password");
		}
		if (oldpassword.equals(newpassword)) {
			RDPUtil.messageBox("new password and old password is same ");
		}
		// UPDATE_USER gets a fresh random id here, while the other updates in this class record
		// the customer id.
		String uuid = StringUtil.getUuid32();
		String time = StringUtil.dateToStr(new Date());
		paramMap.put("UPDATE_TIME", time);
		paramMap.put("UPDATE_USER", uuid);
		paramMap.put("CUSTOMER_ID", customerInfo.getCustomerId());

		try {
			// The new password is encrypted with the same key that validateCustomer uses, so the
			// next login compares like with like.
			newpassword = StringUtil.encrypt(newpassword, ENCRYPT_KEY);
		} catch (Exception e) {

		}

		paramMap.put("CUSTOMER_PASSWORD", newpassword);
		Map<String, String> mapUpdate = new HashMap<String, String>();
		// The whole request is copied into the update map, including OLD_PASSWORD and
		// NEW_PASSWORD, after CUSTOMER_PASSWORD has been set to the encrypted value.
		MapUtil.mergeMap(mapUpdate, paramMap);
		customerDataMapper.updateCustomer(mapUpdate);
		paramMap.put("RESULT", "1");
		return paramMap;
	}

	/**
	 * (空参数可能不需要更新)
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {ADDRESS_ID} {PAY_TYPE} {DELIVERY_TYPE}
	 *            {RECEIVE_DAYTYPE} {INVOICE_TYPE} {INVOICE_TITLE} {INVOICE_REMARK}
	 */
	public Map<String, Object> updateCustomerExtInfo(Map<String, Object> paramMap) {
		checkLoginToException(paramMap);
		paramMap.put("RESULT", "1");
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);
		// A null field means "keep the cached value". An empty string counts as a real value and
		// takes part in the comparison below.
		String addressId = (String) paramMap.get("ADDRESS_ID");
		String curAddressId = customerInfo.getExtInfo().get("ADDRESS_ID");
		if (curAddressId == null) {
			curAddressId = "";
		}
		if (addressId == null) {
			addressId = curAddressId;
		}
		String payType = (String) paramMap.get("PAY_TYPE");
		String deliveryType = (String) paramMap.get("DELIVERY_TYPE");
		String receiveDayType = (String) paramMap.get("RECEIVE_DAYTYPE");
		String invoiceType = (String) paramMap.get("INVOICE_TYPE");
		String invoiceTitle = (String) paramMap.get("INVOICE_TITLE");
		String invoiceRemark = (String) paramMap.get("INVOICE_REMARK");

		Map<String, String> mapExtInfo = customerInfo.getExtInfo();

		// Each *Check value is the current cached value read through getParam, and it stands in
		// for any field the request left null.
		String payTypeCheck = getParam(mapExtInfo, "PAY_TYPE");
		if (payType == null) {
			payType = payTypeCheck;
		}
		String deliveryTypeCheck = getParam(mapExtInfo, "DELIVERY_TYPE");
		if (deliveryType == null) {
			deliveryType = deliveryTypeCheck;
		}
		String receiveDayTypeCheck = getParam(mapExtInfo, "RECEIVE_DAYTYPE");
		if (receiveDayType == null) {
			receiveDayType = receiveDayTypeCheck;
		}
		String invoiceTypeCheck = getParam(mapExtInfo, "INVOICE_TYPE");
		if (invoiceType == null) {
			invoiceType = invoiceTypeCheck;
		}
		String invoiceTitleCheck = getParam(mapExtInfo, "INVOICE_TITLE");
		if (invoiceTitle == null) {
			invoiceTitle = invoiceTitleCheck;
		}
		String invoiceRemarkCheck = getParam(mapExtInfo, "INVOICE_REMARK");
		if (invoiceRemark == null) {
			invoiceRemark = invoiceRemarkCheck;
		}

		// 如果有一个补填就做全量更新
		String extStr = payType + "_" + deliveryType + "_" + receiveDayType + "_" + invoiceType + "_" + invoiceTitle
				+ "_" + invoiceRemark;
		// Both sides are joined with underscores and compared as one string. The database is
		// touched only when the address or any field differs. Example: only PAY_TYPE changes from
		// A to B, so the strings differ and the request is written.
		String extStrCheck = payTypeCheck + "_" + deliveryTypeCheck + "_" + receiveDayTypeCheck + "_" + invoiceTypeCheck
				+ "_" + invoiceTitleCheck + "_" + invoiceRemarkCheck;

		// 更新客户的扩展属性
		if (!addressId.equals(curAddressId) || !extStr.equals(extStrCheck)) {
			Map<String, String> mapUpdate = new HashMap<String, String>();
			// CUSTOMER_ID is set from the cache before the copy, so the row updated is always the
			// session customer's.
			paramMap.put("CUSTOMER_ID", customerInfo.getCustomerId());
			MapUtil.mergeMap(mapUpdate, paramMap);
			customerDataMapper.updateCustomerExtInfo(mapUpdate);

			// The stored extension info is read back and merged into the cached CustomerInfo,
			// keeping the session in line with the database.
			Map mapUpdatedExtInfo = getCustomerExtInfo(paramMap);
			customerInfo.getExtInfo().putAll(mapUpdatedExtInfo);
			ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);
		}
		return paramMap;
	}

	/**
	 * 设置客户位置
	 * 
	 * @param paramMap
	 *            {COOKIE_VALUE} {LOCATION_CODE} 地址区域码 {LOCATION_NAME}
	 *            地址详细信息 {PROVINCE_CODE} {CITY_CODE}
	 *            {COUNTY_CODE} {SERVICE_AREA_ID}
	 * @return
	 */
	public Map<String, Object> setLocation(Map<String, Object> paramMap) {
		paramMap.put("RESULT", "1");
		String cookieValue = (String) paramMap.get("COOKIE_VALUE");

		String locationCode = (String) paramMap.get("LOCATION_CODE");
		String locationName = (String) paramMap.get("LOCATION_NAME");

		// A missing code or name becomes an empty string, so the cache and the SQL receive ''
		// rather than null.
		if (locationCode == null) {
			locationCode = "";
		}
		if (locationName == null) {
			locationName = "";
		}
		String serviceAreaId = (String) paramMap.get("SERVICE_AREA_ID");
		// Without a SERVICE_AREA_ID, one is looked up from the province, city and county codes,
		// but only when at least one of them is non-empty.
		if (StringUtil.isEmpty(serviceAreaId)) {
			String provinceCode = (String) paramMap.get("PROVINCE_CODE");
			if (provinceCode == null) {
				provinceCode = "";
			}
			String cityCode = (String) paramMap.get("CITY_CODE");
			if (cityCode == null) {
				cityCode = "";
			}
			String countyCode = (String) paramMap.get("COUNTY_CODE");
			if (countyCode == null) {
				countyCode = "";
			}
			// The three codes are joined only to test whether any was given. Example: province
			// "11" with no city or county gives "11", which is non-empty, so the lookup runs.
			String locationAreaCode = provinceCode + cityCode + countyCode;
			if (StringUtil.isNotEmpty(locationAreaCode)) {
				serviceAreaId = getServiceArea(provinceCode, cityCode, countyCode);
			}
		}

		// 更新客户缓存中的位置信息
		CustomerInfo customerInfo = ECCustomerBean.getCustomerCache(cookieValue);

		customerInfo.setLocationCode(locationCode);
		customerInfo.setLocationName(locationName);
		// When no service area is found, the cached serviceAreaId keeps its old value.
		if (StringUtil.isNotEmpty(serviceAreaId)) {
			customerInfo.setServiceAreaId(serviceAreaId);
		}

		ECCustomerBean.setCustomerInfo(cookieValue, customerInfo);

		// Guests with no customer id update only the cache. A logged-in customer also has the code
		// and name stored, each quoted with escapeSql.
		if (StringUtil.isNotEmpty(customerInfo.getCustomerId())) {
			String updateSQL = "UPDATE E_CUSTOMER_INFO SET LOCATION_CODE='" + escapeSql(locationCode) + "',LOCATION_NAME='"
					+ escapeSql(locationName) + "' WHERE CUSTOMER_ID='" + customerInfo.getCustomerId() + "'";
			RDPUtil.updateData(updateSQL);
		}

		return paramMap;
	}

	/**
	 * 修改用户密码，密码为空时重置为默认密码
	 * (the program's own calls only: a biz-service request, which carries BUSINESS_NO, is refused)
	 */
	public Map<String, Object> updateCustomerWithOutSession(Map<String, Object> param) {
		// A request carrying BUSINESS_NO is reported through messageBox before anything is read.
		if (param.containsKey("BUSINESS_NO")) {
			RDPUtil.messageBox("no right to reset the password");
		}
		String customerId = (String) param.get("CUSTOMER_ID");
		// Without a CUSTOMER_ID nothing is changed, and the request comes back without RESULT.
		if (StringUtil.isNotEmpty(customerId)) {
			String cookieValue = (String) param.get("COOKIE_VALUE");
			String password = (String) param.get("CUSTOMER_PASSWORD");
			String time = StringUtil.getNowTime();
			Map<String, String> mapUpdate = new HashMap<String, String>();
			mapUpdate.put("UPDATE_TIME", time);
			mapUpdate.put("UPDATE_USER", customerId);
			mapUpdate.put("CUSTOMER_ID", customerId);
			// An empty password is reset to a fixed default, encrypted like any other. An
			// encryption failure is reported through RDPUtil.exception.
			try {
				// 如果有新密码
				if (StringUtil.isNotEmpty(password)) {
					password = StringUtil.encrypt(password, ENCRYPT_KEY);
				} else {// 密码重置为888888
					password = StringUtil.encrypt("888888", ENCRYPT_KEY);
				}
			} catch (Exception e) {
				RDPUtil.exception("mod password failed!");
			}
			mapUpdate.put("CUSTOMER_PASSWORD", password);
			int updatedRows = customerDataMapper.updateCustomer(mapUpdate);

			// RESULT holds the row count as an Integer, not the string "1" used elsewhere, and is
			// set only when a row changed.
			if (updatedRows > 0) {
				param.put("RESULT", updatedRows);
			}
		}
		return param;
	}

	/**
	 * Passes the map straight to the mapper, with no defaults, encryption or session checks, and
	 * returns the mapper's row count.
	 */
	public int updateCustomerMapper(Map<String, String> param) {
		return customerDataMapper.updateCustomer(param);
	}

	/**
	 * Inserts the map as given, with no generated id, defaults, password encryption or extension
	 * row, unlike createCustomer, and returns the mapper's row count.
	 */
	public int createCustomerMapper(Map<String, String> param) {
		return customerDataMapper.createCustomer(param);
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private String escapeSql(String value) {
		// Doubles each single quote so the value stays inside a quoted SQL literal; for example
		// "it's" becomes "it''s". Null is returned as null, which string concatenation then writes
		// as the text null.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
