/*
 * Holds one payment order record as a serializable bean of thirteen String properties, each
 * reached through a plain getter and setter with no validation. Callers can build it empty and
 * fill it through the setters, or use the full constructor, which fills every property except
 * payOrderId. Amounts, statuses and timestamps are all kept as text, so any parsing or formatting
 * is left to the code that reads or writes them.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayOrder implements Serializable {

	// Fields

	private String payOrderId;
	/**
	 * Every field starts as null under the no-argument constructor and stays so until its setter
	 * or the full constructor assigns it.
	 */
	private String payPlatform;
	private String paymentType;
	private String orderId;
	private String orderNo;
	/**
	 * The fee is text, so "10.50" and "10.5" are different values here; no rounding or numeric
	 * check takes place.
	 */
	private String payOrderFee;
	private String payOrderType;
	private String payType;
	private String payOrderStatus;
	private String payOrderCreateTime;
	private String tradeNo;
	private String orderPayId;
	private String outTradeNo;

	// Constructors

	/** default constructor */
	public EPayOrder() {
	}

	/** full constructor */
	public EPayOrder(String payPlatform, String paymentType, String orderId,
			String orderNo, String payOrderFee, String payOrderType,
			String payType, String payOrderStatus,
			String payOrderCreateTime, String tradeNo, String orderPayId,
			String outTradeNo) {
		// Assigns twelve of the thirteen fields in parameter order; payOrderId is not a parameter
		// and remains null until setPayOrderId is called.
		this.payPlatform = payPlatform;
		this.paymentType = paymentType;
		this.orderId = orderId;
		this.orderNo = orderNo;
		this.payOrderFee = payOrderFee;
		this.payOrderType = payOrderType;
		this.payType = payType;
		this.payOrderStatus = payOrderStatus;
		this.payOrderCreateTime = payOrderCreateTime;
		this.tradeNo = tradeNo;
		this.orderPayId = orderPayId;
		this.outTradeNo = outTradeNo;
	}

	// Property accessors

	public String getPayOrderId() {
		// No constructor sets payOrderId, so this returns null until setPayOrderId has run.
		return this.payOrderId;
	}

	/**
	 * Accepts any value, null included, and replaces the previous id outright.
	 */
	public void setPayOrderId(String payOrderId) {
		this.payOrderId = payOrderId;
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

	public String getOrderId() {
		return this.orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderNo() {
		return this.orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getPayOrderFee() {
		return this.payOrderFee;
	}

	public void setPayOrderFee(String payOrderFee) {
		this.payOrderFee = payOrderFee;
	}

	public String getPayOrderType() {
		return this.payOrderType;
	}

	public void setPayOrderType(String payOrderType) {
		this.payOrderType = payOrderType;
	}

	public String getPayType() {
		return this.payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayOrderStatus() {
		return this.payOrderStatus;
	}

	public void setPayOrderStatus(String payOrderStatus) {
		this.payOrderStatus = payOrderStatus;
	}

	public String getPayOrderCreateTime() {
		return this.payOrderCreateTime;
	}

	public void setPayOrderCreateTime(String payOrderCreateTime) {
		this.payOrderCreateTime = payOrderCreateTime;
	}

	public String getTradeNo() {
		return this.tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getOrderPayId() {
		return this.orderPayId;
	}

	public void setOrderPayId(String orderPayId) {
		this.orderPayId = orderPayId;
	}

	public String getOutTradeNo() {
		return this.outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

}
