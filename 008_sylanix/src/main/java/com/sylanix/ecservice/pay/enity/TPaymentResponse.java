/*
 * Holds one payment response record as String properties with plain getters and setters. It can be
 * read by payResponseId or by payTransactionNo, and it is inserted and updated as a whole object.
 */
package com.sylanix.ecservice.pay.enity;

public class TPaymentResponse {
  /**
   * Key for getPaymentResponseById.
   */
  private String payResponseId;
  /**
   * Key for getPaymentResponseByTansactionNo; TPaymentRequest has a field of the same name.
   */
  private String payTransactionNo;
  private String payResponseBody;
  /**
   * The response code is text, and this class fixes no set of allowed values.
   */
  private String payResponseCode;
  private String payResponseCreateTime;

  public String getPayResponseId() {
    return payResponseId;
  }

  /**
   * The setters store values as given, without checks.
   */
  public void setPayResponseId(String payResponseId) {
    this.payResponseId = payResponseId;
  }

  public String getPayTransactionNo() {
    return payTransactionNo;
  }

  public void setPayTransactionNo(String payTransactionNo) {
    this.payTransactionNo = payTransactionNo;
  }

  public String getPayResponseBody() {
    return payResponseBody;
  }

  public void setPayResponseBody(String payResponseBody) {
    this.payResponseBody = payResponseBody;
  }

  public String getPayResponseCode() {
    return payResponseCode;
  }

  public void setPayResponseCode(String payResponseCode) {
    this.payResponseCode = payResponseCode;
  }

  public String getPayResponseCreateTime() {
    return payResponseCreateTime;
  }

  public void setPayResponseCreateTime(String payResponseCreateTime) {
    this.payResponseCreateTime = payResponseCreateTime;
  }

}
