/*
 * Declares a single write that stores a TPaymentRefundRequest; this interface offers no read for
 * refund requests.
 */
package com.sylanix.ecservice.pay.dao;

import com.sylanix.ecservice.pay.enity.TPaymentRefundRequest;

import org.springframework.stereotype.Repository;

@Repository("paymentRefundRequestMapper")
public interface IPaymentRefundRequestMapper {
  int insertPayRefundRequest(TPaymentRefundRequest refundRequest);
}
