/*
 * Holds one refund response record as String properties with plain getters and setters.
 * DomainMapper inserts and updates it, and finds it again by batchNo.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentRefundResponse {
  private String payRefundResponseId;
  /**
   * Key for getRefundResponseByBatchNo.
   */
  private String batchNo;
  private String refundResponseBody;
  /**
   * The response code is text, and this class fixes no set of allowed values.
   */
  private String refundResponseCode;
  /**
   * Creation time is kept as a String, not a date type.
   */
  private String refundResponseCreateTime;
  public String getPayRefundResponseId() {
    return payRefundResponseId;
  }
  /**
   * The setters store values as given, without checks.
   */
  public void setPayRefundResponseId(String payRefundResponseId) {
    this.payRefundResponseId = payRefundResponseId;
  }
  public String getBatchNo() {
    return batchNo;
  }
  public void setBatchNo(String batchNo) {
    this.batchNo = batchNo;
  }
  public String getRefundResponseBody() {
    return refundResponseBody;
  }
  public void setRefundResponseBody(String refundResponseBody) {
    this.refundResponseBody = refundResponseBody;
  }
  public String getRefundResponseCode() {
    return refundResponseCode;
  }
  public void setRefundResponseCode(String refundResponseCode) {
    this.refundResponseCode = refundResponseCode;
  }
  public String getRefundResponseCreateTime() {
    return refundResponseCreateTime;
  }
  public void setRefundResponseCreateTime(String refundResponseCreateTime) {
    this.refundResponseCreateTime = refundResponseCreateTime;
  }
  
}
