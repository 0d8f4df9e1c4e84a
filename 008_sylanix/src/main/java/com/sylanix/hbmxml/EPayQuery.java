/*
 * Serializable bean holding one query record: an id, outTradeNo, a body and a creation time, all
 * as Strings with plain getters and setters. The three-argument constructor leaves payQueryId
 * null, so the id is set only through setPayQueryId.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayQuery implements Serializable {

	// Fields

	private String payQueryId;
	private String outTradeNo;
	private String payQueryBody;
	private String payQueryCreateTime;

	// Constructors

	/** default constructor */
	public EPayQuery() {
	}

	/** full constructor */
	public EPayQuery(String outTradeNo, String payQueryBody,
			String payQueryCreateTime) {
		// Parameters are stored as given, with no null or format checks.
		this.outTradeNo = outTradeNo;
		this.payQueryBody = payQueryBody;
		this.payQueryCreateTime = payQueryCreateTime;
	}

	// Property accessors

	public String getPayQueryId() {
		return this.payQueryId;
	}

	public void setPayQueryId(String payQueryId) {
		this.payQueryId = payQueryId;
	}

	public String getOutTradeNo() {
		return this.outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public String getPayQueryBody() {
		return this.payQueryBody;
	}

	public void setPayQueryBody(String payQueryBody) {
		this.payQueryBody = payQueryBody;
	}

	public String getPayQueryCreateTime() {
		return this.payQueryCreateTime;
	}

	public void setPayQueryCreateTime(String payQueryCreateTime) {
		this.payQueryCreateTime = payQueryCreateTime;
	}

}
