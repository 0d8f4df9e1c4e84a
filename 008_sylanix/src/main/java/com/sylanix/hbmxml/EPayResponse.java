/*
 * Serializable bean for one payment response, tied to its request by payTransactionNo and holding
 * the body, a response code and a creation time as Strings. payResponseId is null until
 * setPayResponseId is called, since neither constructor assigns it.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayResponse implements Serializable {

	// Fields

	private String payResponseId;
	private String payTransactionNo;
	private String payResponseBody;
	/**
	 * Kept as text with no check against known codes, so reading a success or failure from it
	 * belongs to the caller.
	 */
	private String payResponseCode;
	private String payResponseCreateTime;

	// Constructors

	/** default constructor */
	public EPayResponse() {
	}

	/** full constructor */
	public EPayResponse(String payTransactionNo, String payResponseBody,
			String payResponseCode, String payResponseCreateTime) {
		// Stores each argument as given; null values are accepted.
		this.payTransactionNo = payTransactionNo;
		this.payResponseBody = payResponseBody;
		this.payResponseCode = payResponseCode;
		this.payResponseCreateTime = payResponseCreateTime;
	}

	// Property accessors

	public String getPayResponseId() {
		return this.payResponseId;
	}

	public void setPayResponseId(String payResponseId) {
		this.payResponseId = payResponseId;
	}

	public String getPayTransactionNo() {
		return this.payTransactionNo;
	}

	public void setPayTransactionNo(String payTransactionNo) {
		this.payTransactionNo = payTransactionNo;
	}

	public String getPayResponseBody() {
		return this.payResponseBody;
	}

	public void setPayResponseBody(String payResponseBody) {
		this.payResponseBody = payResponseBody;
	}

	/**
	 * Returns null until the full constructor or setPayResponseCode assigns a value.
	 */
	public String getPayResponseCode() {
		return this.payResponseCode;
	}

	public void setPayResponseCode(String payResponseCode) {
		this.payResponseCode = payResponseCode;
	}

	public String getPayResponseCreateTime() {
		return this.payResponseCreateTime;
	}

	public void setPayResponseCreateTime(String payResponseCreateTime) {
		this.payResponseCreateTime = payResponseCreateTime;
	}

}
