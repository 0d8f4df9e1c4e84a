/*
 * Serializable bean for one refund request: orderPayId, the refund amount, the request body and
 * the creation time, all Strings, plus a payRefundRequestId that no constructor sets. Values pass
 * through the getters and setters unchanged, so any validation happens wherever the bean is
 * filled.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

public class EPayRefundRequest implements Serializable {
	// Fields
	private String payRefundRequestId;
	private String orderPayId;
	/**
	 * The refund amount is text; nothing here compares it with an order fee or checks that it is
	 * positive.
	 */
	private String refundOrderFee;
	private String refundRequestBody;
	private String refundRequestCreateTime;
	// Constructors
	/** default constructor */
	public EPayRefundRequest() {
	}
	/** full constructor */
	public EPayRefundRequest(String orderPayId, String refundOrderFee,
			String refundRequestBody, String refundRequestCreateTime) {
		// The four-argument constructor leaves payRefundRequestId null until setPayRefundRequestId
		// runs.
		this.orderPayId = orderPayId;
		this.refundOrderFee = refundOrderFee;
		this.refundRequestBody = refundRequestBody;
		this.refundRequestCreateTime = refundRequestCreateTime;
	}
	// Property accessors
	public String getPayRefundRequestId() {
		return this.payRefundRequestId;
	}
	public void setPayRefundRequestId(String payRefundRequestId) {
		this.payRefundRequestId = payRefundRequestId;
	}
	public String getOrderPayId() {
		return this.orderPayId;
	}
	public void setOrderPayId(String orderPayId) {
		this.orderPayId = orderPayId;
	}
	public String getRefundOrderFee() {
		return this.refundOrderFee;
	}
	public void setRefundOrderFee(String refundOrderFee) {
		this.refundOrderFee = refundOrderFee;
	}
	public String getRefundRequestBody() {
		return this.refundRequestBody;
	}
	public void setRefundRequestBody(String refundRequestBody) {
		this.refundRequestBody = refundRequestBody;
	}
	public String getRefundRequestCreateTime() {
		return this.refundRequestCreateTime;
	}
	public void setRefundRequestCreateTime(String refundRequestCreateTime) {
		this.refundRequestCreateTime = refundRequestCreateTime;
	}
}
