/*
 * Serializable configuration bean for one payment channel: identifiers, client type, platform and
 * payment type, partner id, key type and an MD5 key, seller account, description, a sort order,
 * used and deleted flags, and add/update audit fields. Three constructors cover empty, audit-only
 * and full creation, and none of them assigns payServerId, which is reached only through its
 * setter. Every property except sortOrder is a String, so flags and timestamps carry no type
 * checks here.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayServer implements Serializable {

	// Fields

	private String payServerId;
	private String payServerNo;
	private String payServerName;
	private String clientType; //客户端类型
	private String payPlatform;
	private String paymentType;
	private String partnerId;
	private String keyType;
	/**
	 * The key is an ordinary String field, not marked transient, so Java serialization writes it
	 * along with the rest of the object.
	 */
	private String keyMd5;
	private String sellerAccount;
	private String payServerDesc;
	/**
	 * sortOrder is an Integer rather than an int, so it can be null; code that unboxes it must
	 * handle that case.
	 */
	private Integer sortOrder;
	/**
	 * isUsed and isDelete are String flags; this class defines no allowed values for them and does
	 * not check them.
	 */
	private String isUsed;
	private String isDelete;
	private String addTime;
	private String addUser;
	private String updateTime;
	private String updateUser;

	// Constructors

	/** default constructor */
	public EPayServer() {
	}

	/** minimal constructor */
	public EPayServer(String isDelete, String addTime, String addUser,
			String updateTime, String updateUser) {
		// The minimal constructor fills only the deletion and audit fields; every channel field,
		// sortOrder included, stays null.
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}

	/** full constructor */
	public EPayServer(String payServerNo, String payServerName,
			String clientType, String payPlatform,
			String paymentType, String partnerId,
			String keyType, String keyMd5, String sellerAccount,
			String payServerDesc, Integer sortOrder, String isUsed,
			String isDelete, String addTime, String addUser,
			String updateTime, String updateUser) {
		// The full constructor takes seventeen arguments, all Strings except sortOrder, so their
		// order is checked only by position; it assigns every field except payServerId.
		this.payServerNo = payServerNo;
		this.payServerName = payServerName;
		this.clientType = clientType;
		this.payPlatform = payPlatform;
		this.paymentType = paymentType;
		this.partnerId = partnerId;
		this.keyType = keyType;
		this.keyMd5 = keyMd5;
		this.sellerAccount = sellerAccount;
		this.payServerDesc = payServerDesc;
		this.sortOrder = sortOrder;
		this.isUsed = isUsed;
		this.isDelete = isDelete;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
	}

	// Property accessors

	public String getPayServerId() {
		return this.payServerId;
	}

	public void setPayServerId(String payServerId) {
		this.payServerId = payServerId;
	}

	public String getPayServerNo() {
		return this.payServerNo;
	}

	public void setPayServerNo(String payServerNo) {
		this.payServerNo = payServerNo;
	}

	public String getPayServerName() {
		return this.payServerName;
	}

	public void setPayServerName(String payServerName) {
		this.payServerName = payServerName;
	}
	
	public String getClientType() {
		// Unlike the other getters this one omits this., but it reads the same field.
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getPayPlatform() {
		return this.payPlatform;
	}

	public void setPayPlatform(String payPlatform) {
		this.payPlatform = payPlatform;
	}

	public String getPaymentType() {
		return this.paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getPartnerId() {
		return this.partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getKeyType() {
		return this.keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getKeyMd5() {
		return this.keyMd5;
	}

	public void setKeyMd5(String keyMd5) {
		this.keyMd5 = keyMd5;
	}

	public String getSellerAccount() {
		return this.sellerAccount;
	}

	public void setSellerAccount(String sellerAccount) {
		this.sellerAccount = sellerAccount;
	}

	public String getPayServerDesc() {
		return this.payServerDesc;
	}

	public void setPayServerDesc(String payServerDesc) {
		this.payServerDesc = payServerDesc;
	}

	public Integer getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getIsUsed() {
		return this.isUsed;
	}

	public void setIsUsed(String isUsed) {
		this.isUsed = isUsed;
	}

	public String getIsDelete() {
		return this.isDelete;
	}

	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

	public String getAddTime() {
		return this.addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getAddUser() {
		return this.addUser;
	}

	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}

	public String getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateUser() {
		return this.updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

}
