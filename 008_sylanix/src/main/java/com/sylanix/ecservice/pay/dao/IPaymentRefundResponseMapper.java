/*
 * Declares insert and update of refund responses and a lookup by batch number, which is the
 * batchNo field of TPaymentRefundResponse.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentRefundResponse;

import org.springframework.stereotype.Repository;

@Repository("paymentRefundResponseMapper")
public interface IPaymentRefundResponseMapper {
  int insertPayRefundResponse(TPaymentRefundResponse refundResponse);
  int updatePayRefundResponse(TPaymentRefundResponse paymentRefundResponse);
  TPaymentRefundResponse getRefundResponseByBatchNo(String batchNo);
}
