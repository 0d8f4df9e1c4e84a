/*
 * Holds one payment order as plain String properties with getters and setters and no logic. Three
 * fields carry the keys DomainMapper looks orders up by: tradeNo, outTradeNo and orderPayId, and
 * the orderPayId lookup can return a list of orders. Because fee, status and creation time are
 * text, callers parse or format them themselves.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentOrder {
  /**
   * Row identifier; none of the lookups in DomainMapper use it.
   */
  private String payOrderId;
  private String platform;
  private String paymentType;
  private String orderId;
  private String orderNo;
  /**
   * The fee is kept as text, so any arithmetic or comparison needs parsing first, and "10.00" and
   * "10.0" are different strings.
   */
  private String payOrderFee;
  private String payOrderType;
  private String payType;
  /**
   * Status is text, and this class fixes no set of allowed values.
   */
  private String payOrderStatus;
  /**
   * Creation time is a String rather than a date type, so its format is whatever the writer
   * supplied.
   */
  private String payOrderCreateTime;
  /**
   * Key for getPayOrderByTradeNo.
   */
  private String tradeNo;
  /**
   * Key for getPayOrderByOrderPayId and getHavePayOrderByOrderPayId; TPaymentRefundRequest has a
   * field of the same name.
   */
  private String orderPayId;
  /**
   * Key for getPayOrderByOutTradeNo; TPaymentQuery has a field of the same name.
   */
  private String outTradeNo;
  public String getPayOrderId() {
    return payOrderId;
  }
  /**
   * The setters store values without checks, so null or empty strings are kept as given.
   */
  public void setPayOrderId(String payOrderId) {
    this.payOrderId = payOrderId;
  }
  public String getPlatform() {
    return platform;
  }
  public void setPlatform(String platform) {
    this.platform = platform;
  }
  public String getPaymentType() {
    return paymentType;
  }
  public void setPaymentType(String paymentType) {
    this.paymentType = paymentType;
  }
  public String getOrderId() {
    return orderId;
  }
  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }
  public String getOrderNo() {
    return orderNo;
  }
  public void setOrderNo(String orderNo) {
    this.orderNo = orderNo;
  }
  public String getPayOrderFee() {
    return payOrderFee;
  }
  public void setPayOrderFee(String payOrderFee) {
    this.payOrderFee = payOrderFee;
  }
  public String getPayOrderType() {
    return payOrderType;
  }
  public void setPayOrderType(String payOrderType) {
    this.payOrderType = payOrderType;
  }
  public String getPayType() {
    return payType;
  }
  public void setPayType(String payType) {
    this.payType = payType;
  }
  public String getPayOrderStatus() {
    return payOrderStatus;
  }
  public void setPayOrderStatus(String payOrderStatus) {
    this.payOrderStatus = payOrderStatus;
  }
  public String getPayOrderCreateTime() {
    return payOrderCreateTime;
  }
  public void setPayOrderCreateTime(String payOrderCreateTime) {
    this.payOrderCreateTime = payOrderCreateTime;
  }
  public String getTradeNo() {
    return tradeNo;
  }
  public void setTradeNo(String tradeNo) {
    this.tradeNo = tradeNo;
  }
  public String getOrderPayId() {
    return orderPayId;
  }
  public void setOrderPayId(String orderPayId) {
    this.orderPayId = orderPayId;
  }
  public String getOutTradeNo() {
    return outTradeNo;
  }
  public void setOutTradeNo(String outTradeNo) {
    this.outTradeNo = outTradeNo;
  }
  
}
