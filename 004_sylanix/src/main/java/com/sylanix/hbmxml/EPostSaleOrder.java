/*
 * Holds one post-sale order as a serializable bean. It carries its own id and number, the id and
 * number of the related order, type, state and finance status, and logistics numbers and comments
 * from the customer and shop sides. It also holds two monetary amounts, a free-form parameter
 * string, and add, update and delete audit fields. It has no logic: values enter through the
 * constructors or setters and leave through getters, with no checks or conversion.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * 售后单
 */
public class EPostSaleOrder implements Serializable {

	/**
	 * This is the only field set by the one-argument constructor, which leaves every other field
	 * null.
	 */
	private String postSaleId;
	private String postSaleNo;
	/**
	 * The order id and order number are stored independently, and nothing in this class keeps them
	 * consistent.
	 */
	private String orderId;
	private String orderNo;
	private String postSaleType;
	/**
	 * State and finance status are free strings; this class enforces no set of allowed values.
	 */
	private String postSaleState;
	private String financeStatus;
	private String guestLogisticsNo;
	private String guestComment;
	private String guestServiceComment;
	private String warehouseComment;
	/**
	 * The amounts are boxed Double, so they stay null until set, and unboxing an unset one into a
	 * double throws NullPointerException.
	 */
	private Double differenceAmount;
	private String isPostSale;
	private Double payBackAmount;
	private String payBackOrderNo;
	private String shopLogisticsNo;
	private String shopLogisticsName;
	/**
	 * This is a single string; any structure inside it is left to callers to encode and read.
	 */
	private String postSaleParams;
	/**
	 * Times are stored as strings in whatever format the caller supplies; nothing here parses or
	 * compares them.
	 */
	private String addTime;
	private String addUser;
	private String updateTime;
	private String updateUser;
	/**
	 * The delete marker is a plain string whose values this class does not interpret.
	 */
	private String isDelete;

	public EPostSaleOrder() {
	}

	public EPostSaleOrder(String postSaleId) {
		this.postSaleId = postSaleId;
	}

	/**
	 * Arguments are assigned in declaration order. Because many adjacent parameters are Strings,
	 * swapping two still compiles and silently stores values in the wrong fields, so callers must
	 * match this order exactly.
	 */
	public EPostSaleOrder(String postSaleId, String postSaleNo, String orderId, String orderNo, String postSaleType,
			String postSaleState, String financeStatus, String guestLogisticsNo, String guestComment,
			String guestServiceComment, String warehouseComment, Double differenceAmount, String isPostSale, Double payBackAmount,
			String payBackOrderNo, String shopLogisticsNo, String shopLogisticsName, String postSaleParams, String addTime, String addUser,
			String updateTime, String updateUser, String isDelete) {
		this.postSaleId = postSaleId;
		this.postSaleNo = postSaleNo;
		this.orderId = orderId;
		this.orderNo = orderNo;
		this.postSaleType = postSaleType;
		this.postSaleState = postSaleState;
		this.financeStatus = financeStatus;
		this.guestLogisticsNo = guestLogisticsNo;
		this.guestComment = guestComment;
		this.guestServiceComment = guestServiceComment;
		this.warehouseComment = warehouseComment;
		this.differenceAmount = differenceAmount;
		this.isPostSale = isPostSale;
		this.payBackAmount = payBackAmount;
		this.payBackOrderNo = payBackOrderNo;
		this.shopLogisticsNo = shopLogisticsNo;
		this.shopLogisticsName = shopLogisticsName;
		this.postSaleParams = postSaleParams;
		this.addTime = addTime;
		this.addUser = addUser;
		this.updateTime = updateTime;
		this.updateUser = updateUser;
		this.isDelete = isDelete;
	}

	public String getPostSaleId() {
		return this.postSaleId;
	}

	public void setPostSaleId(String postSaleId) {
		this.postSaleId = postSaleId;
	}

	public String getPostSaleNo() {
		return this.postSaleNo;
	}

	public void setPostSaleNo(String postSaleNo) {
		this.postSaleNo = postSaleNo;
	}

	public String getOrderId() {
		return this.orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	
	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getPostSaleType() {
		return this.postSaleType;
	}

	public void setPostSaleType(String postSaleType) {
		this.postSaleType = postSaleType;
	}

	public String getPostSaleState() {
		return this.postSaleState;
	}

	public void setPostSaleState(String postSaleState) {
		this.postSaleState = postSaleState;
	}

	public String getFinanceStatus() {
		return this.financeStatus;
	}

	public void setFinanceStatus(String financeStatus) {
		this.financeStatus = financeStatus;
	}

	public String getGuestLogisticsNo() {
		return this.guestLogisticsNo;
	}

	public void setGuestLogisticsNo(String guestLogisticsNo) {
		this.guestLogisticsNo = guestLogisticsNo;
	}

	public String getGuestComment() {
		return this.guestComment;
	}

	public void setGuestComment(String guestComment) {
		this.guestComment = guestComment;
	}

	public String getGuestServiceComment() {
		return this.guestServiceComment;
	}

	public void setGuestServiceComment(String guestServiceComment) {
		this.guestServiceComment = guestServiceComment;
	}

	public String getWarehouseComment() {
		return this.warehouseComment;
	}

	public void setWarehouseComment(String warehouseComment) {
		this.warehouseComment = warehouseComment;
	}

	/**
	 * Returns the stored object, which may be null, so callers doing arithmetic must check it
	 * before unboxing.
	 */
	public Double getDifferenceAmount() {
		return this.differenceAmount;
	}

	public void setDifferenceAmount(Double differenceAmount) {
		this.differenceAmount = differenceAmount;
	}

	public String getIsPostSale() {
		return this.isPostSale;
	}

	public void setIsPostSale(String isPostSale) {
		this.isPostSale = isPostSale;
	}

	public Double getPayBackAmount() {
		return this.payBackAmount;
	}

	/**
	 * Accepts null, which clears the amount.
	 */
	public void setPayBackAmount(Double payBackAmount) {
		this.payBackAmount = payBackAmount;
	}

	public String getPayBackOrderNo() {
		return this.payBackOrderNo;
	}

	public void setPayBackOrderNo(String payBackOrderNo) {
		this.payBackOrderNo = payBackOrderNo;
	}

	public String getShopLogisticsNo() {
		return this.shopLogisticsNo;
	}

	public void setShopLogisticsNo(String shopLogisticsNo) {
		this.shopLogisticsNo = shopLogisticsNo;
	}

	public String getShopLogisticsName() {
		return this.shopLogisticsName;
	}

	public void setShopLogisticsName(String shopLogisticsName) {
		this.shopLogisticsName = shopLogisticsName;
	}

	public String getPostSaleParams() {
		return this.postSaleParams;
	}

	public void setPostSaleParams(String postSaleParams) {
		this.postSaleParams = postSaleParams;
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

	/**
	 * Returns the raw flag string and leaves interpreting it to callers.
	 */
	public String getIsDelete() {
		return this.isDelete;
	}

	public void setIsDelete(String isDelete) {
		this.isDelete = isDelete;
	}

}
