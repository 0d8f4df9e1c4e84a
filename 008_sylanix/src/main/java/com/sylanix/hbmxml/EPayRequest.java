/*
 * Serializable bean for one outgoing payment request: transaction number, order fee, request body
 * and creation time, all as Strings, plus a payRequestId that only setPayRequestId assigns. It has
 * no behaviour beyond plain getters and setters.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayRequest implements Serializable {

	// Fields

	private String payRequestId;
	private String payTransactionNo;
	/**
	 * The fee is kept as the text given; unlike the long amount built in AllInPayUtil, no fraction
	 * is dropped here.
	 */
	private String payOrderFee;
	private String payRequestBody;
	private String payRequestCreateTime;

	// Constructors

	/** default constructor */
	public EPayRequest() {
	}

	/** full constructor */
	public EPayRequest(String payTransactionNo, String payOrderFee,
			String payRequestBody, String payRequestCreateTime) {
		// All four parameters share type String, so a swapped argument order compiles and stores
		// values in the wrong fields.
		this.payTransactionNo = payTransactionNo;
		this.payOrderFee = payOrderFee;
		this.payRequestBody = payRequestBody;
		this.payRequestCreateTime = payRequestCreateTime;
	}

	// Property accessors

	public String getPayRequestId() {
		return this.payRequestId;
	}

	public void setPayRequestId(String payRequestId) {
		this.payRequestId = payRequestId;
	}

	public String getPayTransactionNo() {
		return this.payTransactionNo;
	}

	public void setPayTransactionNo(String payTransactionNo) {
		this.payTransactionNo = payTransactionNo;
	}

	public String getPayOrderFee() {
		return this.payOrderFee;
	}

	public void setPayOrderFee(String payOrderFee) {
		this.payOrderFee = payOrderFee;
	}

	public String getPayRequestBody() {
		return this.payRequestBody;
	}

	public void setPayRequestBody(String payRequestBody) {
		this.payRequestBody = payRequestBody;
	}

	public String getPayRequestCreateTime() {
		return this.payRequestCreateTime;
	}

	public void setPayRequestCreateTime(String payRequestCreateTime) {
		this.payRequestCreateTime = payRequestCreateTime;
	}

}
