package com.sylanix.ecservice.pay.enity.request;

import com.sylanix.ecservice.pay.constants.PaymentConstant;

import java.util.Map;

/**
 * What a payment implementation needs to build one payment: the shop order, the amount in yuan as
 * text, the callback URLs and the client details. params holds extra gateway values (for example
 * AGENCY_CODE or POLICY_REF) taken from the caller's PARAMS JSON. showUrl is read but never set on
 * the pay path, so it stays null there.
 */
public class PaymentRequest {
  private String orderId;
  private String orderNo;
  private String orderName;
  private String payFee;
  private PaymentConstant.PayOrderType payOrderType;
  private String returnUrl;
  private String notifyUrl;
  private String showUrl;
  private String bankCode;
  private String orderPayId;
  private String tradeType;
  private String clientIp;
  private String openId;
  private String target;
  private Map<String, String> params;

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
  public String getOrderName() {
    return orderName;
  }
  public void setOrderName(String orderName) {
    this.orderName = orderName;
  }
  public String getPayFee() {
    return payFee;
  }
  public void setPayFee(String payFee) {
    this.payFee = payFee;
  }
  public PaymentConstant.PayOrderType getPayOrderType() {
    return payOrderType;
  }
  public void setPayOrderType(PaymentConstant.PayOrderType payOrderType) {
    this.payOrderType = payOrderType;
  }
  public String getReturnUrl() {
    return returnUrl;
  }
  public void setReturnUrl(String returnUrl) {
    this.returnUrl = returnUrl;
  }
  public String getNotifyUrl() {
    return notifyUrl;
  }
  public void setNotifyUrl(String notifyUrl) {
    this.notifyUrl = notifyUrl;
  }
  public String getShowUrl() {
    return showUrl;
  }
  public String getBankCode() {
    return bankCode;
  }
  public void setBankCode(String bankCode) {
    this.bankCode = bankCode;
  }
  public String getOrderPayId() {
    return orderPayId;
  }
  public void setOrderPayId(String orderPayId) {
    this.orderPayId = orderPayId;
  }
  public String getTradeType() {
    return tradeType;
  }
  public void setTradeType(String tradeType) {
    this.tradeType = tradeType;
  }
  public String getClientIp() {
    return clientIp;
  }
  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }
  public String getOpenId() {
    return openId;
  }
  public void setOpenId(String openId) {
    this.openId = openId;
  }
  public String getTarget() {
    return target;
  }
  public void setTarget(String target) {
    this.target = target;
  }
  public Map<String, String> getParams() {
    return params;
  }
  public void setParams(Map<String, String> params) {
    this.params = params;
  }
}
