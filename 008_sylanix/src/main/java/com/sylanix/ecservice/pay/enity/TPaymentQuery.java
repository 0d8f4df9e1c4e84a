/*
 * Holds one payment query record as four String properties with plain getters and setters. Its
 * outTradeNo field is the key that getPaymentQueryByOutTradeNo searches by.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentQuery {
  private String payQueryId;
  private String outTradeNo;
  /**
   * The query body is stored as a single string; this class does not parse it.
   */
  private String payQueryBody;
  /**
   * Creation time is kept as text, in whatever format the writer used.
   */
  private String payQueryCreateTime;
  public String getPayQueryId() {
    return payQueryId;
  }
  /**
   * The setters accept any value, including null, without checks.
   */
  public void setPayQueryId(String payQueryId) {
    this.payQueryId = payQueryId;
  }
  public String getOutTradeNo() {
    return outTradeNo;
  }
  public void setOutTradeNo(String outTradeNo) {
    this.outTradeNo = outTradeNo;
  }
  public String getPayQueryBody() {
    return payQueryBody;
  }
  public void setPayQueryBody(String payQueryBody) {
    this.payQueryBody = payQueryBody;
  }
  public String getPayQueryCreateTime() {
    return payQueryCreateTime;
  }
  public void setPayQueryCreateTime(String payQueryCreateTime) {
    this.payQueryCreateTime = payQueryCreateTime;
  }
}
