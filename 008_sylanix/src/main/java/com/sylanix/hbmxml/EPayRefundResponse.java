/*
 * Serializable bean for one refund response, keyed by batchNo and carrying the response body, a
 * response code and a creation time, all as Strings. Its payRefundResponseId is set only through
 * its setter, because the full constructor does not take it. The getters and setters store and
 * return values unchanged.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayRefundResponse implements Serializable {

	// Fields

	private String payRefundResponseId;
	private String batchNo;
	private String refundResponseBody;
	/**
	 * The response code is stored as text, with no check against any set of known codes.
	 */
	private String refundResponseCode;
	private String refundResponseCreateTime;

	// Constructors

	/** default constructor */
	public EPayRefundResponse() {
	}

	/** full constructor */
	public EPayRefundResponse(String batchNo, String refundResponseBody,
			String refundResponseCode, String refundResponseCreateTime) {
		// Arguments are assigned in declared order; because all four are Strings, passing them in
		// a different order would compile and silently swap fields.
		this.batchNo = batchNo;
		this.refundResponseBody = refundResponseBody;
		this.refundResponseCode = refundResponseCode;
		this.refundResponseCreateTime = refundResponseCreateTime;
	}

	// Property accessors

	public String getPayRefundResponseId() {
		return this.payRefundResponseId;
	}

	public void setPayRefundResponseId(String payRefundResponseId) {
		this.payRefundResponseId = payRefundResponseId;
	}

	public String getBatchNo() {
		return this.batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getRefundResponseBody() {
		return this.refundResponseBody;
	}

	public void setRefundResponseBody(String refundResponseBody) {
		this.refundResponseBody = refundResponseBody;
	}

	public String getRefundResponseCode() {
		return this.refundResponseCode;
	}

	public void setRefundResponseCode(String refundResponseCode) {
		this.refundResponseCode = refundResponseCode;
	}

	public String getRefundResponseCreateTime() {
		return this.refundResponseCreateTime;
	}

	public void setRefundResponseCreateTime(String refundResponseCreateTime) {
		this.refundResponseCreateTime = refundResponseCreateTime;
	}

}
