/*
 * Holds one payment request record as String properties with plain getters and setters. It is
 * stored by insertPayRequest and read back by getPaymentRequestById, which passes a transaction
 * number.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentRequest {
	private String payRequestId;
	/**
	 * Transaction number; TPaymentResponse has a field of the same name, and getPaymentRequestById
	 * passes a value of this kind.
	 */
	private String payTransactionNo;
	/**
	 * The fee is text, so callers parse it before comparing amounts; "1" and "1.00" are different
	 * strings.
	 */
	private String payOrderFee;
	/**
	 * The request body is kept as one unparsed string.
	 */
	private String payRequestBody;
	private String payRequestCreateTime;

  public String getPayRequestId() {
    return payRequestId;
  }

  /**
   * The setters store values unchecked, null included.
   */
  public void setPayRequestId(String payRequestId) {
    this.payRequestId = payRequestId;
  }

  public String getPayTransactionNo() {
    return payTransactionNo;
  }

  public void setPayTransactionNo(String payTransactionNo) {
    this.payTransactionNo = payTransactionNo;
  }

  public String getPayOrderFee() {
    return payOrderFee;
  }

  public void setPayOrderFee(String payOrderFee) {
    this.payOrderFee = payOrderFee;
  }

  public String getPayRequestBody() {
    return payRequestBody;
  }

  public void setPayRequestBody(String payRequestBody) {
    this.payRequestBody = payRequestBody;
  }

  public String getPayRequestCreateTime() {
    return payRequestCreateTime;
  }

  public void setPayRequestCreateTime(String payRequestCreateTime) {
    this.payRequestCreateTime = payRequestCreateTime;
  }
}
