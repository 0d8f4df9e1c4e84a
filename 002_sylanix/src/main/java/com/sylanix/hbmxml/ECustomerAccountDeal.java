/*
 * Holds one account deal record as a serializable bean of String and Double fields, each with a
 * getter and setter that store or return the value as given. The argument constructor fills every
 * field except customerAccountDealId, which stays null until setCustomerAccountDealId is called.
 * Nothing here checks amounts, balances or the deal time, so any range, sign or format rule has to
 * be applied by the code that fills the bean.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class ECustomerAccountDeal  implements Serializable {

	// Fields	

	private String customerAccountDealId;

	/**
	 * customerAccountId and customerId are stored side by side, but nothing in the class checks
	 * that they belong together.
	 */
	private String customerAccountId;

	private String customerId;

	private String dealType;

	/**
	 * The amounts are Double wrappers, so an unset amount reads back as null, and unboxing it
	 * (double d = deal.getDealAmount()) throws a NullPointerException.
	 */
	private Double dealAmount;

	/**
	 * The balance is kept as passed and never derived from dealAmount: with a balance of 100.0 and
	 * an amount of 30.0, both values stay as given and nothing yields 70.0.
	 */
	private Double accountBalance;

	private String dealTime;

	private String dealDesc;

	private String bizType;

	private String bizId;

	/**
	 * The three extra amounts are independent of dealAmount; nothing adds them up or compares them
	 * with it.
	 */
	private Double dealAmount1;

	private Double dealAmount2;

	private Double dealAmount3;

	private String dealParam1;

	private String dealParam2;

	private String dealParam3;


	// Constructors

	/** default constructor */
	public ECustomerAccountDeal() {
	}


	/**
	 * Takes fifteen values by position, several of the same type, so swapping dealAmount and
	 * accountBalance still compiles and silently stores each in the other's field.
	 */
	public ECustomerAccountDeal(String customerAccountId,
			String customerId, String dealType, Double dealAmount,
			Double accountBalance, String dealTime, String dealDesc,
			String bizType, String bizId, Double dealAmount1,
			Double dealAmount2, Double dealAmount3, String dealParam1,
			String dealParam2, String dealParam3) {
		super();
		this.customerAccountId = customerAccountId;
		this.customerId = customerId;
		this.dealType = dealType;
		this.dealAmount = dealAmount;
		this.accountBalance = accountBalance;
		this.dealTime = dealTime;
		this.dealDesc = dealDesc;
		this.bizType = bizType;
		this.bizId = bizId;
		this.dealAmount1 = dealAmount1;
		this.dealAmount2 = dealAmount2;
		this.dealAmount3 = dealAmount3;
		this.dealParam1 = dealParam1;
		this.dealParam2 = dealParam2;
		this.dealParam3 = dealParam3;
	}


	// Property accessors

	public String getCustomerAccountDealId() {
		return customerAccountDealId;
	}

	/**
	 * The only way to give the record its id, since neither constructor takes one.
	 */
	public void setCustomerAccountDealId(String customerAccountDealId) {
		this.customerAccountDealId = customerAccountDealId;
	}

	public String getCustomerAccountId() {
		return customerAccountId;
	}

	public void setCustomerAccountId(String customerAccountId) {
		this.customerAccountId = customerAccountId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getDealType() {
		return dealType;
	}

	public void setDealType(String dealType) {
		this.dealType = dealType;
	}

	public Double getDealAmount() {
		return dealAmount;
	}

	public void setDealAmount(Double dealAmount) {
		this.dealAmount = dealAmount;
	}

	public Double getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(Double accountBalance) {
		this.accountBalance = accountBalance;
	}

	public String getDealTime() {
		return dealTime;
	}

	/**
	 * Any string is accepted, including null or empty, because the time is kept as text rather
	 * than parsed.
	 */
	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}

	public String getDealDesc() {
		return dealDesc;
	}

	public void setDealDesc(String dealDesc) {
		this.dealDesc = dealDesc;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public Double getDealAmount1() {
		return dealAmount1;
	}

	public void setDealAmount1(Double dealAmount1) {
		this.dealAmount1 = dealAmount1;
	}

	public Double getDealAmount2() {
		return dealAmount2;
	}

	public void setDealAmount2(Double dealAmount2) {
		this.dealAmount2 = dealAmount2;
	}

	public Double getDealAmount3() {
		return dealAmount3;
	}

	public void setDealAmount3(Double dealAmount3) {
		this.dealAmount3 = dealAmount3;
	}

	public String getDealParam1() {
		return dealParam1;
	}

	public void setDealParam1(String dealParam1) {
		this.dealParam1 = dealParam1;
	}

	public String getDealParam2() {
		return dealParam2;
	}

	public void setDealParam2(String dealParam2) {
		this.dealParam2 = dealParam2;
	}

	public String getDealParam3() {
		return dealParam3;
	}

	public void setDealParam3(String dealParam3) {
		this.dealParam3 = dealParam3;
	}

}
