/*
 * Serializable bean for an extension info record whose fifteen fields are all Strings. They are
 * filled either by the full constructor or by one setter per field, and each matching getter
 * returns the stored value as-is. No field is validated or derived from another. Numeric-looking
 * values such as extensionNum, extensionMinValue and extensionMaxValue stay text, so any parsing
 * or comparison falls to the code that reads them.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * EExtensionInfo entity.
 */
public class EExtensionInfo implements Serializable {

	/**
	 * This UID is what Java serialization compares on read; changing it makes instances serialized
	 * with the old value fail to load.
	 */
	private static final long serialVersionUID = -3220249541975931107L;

	// Fields

	private String extensionInfoId;
	private String extensionType;
	private String containType;
	private String extensionValue;
	private String extensionNum;
	private String valueType;
	/**
	 * Min and max are stored independently; nothing here requires min <= max or checks that either
	 * parses as a number.
	 */
	private String extensionMinValue;
	private String extensionMaxValue;
	private String customerId;
	/**
	 * Held alongside the single customerId with no link between the two, so its format is whatever
	 * callers write.
	 */
	private String customerIds;
	private String note;
	private String promotionCashvoucheId;
	private String bizId;
	private String extensionLocation;
	private String gcType;

	// Constructors

	/** default constructor */
	public EExtensionInfo() {
	}

	/** full constructor */
	public EExtensionInfo(String extensionInfoId, String extensionType,
			String containType, String extensionValue, String extensionNum,
			String valueType, String extensionMinValue,
			String extensionMaxValue, String customerId, String customerIds,
			String note, String promotionCashvoucheId, String bizId,
			String extensionLocation, String gcType) {
		// Parameter order must match this assignment order exactly. All fifteen are Strings, so
		// swapping, for example, extensionMinValue and extensionMaxValue compiles silently and
		// stores the values reversed.
		this.extensionInfoId = extensionInfoId;
		this.extensionType = extensionType;
		this.containType = containType;
		this.extensionValue = extensionValue;
		this.extensionNum = extensionNum;
		this.valueType = valueType;
		this.extensionMinValue = extensionMinValue;
		this.extensionMaxValue = extensionMaxValue;
		this.customerId = customerId;
		this.customerIds = customerIds;
		this.note = note;
		this.promotionCashvoucheId = promotionCashvoucheId;
		this.bizId = bizId;
		this.extensionLocation = extensionLocation;
		this.gcType = gcType;
	}

	// Property accessors

	public String getExtensionInfoId() {
		return this.extensionInfoId;
	}

	public void setExtensionInfoId(String extensionInfoId) {
		this.extensionInfoId = extensionInfoId;
	}

	public String getExtensionType() {
		return this.extensionType;
	}

	public void setExtensionType(String extensionType) {
		this.extensionType = extensionType;
	}

	public String getContainType() {
		return this.containType;
	}

	public void setContainType(String containType) {
		this.containType = containType;
	}

	public String getExtensionValue() {
		return this.extensionValue;
	}

	public void setExtensionValue(String extensionValue) {
		this.extensionValue = extensionValue;
	}

	/**
	 * Returns the raw stored String, which may be null or non-numeric, so callers must parse and
	 * guard it themselves.
	 */
	public String getExtensionNum() {
		return this.extensionNum;
	}

	public void setExtensionNum(String extensionNum) {
		this.extensionNum = extensionNum;
	}

	public String getValueType() {
		return this.valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getExtensionMinValue() {
		return this.extensionMinValue;
	}

	public void setExtensionMinValue(String extensionMinValue) {
		this.extensionMinValue = extensionMinValue;
	}

	public String getExtensionMaxValue() {
		return this.extensionMaxValue;
	}

	/**
	 * Setting max does not touch or check min; callers that need a consistent range must set both.
	 */
	public void setExtensionMaxValue(String extensionMaxValue) {
		this.extensionMaxValue = extensionMaxValue;
	}

	public String getCustomerId() {
		return this.customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerIds() {
		return this.customerIds;
	}

	public void setCustomerIds(String customerIds) {
		this.customerIds = customerIds;
	}

	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPromotionCashvoucheId() {
		return this.promotionCashvoucheId;
	}

	public void setPromotionCashvoucheId(String promotionCashvoucheId) {
		this.promotionCashvoucheId = promotionCashvoucheId;
	}

	public String getBizId() {
		return this.bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getExtensionLocation() {
		return this.extensionLocation;
	}

	public void setExtensionLocation(String extensionLocation) {
		this.extensionLocation = extensionLocation;
	}

	public String getGcType() {
		return this.gcType;
	}

	/**
	 * Like every setter in this class, it overwrites without checks, so null clears the field and
	 * an empty string is kept as is.
	 */
	public void setGcType(String gcType) {
		this.gcType = gcType;
	}

}
