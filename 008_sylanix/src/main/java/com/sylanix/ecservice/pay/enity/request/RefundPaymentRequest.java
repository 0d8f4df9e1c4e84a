package com.sylanix.ecservice.pay.enity.request;

/**
 * What a payment implementation needs to refund one paid order: the order pay id, the refund fee
 * as text (its unit depends on the gateway) and the refund notify URL. The reason is recorded but
 * no implementation reads it back.
 */
public class RefundPaymentRequest {
  private String orderPayId;
  private String refundFee;
  private String refundReason;
  private String notifyUrl;

  public String getOrderPayId() {
    return orderPayId;
  }
  public void setOrderPayId(String orderPayId) {
    this.orderPayId = orderPayId;
  }
  public String getRefundFee() {
    return refundFee;
  }
  public void setRefundFee(String refundFee) {
    this.refundFee = refundFee;
  }
  public void setRefundReason(String refundReason) {
    this.refundReason = refundReason;
  }
  public String getNotifyUrl() {
    return notifyUrl;
  }
  public void setNotifyUrl(String notifyUrl) {
    this.notifyUrl = notifyUrl;
  }
}
