/*
 * Holds one refund request record as String properties with plain getters and setters. It is
 * written through insertPayRefundRequest, and no read for this type is declared in this package.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentRefundRequest {
  private String payRefundRequestId;
  /**
   * Shares its name with the orderPayId field of TPaymentOrder, which is the key for the
   * order-pay-id lookups.
   */
  private String orderPayId;
  /**
   * The refund fee is text, so callers parse it before doing any arithmetic; "5" and "5.00" are
   * different strings.
   */
  private String refundOrderFee;
  /**
   * The request body is held as one string and is not parsed here.
   */
  private String refundRequestBody;
  private String refundRequestCreateTime;
  public String getPayRefundRequestId() {
    return payRefundRequestId;
  }
  /**
   * The setters store values unchecked, null included.
   */
  public void setPayRefundRequestId(String payRefundRequestId) {
    this.payRefundRequestId = payRefundRequestId;
  }
  public String getOrderPayId() {
    return orderPayId;
  }
  public void setOrderPayId(String orderPayId) {
    this.orderPayId = orderPayId;
  }
  public String getRefundOrderFee() {
    return refundOrderFee;
  }
  public void setRefundOrderFee(String refundOrderFee) {
    this.refundOrderFee = refundOrderFee;
  }
  public String getRefundRequestBody() {
    return refundRequestBody;
  }
  public void setRefundRequestBody(String refundRequestBody) {
    this.refundRequestBody = refundRequestBody;
  }
  public String getRefundRequestCreateTime() {
    return refundRequestCreateTime;
  }
  public void setRefundRequestCreateTime(String refundRequestCreateTime) {
    this.refundRequestCreateTime = refundRequestCreateTime;
  }
}
