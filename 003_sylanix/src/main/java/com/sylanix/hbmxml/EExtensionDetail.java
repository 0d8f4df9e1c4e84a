/*
 * Serializable value holder with six String fields. Each field is set through the full constructor
 * or its own setter and is read back unchanged by its getter. Its extensionInfoId field has the
 * same name as the id field of EExtensionInfo.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * EExtensionDetail entity.
 */
public class EExtensionDetail implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized instances stay readable after compatible edits to
	 * the class; changing it makes older serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -429926669153577011L;

	// Fields

	private String extensionDetailId;
	private String extensionInfoId;
	/**
	 * Kept as raw text; nothing here parses it or checks its range.
	 */
	private String extensionDetailValue;
	private String customerId;
	private String customerCashvoucheId;
	private String note;

	// Constructors

	/** default constructor */
	public EExtensionDetail() {
	}

	/** full constructor */
	public EExtensionDetail(String extensionDetailId, String extensionInfoId,
			String extensionDetailValue, String customerId,
			String customerCashvoucheId, String note) {
		// Arguments are stored as given, with no null or format checks. All six are Strings, so
		// passing them in the wrong order still compiles.
		this.extensionDetailId = extensionDetailId;
		this.extensionInfoId = extensionInfoId;
		this.extensionDetailValue = extensionDetailValue;
		this.customerId = customerId;
		this.customerCashvoucheId = customerCashvoucheId;
		this.note = note;
	}

	// Property accessors

	public String getExtensionDetailId() {
		return this.extensionDetailId;
	}

	public void setExtensionDetailId(String extensionDetailId) {
		this.extensionDetailId = extensionDetailId;
	}

	public String getExtensionInfoId() {
		return this.extensionInfoId;
	}

	public void setExtensionInfoId(String extensionInfoId) {
		this.extensionInfoId = extensionInfoId;
	}

	public String getExtensionDetailValue() {
		return this.extensionDetailValue;
	}

	public void setExtensionDetailValue(String extensionDetailValue) {
		this.extensionDetailValue = extensionDetailValue;
	}

	public String getCustomerId() {
		return this.customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerCashvoucheId() {
		return this.customerCashvoucheId;
	}

	public void setCustomerCashvoucheId(String customerCashvoucheId) {
		this.customerCashvoucheId = customerCashvoucheId;
	}

	public String getNote() {
		return this.note;
	}

	/**
	 * Like every setter here, it overwrites the field without checks, so passing null clears it.
	 */
	public void setNote(String note) {
		this.note = note;
	}

}
