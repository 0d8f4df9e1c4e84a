/*
 * Holds one flat record of order-level extra data as 56 private fields: text codes, descriptions
 * and identifiers as String, two counts as Integer, and money or point figures as Double. Values
 * come in through one of three constructors or the per-field setters, and go out through the
 * matching getters. Nothing in the class computes, checks or links one field to another. Every
 * field is a boxed or reference type, so null is the unset state. Instances are mutable and each
 * one keeps only its own state.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * Default Java serialization works for this class because every field is a String, Integer or
 * Double, and each of those is itself serializable. No field needs to be transient or handled by
 * custom write or read methods.
 */
public class EOrderExtinfo implements Serializable {

	/**
	 * The one-argument constructor sets only orderId, and the no-argument constructor leaves it
	 * null. It can also be changed at any time through setOrderId.
	 */
	private String orderId;
	private String payType;
	private String deliveryType;
	private String receiveDaytype;
	private String addressId;
	private String receiveConsigner;
	private String provinceCode;
	private String cityCode;
	private String countyCode;
	private String receiveAddress;
	private String receiveZipcode;
	private String receiveMobile;
	private String receiveTel;
	private String receiveEmail;
	private String invoiceType;
	private String invoiceTitle;
	private String invoiceRemark;
	/**
	 * labelIds holds whatever single String the caller supplies. The class never splits or parses
	 * it, so any list format inside it is defined by the code that writes and reads it.
	 */
	private String labelIds;
	/**
	 * goodsWeight and cashVoucheQuantity are the only Integer fields. Assigning either getter's
	 * result to an int unboxes it, so reading an unset value that way throws NullPointerException
	 * instead of giving 0.
	 */
	private Integer goodsWeight;
	/**
	 * None of the Double fields from here on are cross-checked. For example, shopAmount, its
	 * numbered variants and factAmount can each hold any value, including null, negatives or NaN,
	 * and no setter keeps them consistent with each other.
	 */
	private Double marketAmount;
	private Double shopAmount;
	private Double shopAmount1;
	private Double shopAmount2;
	private Double shopAmount3;
	private Double factAmount;
	private String logisticsType;
	private String logisticsNo;
	private Double logisticsAmount;
	private Double favorableBase;
	private Double favorableAmount;
	private Double favorableScale;
	private String favorableDesc;
	private Double goodsPoint;
	private Double levelPoint;
	/**
	 * orderAmount1 to orderAmount3 are independent fields, like shopAmount1 to shopAmount3. No
	 * method treats them as a sequence or looks them up by number.
	 */
	private Double orderAmount1;
	private Double orderAmount2;
	private Double orderAmount3;
	private String orderExtDesc;
	/**
	 * The store and customer location codes are separate from provinceCode, cityCode and
	 * countyCode above. No method copies one set into another, so each must be set on its own.
	 */
	private String storeProvinceCode;
	private String storeCityCode;
	private String storeLevel;
	private String storeType;
	private String customerNickname;
	private String customerProvinceCode;
	private String customerCityCode;
	private String customerType;
	private String customerLevel;
	private String clientType;
	private String promotionId;
	private String promotionDesc;
	private Double presentPoint;
	private String presentCashVoucheId;
	private Integer cashVoucheQuantity;
	/**
	 * orderServiceIds, like labelIds, is one opaque String, and orderServiceAmount is not derived
	 * from it. The two must be kept in agreement by the caller.
	 */
	private String orderServiceIds;
	private Double orderServiceAmount;
	private String orderServiceDesc;

	/**
	 * Leaves all 56 fields null, so code can create an instance first and fill it through setters
	 * in any order.
	 */
	public EOrderExtinfo() {
	}

	/**
	 * Sets only orderId and leaves the other 55 fields null. Every getter except getOrderId
	 * returns null until its setter runs.
	 */
	public EOrderExtinfo(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * Takes all 56 values positionally, in the same order as the field declarations. Many
	 * neighbouring parameters share a type, such as the String codes provinceCode, cityCode and
	 * countyCode, so swapping two of them still compiles but stores each value in the wrong field.
	 * Adding, removing or moving a field means changing this signature, the assignments below and
	 * every caller together.
	 */
	public EOrderExtinfo(String orderId, String payType, String deliveryType, String receiveDaytype, String addressId,
			String receiveConsigner, String provinceCode, String cityCode, String countyCode, String receiveAddress,
			String receiveZipcode, String receiveMobile, String receiveTel, String receiveEmail, String invoiceType,
			String invoiceTitle, String invoiceRemark, String labelIds, Integer goodsWeight, Double marketAmount,
			Double shopAmount, Double shopAmount1, Double shopAmount2, Double shopAmount3, Double factAmount,
			String logisticsType, String logisticsNo, Double logisticsAmount, Double favorableBase,
			Double favorableAmount, Double favorableScale, String favorableDesc, Double goodsPoint, Double levelPoint,
			Double orderAmount1, Double orderAmount2, Double orderAmount3, String orderExtDesc,
			String storeProvinceCode, String storeCityCode, String storeLevel, String storeType,
			String customerNickname, String customerProvinceCode, String customerCityCode, String customerType,
			String customerLevel, String clientType, String promotionId, String promotionDesc, Double presentPoint,
			String presentCashVoucheId, Integer cashVoucheQuantity, String orderServiceIds, Double orderServiceAmount,
			String orderServiceDesc) {
		// Each argument is stored as the reference passed, null included. String, Integer and
		// Double are immutable, so a stored value changes only when a setter reassigns it.
		this.orderId = orderId;
		this.payType = payType;
		this.deliveryType = deliveryType;
		this.receiveDaytype = receiveDaytype;
		this.addressId = addressId;
		this.receiveConsigner = receiveConsigner;
		this.provinceCode = provinceCode;
		this.cityCode = cityCode;
		this.countyCode = countyCode;
		this.receiveAddress = receiveAddress;
		this.receiveZipcode = receiveZipcode;
		this.receiveMobile = receiveMobile;
		this.receiveTel = receiveTel;
		this.receiveEmail = receiveEmail;
		this.invoiceType = invoiceType;
		this.invoiceTitle = invoiceTitle;
		this.invoiceRemark = invoiceRemark;
		this.labelIds = labelIds;
		this.goodsWeight = goodsWeight;
		this.marketAmount = marketAmount;
		this.shopAmount = shopAmount;
		this.shopAmount1 = shopAmount1;
		this.shopAmount2 = shopAmount2;
		this.shopAmount3 = shopAmount3;
		this.factAmount = factAmount;
		this.logisticsType = logisticsType;
		this.logisticsNo = logisticsNo;
		this.logisticsAmount = logisticsAmount;
		this.favorableBase = favorableBase;
		this.favorableAmount = favorableAmount;
		this.favorableScale = favorableScale;
		this.favorableDesc = favorableDesc;
		this.goodsPoint = goodsPoint;
		this.levelPoint = levelPoint;
		this.orderAmount1 = orderAmount1;
		this.orderAmount2 = orderAmount2;
		this.orderAmount3 = orderAmount3;
		this.orderExtDesc = orderExtDesc;
		this.storeProvinceCode = storeProvinceCode;
		this.storeCityCode = storeCityCode;
		this.storeLevel = storeLevel;
		this.storeType = storeType;
		this.customerNickname = customerNickname;
		this.customerProvinceCode = customerProvinceCode;
		this.customerCityCode = customerCityCode;
		this.customerType = customerType;
		this.customerLevel = customerLevel;
		this.clientType = clientType;
		this.promotionId = promotionId;
		this.promotionDesc = promotionDesc;
		this.presentPoint = presentPoint;
		this.presentCashVoucheId = presentCashVoucheId;
		this.cashVoucheQuantity = cashVoucheQuantity;
		this.orderServiceIds = orderServiceIds;
		this.orderServiceAmount = orderServiceAmount;
		this.orderServiceDesc = orderServiceDesc;
	}

	/**
	 * Every getter here returns its field directly, and every setter overwrites its field without
	 * checks. Passing null to a setter clears that value.
	 */
	public String getOrderId() {
		return this.orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPayType() {
		return this.payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getDeliveryType() {
		return this.deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getReceiveDaytype() {
		return this.receiveDaytype;
	}

	public void setReceiveDaytype(String receiveDaytype) {
		this.receiveDaytype = receiveDaytype;
	}

	public String getAddressId() {
		return this.addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getReceiveConsigner() {
		return this.receiveConsigner;
	}

	public void setReceiveConsigner(String receiveConsigner) {
		this.receiveConsigner = receiveConsigner;
	}

	public String getProvinceCode() {
		return this.provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return this.cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCountyCode() {
		return this.countyCode;
	}

	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}

	public String getReceiveAddress() {
		return this.receiveAddress;
	}

	public void setReceiveAddress(String receiveAddress) {
		this.receiveAddress = receiveAddress;
	}

	public String getReceiveZipcode() {
		return this.receiveZipcode;
	}

	public void setReceiveZipcode(String receiveZipcode) {
		this.receiveZipcode = receiveZipcode;
	}

	public String getReceiveMobile() {
		return this.receiveMobile;
	}

	public void setReceiveMobile(String receiveMobile) {
		this.receiveMobile = receiveMobile;
	}

	public String getReceiveTel() {
		return this.receiveTel;
	}

	public void setReceiveTel(String receiveTel) {
		this.receiveTel = receiveTel;
	}

	public String getReceiveEmail() {
		return this.receiveEmail;
	}

	public void setReceiveEmail(String receiveEmail) {
		this.receiveEmail = receiveEmail;
	}

	public String getInvoiceType() {
		return this.invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceTitle() {
		return this.invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}

	public String getInvoiceRemark() {
		return this.invoiceRemark;
	}

	public void setInvoiceRemark(String invoiceRemark) {
		this.invoiceRemark = invoiceRemark;
	}

	public String getLabelIds() {
		return this.labelIds;
	}

	public void setLabelIds(String labelIds) {
		this.labelIds = labelIds;
	}

	public Integer getGoodsWeight() {
		return this.goodsWeight;
	}

	/**
	 * Any Integer is accepted, including null or a negative number. Autoboxing lets a caller pass
	 * an int such as 250 directly, and it is stored as Integer 250.
	 */
	public void setGoodsWeight(Integer goodsWeight) {
		this.goodsWeight = goodsWeight;
	}

	public Double getMarketAmount() {
		return this.marketAmount;
	}

	public void setMarketAmount(Double marketAmount) {
		this.marketAmount = marketAmount;
	}

	/**
	 * getShopAmount returns the Double as stored. Unboxing it to double for arithmetic throws
	 * NullPointerException when it was never set, and the same holds for every Double getter here.
	 */
	public Double getShopAmount() {
		return this.shopAmount;
	}

	public void setShopAmount(Double shopAmount) {
		this.shopAmount = shopAmount;
	}

	public Double getShopAmount1() {
		return this.shopAmount1;
	}

	public void setShopAmount1(Double shopAmount1) {
		this.shopAmount1 = shopAmount1;
	}

	public Double getShopAmount2() {
		return this.shopAmount2;
	}

	public void setShopAmount2(Double shopAmount2) {
		this.shopAmount2 = shopAmount2;
	}

	public Double getShopAmount3() {
		return this.shopAmount3;
	}

	public void setShopAmount3(Double shopAmount3) {
		this.shopAmount3 = shopAmount3;
	}

	public Double getFactAmount() {
		return this.factAmount;
	}

	public void setFactAmount(Double factAmount) {
		this.factAmount = factAmount;
	}

	public String getLogisticsType() {
		return this.logisticsType;
	}

	public void setLogisticsType(String logisticsType) {
		this.logisticsType = logisticsType;
	}

	public String getLogisticsNo() {
		return this.logisticsNo;
	}

	public void setLogisticsNo(String logisticsNo) {
		this.logisticsNo = logisticsNo;
	}

	public Double getLogisticsAmount() {
		return this.logisticsAmount;
	}

	public void setLogisticsAmount(Double logisticsAmount) {
		this.logisticsAmount = logisticsAmount;
	}

	public Double getFavorableBase() {
		return this.favorableBase;
	}

	public void setFavorableBase(Double favorableBase) {
		this.favorableBase = favorableBase;
	}

	public Double getFavorableAmount() {
		return this.favorableAmount;
	}

	public void setFavorableAmount(Double favorableAmount) {
		this.favorableAmount = favorableAmount;
	}

	public Double getFavorableScale() {
		return this.favorableScale;
	}

	public void setFavorableScale(Double favorableScale) {
		this.favorableScale = favorableScale;
	}

	public String getFavorableDesc() {
		return this.favorableDesc;
	}

	public void setFavorableDesc(String favorableDesc) {
		this.favorableDesc = favorableDesc;
	}

	public Double getGoodsPoint() {
		return this.goodsPoint;
	}

	public void setGoodsPoint(Double goodsPoint) {
		this.goodsPoint = goodsPoint;
	}

	public Double getLevelPoint() {
		return this.levelPoint;
	}

	public void setLevelPoint(Double levelPoint) {
		this.levelPoint = levelPoint;
	}

	public Double getOrderAmount1() {
		return this.orderAmount1;
	}

	public void setOrderAmount1(Double orderAmount1) {
		this.orderAmount1 = orderAmount1;
	}

	public Double getOrderAmount2() {
		return this.orderAmount2;
	}

	public void setOrderAmount2(Double orderAmount2) {
		this.orderAmount2 = orderAmount2;
	}

	public Double getOrderAmount3() {
		return this.orderAmount3;
	}

	public void setOrderAmount3(Double orderAmount3) {
		this.orderAmount3 = orderAmount3;
	}

	public String getOrderExtDesc() {
		return this.orderExtDesc;
	}

	public void setOrderExtDesc(String orderExtDesc) {
		this.orderExtDesc = orderExtDesc;
	}

	public String getStoreProvinceCode() {
		return this.storeProvinceCode;
	}

	public void setStoreProvinceCode(String storeProvinceCode) {
		this.storeProvinceCode = storeProvinceCode;
	}

	public String getStoreCityCode() {
		return this.storeCityCode;
	}

	public void setStoreCityCode(String storeCityCode) {
		this.storeCityCode = storeCityCode;
	}

	public String getStoreLevel() {
		return this.storeLevel;
	}

	public void setStoreLevel(String storeLevel) {
		this.storeLevel = storeLevel;
	}

	public String getStoreType() {
		return this.storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getCustomerNickname() {
		return this.customerNickname;
	}

	public void setCustomerNickname(String customerNickname) {
		this.customerNickname = customerNickname;
	}

	public String getCustomerProvinceCode() {
		return this.customerProvinceCode;
	}

	public void setCustomerProvinceCode(String customerProvinceCode) {
		this.customerProvinceCode = customerProvinceCode;
	}

	public String getCustomerCityCode() {
		return this.customerCityCode;
	}

	public void setCustomerCityCode(String customerCityCode) {
		this.customerCityCode = customerCityCode;
	}

	public String getCustomerType() {
		return this.customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getCustomerLevel() {
		return this.customerLevel;
	}

	public void setCustomerLevel(String customerLevel) {
		this.customerLevel = customerLevel;
	}

	public String getClientType() {
		return this.clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getPromotionId() {
		return this.promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionDesc() {
		return this.promotionDesc;
	}

	public void setPromotionDesc(String promotionDesc) {
		this.promotionDesc = promotionDesc;
	}

	public Double getPresentPoint() {
		return this.presentPoint;
	}

	public void setPresentPoint(Double presentPoint) {
		this.presentPoint = presentPoint;
	}

	public String getPresentCashVoucheId() {
		return this.presentCashVoucheId;
	}

	public void setPresentCashVoucheId(String presentCashVoucheId) {
		this.presentCashVoucheId = presentCashVoucheId;
	}

	/**
	 * Same unboxing rule as getGoodsWeight: assigning a null result to an int throws
	 * NullPointerException.
	 */
	public Integer getCashVoucheQuantity() {
		return this.cashVoucheQuantity;
	}

	public void setCashVoucheQuantity(Integer cashVoucheQuantity) {
		this.cashVoucheQuantity = cashVoucheQuantity;
	}

	public String getOrderServiceIds() {
		return this.orderServiceIds;
	}

	public void setOrderServiceIds(String orderServiceIds) {
		this.orderServiceIds = orderServiceIds;
	}

	public Double getOrderServiceAmount() {
		return this.orderServiceAmount;
	}

	public void setOrderServiceAmount(Double orderServiceAmount) {
		this.orderServiceAmount = orderServiceAmount;
	}

	/**
	 * There is no default value. An instance built with either short constructor returns null here
	 * until setOrderServiceDesc is called.
	 */
	public String getOrderServiceDesc() {
		return this.orderServiceDesc;
	}

	public void setOrderServiceDesc(String orderServiceDesc) {
		this.orderServiceDesc = orderServiceDesc;
	}

}
