/*
 * Serializable holder of one customer's data: identity, status and level fields from the customer
 * row, location and client fields set later, a refresh timestamp, and maps of extended info and
 * account balances. Login state is derived only from customerId. The session map is transient, so
 * it is absent from any serialized form and comes back null after deserialization until setSession
 * is called again.
 */
package com.sylanix.ecservice.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 客户信息：登录后保存在缓存中（ECCustomerBean，键为 客户ID_CUSTOMER）。
 * 客户表中的字段由 CustomerDataMapper 按列名填入（CUSTOMER_ID -> customerId 等）；
 * 未登录的访客是一个没有客户ID的空对象。
 */
public class CustomerInfo implements Serializable {

	/**
	 * A fixed serialization version, so stored copies can still be read after field changes that
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	// 客户表字段
	private String customerId;

	private String customerToken;

	private String customerNickName;

	private String customerRealName;

	private String customerPassword;

	private String customerStatus;

	private String customerType;

	private String customerLevel;

	private String provinceCode;

	private String cityCode;

	// 客户当前所在位置（setLocation）
	private String locationCode;

	/**
	 * No getter is declared for this field.
	 */
	private String locationName;

	private String serviceAreaId;

	// 访问信息
	private String clientType;

	/**
	 * No getter is declared for this field, which is written only through setCookieValue.
	 */
	private String cookieValue;

	/**
	 * 最后一次保存到缓存的时间（毫秒）
	 */
	private long refreshTime;

	/**
	 * 客户扩展信息（默认地址、支付方式、发票等），不为空
	 */
	private Map<String, String> extInfo = new HashMap<String, String>();

	/**
	 * 账户余额：账户类型 -> 金额，不为空
	 */
	private Map<String, Double> accountAmount = new HashMap<String, Double>();

	/**
	 * 客户会话数据，供模板读取；会话另存在缓存（客户ID_SESSION）中，这里不随客户信息保存
	 */
	private transient Map<String, Object> session;

	/**
	 * Leaves every string null, which getLoginStatus reports as not logged in. The two maps still
	 * start empty.
	 */
	public CustomerInfo() {
	}

	/**
	 * 是否已登录：有客户ID即为已登录
	 */
	public boolean getLoginStatus() {
		// StringUtils.isNotEmpty rejects both null and "", so an empty-string id also counts as
		// not logged in.
		return StringUtils.isNotEmpty(customerId);
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getCustomerToken() {
		return customerToken;
	}

	public String getCustomerNickName() {
		return customerNickName;
	}

	public String getCustomerRealName() {
		return customerRealName;
	}

	public String getCustomerPassword() {
		return customerPassword;
	}

	public String getCustomerStatus() {
		return customerStatus;
	}

	public String getCustomerType() {
		return customerType;
	}

	public String getCustomerLevel() {
		return customerLevel;
	}

	public String getProvinceCode() {
		return provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getServiceAreaId() {
		return serviceAreaId;
	}

	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setCookieValue(String cookieValue) {
		this.cookieValue = cookieValue;
	}

	public long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	/**
	 * Java deserialization does not run field initializers, so the field can be null. It is
	 * created once and then reused, which lets callers put entries into the returned map directly.
	 */
	public Map<String, String> getExtInfo() {
		if (extInfo == null) {
			extInfo = new HashMap<String, String>();
		}
		return extInfo;
	}

	/**
	 * Same lazy creation as getExtInfo. Balances are keyed by account type.
	 */
	public Map<String, Double> getAccountAmount() {
		if (accountAmount == null) {
			accountAmount = new HashMap<String, Double>();
		}
		return accountAmount;
	}

	/**
	 * 模板（CustomerDirective 输出的变量）通过 session 读取会话数据
	 */
	public Map<String, Object> getSession() {
		// Returns null until setSession is called, and again after the object is deserialized.
		return session;
	}

	public void setSession(Map<String, Object> session) {
		this.session = session;
	}
}
